// Stand-in for the Cosmic platform's system parameters: application parameters are system properties
// named "<app id>.<key>".
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
	public static Object loadAppParameterFromCache(AppParam param, String key) {
		return System.getProperty(param.getAppId() + "." + key);
	}
}
