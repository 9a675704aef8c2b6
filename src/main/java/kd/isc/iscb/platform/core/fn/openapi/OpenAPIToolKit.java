/*
 * Registers the InvokeOperation, QueryData and InvokeOperation2 script functions; isFor always
 * returns false, so no object selects this kit.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import kd.isc.iscb.util.script.core.AbstractToolKit;

public class OpenAPIToolKit extends AbstractToolKit {
    public OpenAPIToolKit() {
        register(new InvokeOperation());
        register(new QueryData());
        register(new InvokeOperation2());
    }

    @Override
    public boolean isFor(Object object) {
        return false;
    }
}
