package kd.isc.iscb.platform.core.api.quick.stub;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;

/**
 * 录制 HttpAccess(url, method, data, charset, cookies, headers[, timeout]) 的请求，不发送，返回空结果
 */
public class HttpAccessStub implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // The method comes from args[1]. An optional seventh argument gives the timeout; otherwise
        // the timeout is 0.
        return record(args, 0, D.s(args[1]), 2, 3, 4, 5, args.length > 6 ? D.i(args[6]) : 0);
    }

    /**
     * 按参数位置录制请求，位置超出参数个数时该项为空
     */
    static Object record(Object[] args, int url, String method, int data, int charset, int cookies, int headers, int timeout) {
        // A position past the argument count yields a null body or charset. HttpGetStub relies on
        // this by passing Integer.MAX_VALUE so that it records no body.
        Object body = data < args.length ? args[data] : null;
        String cs = charset < args.length ? D.s(args[charset]) : null;
        Map<String, Object> c = HttpHeaderUtil.copyHeaders(args, cookies);
        Map<String, Object> h = HttpHeaderUtil.copyHeaders(args, headers);
        // The body is stored as its String.valueOf text, and the charset defaults to UTF-8.
        HttpRecorder.addHttpItem(new HttpItem(D.s(args[url]), c, h, body == null ? null : String.valueOf(body), method,
                timeout, cs == null ? "UTF-8" : cs, null));
        return Collections.emptyMap();
    }

    @Override
    public String name() {
        return "HttpAccess";
    }
}
