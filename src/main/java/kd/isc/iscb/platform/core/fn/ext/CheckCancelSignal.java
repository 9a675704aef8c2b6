/*
 * Lets a long-running script poll for cancellation: the call returns null normally and propagates
 * whatever SignalManager.checkCancelSignal throws.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 CheckCancelSignal：当前任务已撤消时抛出撤消异常
 */
public class CheckCancelSignal implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		SignalManager.checkCancelSignal();
		return null;
	}

	@Override
	public String name() {
		return "CheckCancelSignal";
	}
}
