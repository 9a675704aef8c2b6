/*
 * Asks IDService for a new long id on every call and returns it boxed as a Long; arguments are
 * ignored.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.bos.id.IDService;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 NewIntegerId：新的长整数 id
 */
public class NewIntegerId implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return IDService.get().genLongId();
	}

	@Override
	public String name() {
		return "NewIntegerId";
	}
}
