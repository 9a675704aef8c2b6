package kd.isc.iscb.platform.core.app;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 集成云应用（iscb）的应用参数
 */
public class AppParameterServiceHelper {
	private static final String APP_ID = "iscb";

	public static AppParam getAppParam() {
		return new AppParam(APP_ID);
	}

	public static Object getParameterFromCache(String key) {
		return SystemParamServiceHelper.loadAppParameterFromCache(getAppParam(), key);
	}
}
