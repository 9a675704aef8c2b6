/*
 * Serializes only the first script argument with fastjson's JSON.toJSONString; extra arguments are
 * ignored and calling with none throws ArrayIndexOutOfBoundsException.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import com.alibaba.fastjson.JSON;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 FastJsonFormat：数据转为 JSON 文本
 */
public class FastJsonFormat implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return JSON.toJSONString(args[0]);
	}

	@Override
	public String name() {
		return "FastJsonFormat";
	}
}
