package kd.isc.iscb.platform.core.api.quick.stub;

import java.util.Collections;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 录制 HttpInvoke(url, params) 的请求（以 JSON 提交参数），不发送
 */
public class HttpInvokeStub implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        HttpRecorder.addHttpItem(new HttpItem(D.s(args[0]), null, Collections.singletonMap("Content-Type", "application/json"),
                Json.toString(args.length > 1 ? args[1] : null), "POST"));
        return Collections.emptyMap();
    }

    @Override
    public String name() {
        return "HttpInvoke";
    }
}
