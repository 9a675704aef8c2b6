/*
 * Script function bound to one integration API and one caller. call passes the positional script
 * arguments and the caller number to IscApicUtil.invoke. name returns the API's number.
 */
package kd.isc.iscb.platform.core.api;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数：按输入参数的顺序调用集成 API，函数名为 API 编码
 */
public class ScriptApiFunc implements NativeFunction {
	private final long apiId;
	private final String callerNumber;

	public ScriptApiFunc(long apiId, String callerNumber) {
		this.apiId = apiId;
		this.callerNumber = callerNumber;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The runtime definition is fetched by id on each call rather than kept in a field.
		return IscApicUtil.invoke(ScriptApiMeta.get(apiId), args, callerNumber);
	}

	@Override
	public String name() {
		return ScriptApiMeta.get(apiId).getNumber();
	}
}
