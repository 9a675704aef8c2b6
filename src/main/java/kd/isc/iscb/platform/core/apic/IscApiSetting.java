/*
 * Reads API center settings from the cached application parameters.
 */
package kd.isc.iscb.platform.core.apic;

import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * API 中心的设置（集成云应用参数）
 */
public class IscApiSetting {
	private static final int DEFAULT_LOG_PARAM_SIZE = 10000;

	/** 调用日志中保存的参数报文的最大长度（api_log_param_size），未设置时为 10000 */
	public static int getApiLogParamSize() {
		int size = D.i(AppParameterServiceHelper.getParameterFromCache("api_log_param_size"));
		// Any value of zero or below also falls back to the default.
		return size > 0 ? size : DEFAULT_LOG_PARAM_SIZE;
	}
}
