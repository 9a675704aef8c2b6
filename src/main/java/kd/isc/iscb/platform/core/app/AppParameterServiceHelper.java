/*
 * Reads parameters of the app iscb through the platform's cached parameter service.
 */
package kd.isc.iscb.platform.core.app;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 集成云应用（iscb）的应用参数
 */
public class AppParameterServiceHelper {
	private static final String APP_ID = "iscb";

	public static AppParam getAppParam() {
		return new AppParam(APP_ID);
	}

	/** 是否启用管控（enable_control 为 yes）：启用后未启用的 API 不能调用 */
	public static boolean isEnableControl() {
		// Any value that D.s does not turn into exactly "yes", including a missing one, means
		// control is off.
		return "yes".equals(D.s(getParameterFromCache("enable_control")));
	}

	public static Object getParameterFromCache(String key) {
		return SystemParamServiceHelper.loadAppParameterFromCache(getAppParam(), key);
	}
}
