package kd.isc.iscb.platform.core.api.quick.stub;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 录制 HttpGet(url, charset, cookies, headers) 的请求，不发送
 */
public class HttpGetStub implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        return HttpAccessStub.record(args, 0, "GET", Integer.MAX_VALUE, 1, 2, 3, 0);
    }

    @Override
    public String name() {
        return "HttpGet";
    }
}
