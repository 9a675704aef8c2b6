/*
 * Passes the first argument through D.s and the second as-is to Util.encode; fewer than two
 * arguments throw ArrayIndexOutOfBoundsException.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 ConvertToUrlEncodeString：键与值（或值的列表）转为 URL 编码的文本
 */
public class ConvertToUrlEncodeString implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return Util.encode(D.s(args[0]), args[1]);
	}

	@Override
	public String name() {
		return "ConvertToUrlEncodeString";
	}
}
