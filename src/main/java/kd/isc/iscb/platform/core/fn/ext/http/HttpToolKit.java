/*
 * Registers the sendMultipart script function; isFor always returns false, so the kit claims no
 * object.
 */
package kd.isc.iscb.platform.core.fn.ext.http;

import kd.isc.iscb.util.script.core.AbstractToolKit;

public class HttpToolKit extends AbstractToolKit {

    public HttpToolKit() {
        register(new SendMultipart());
    }

    @Override
    public boolean isFor(Object object) {
        return false;
    }
}
