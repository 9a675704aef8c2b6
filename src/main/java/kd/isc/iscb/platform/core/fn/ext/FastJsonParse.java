/*
 * Parses the first argument, after D.s, with Json.toObject; any further arguments are ignored, and
 * calling with none throws ArrayIndexOutOfBoundsException.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 FastJsonParse：JSON 文本转为数据
 */
public class FastJsonParse implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return Json.toObject(D.s(args[0]));
	}

	@Override
	public String name() {
		return "FastJsonParse";
	}
}
