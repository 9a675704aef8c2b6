/*
 * Base for script functions registered here under their class name, whose call always throws
 * IscBizException naming the function. Example: subclass Foo registers as Foo and fails when
 * called.
 */
package kd.isc.iscb.platform.core.fn;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/** 只在本模块注册的脚本函数（名称为类名）：函数的执行逻辑由其它模块提供 */
public abstract class UnprovidedFunction implements NativeFunction {
	@Override
	public String name() {
		return getClass().getSimpleName();
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		throw new IscBizException(String.format(ResManager.loadKDString("函数（%s）不由本模块提供。", "UnprovidedFunction_0",
				"isc-iscb-platform-core"), name()));
	}
}
