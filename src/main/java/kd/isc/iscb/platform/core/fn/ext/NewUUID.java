/*
 * Returns a random version 4 UUID as 36-character text on each call, ignoring arguments.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import java.util.UUID;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 NewUUID：新的 UUID 文本
 */
public class NewUUID implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return UUID.randomUUID().toString();
	}

	@Override
	public String name() {
		return "NewUUID";
	}
}
