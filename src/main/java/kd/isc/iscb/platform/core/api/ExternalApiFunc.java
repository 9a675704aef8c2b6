/*
 * Script function for an external-system API. Calling it always throws IscBizException naming the
 * API id. name() loads the isc_apic_for_external_api record by that id and returns its number.
 */
package kd.isc.iscb.platform.core.api;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数：调用外部系统 API，其执行由其它模块提供
 */
public class ExternalApiFunc implements NativeFunction {
	private final long apiId;

	public ExternalApiFunc(long apiId, String callerNumber) {
		this.apiId = apiId;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		throw new IscBizException(String.format(ResManager.loadKDString("外部系统API（%s）的调用不由本模块提供。",
				"ExternalApiFunc_0", "isc-iscb-platform-core"), apiId));
	}

	@Override
	public String name() {
		return BusinessDataServiceHelper.loadSingle(apiId, "isc_apic_for_external_api").getString("number");
	}
}
