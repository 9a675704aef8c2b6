/*
 * A native script function, sendMultipart, that builds a full URL from a connection wrapper and a
 * relative path. It reads the method, multipart values, cookies and headers from fixed argument
 * positions and wraps them in an HttpItem. That item is passed to HttpRecorder.addHttpItem, and
 * the call returns an empty map.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart.stub;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.connector.webapi.HttpConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;

public class SendMultipartStub implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Arguments by index: 0 connection wrapper, 1 relative path, 2 method, 3 multipart values,
        // 5 cookies, 6 headers.
        String url = this.mergeUrl(args);

        String method = D.s(args[2]);
        Map multiValues = (Map)args[3];
        Map<String, Object> cookies = HttpHeaderUtil.copyHeaders(args, 5);
        Map<String, Object> headers = HttpHeaderUtil.copyHeaders(args, 6);

        HttpItem httpItem = new HttpItem(url,cookies, headers ,multiValues, method);
        HttpRecorder.addHttpItem(httpItem);

        return Collections.emptyMap();
    }

    private String mergeUrl(Object[] args) {
        HttpConnectionWrapper cn = (HttpConnectionWrapper) args[0];
        // With no connection, a local default site is used; otherwise the connection's "$website"
        // value is used.
        String website = cn != null ? D.s(cn.get("$website")) : "http://127.0.0.1:8080";
        String relativePath = D.s(args[1]);
        // Exactly one slash joins site and path: "/api" and "api" both become website + "/api".
        // When D.s yields null, the site alone is returned.
        if (relativePath != null) {
            if (relativePath.startsWith("/")) {
                return website + relativePath;
            }
            return website + "/" + relativePath;
        }
        return website;
    }

    @Override
    public String name() {
        return "sendMultipart" ;
    }
}
