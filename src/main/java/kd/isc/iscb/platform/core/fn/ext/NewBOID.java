/*
 * Returns a fresh Uuid16 as text on each call; arguments are ignored.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.bos.dataentity.utils.Uuid16;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 NewBOID：新的苍穹业务对象 id（16 位文本）
 */
public class NewBOID implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return Uuid16.create().toString();
	}

	@Override
	public String name() {
		return "NewBOID";
	}
}
