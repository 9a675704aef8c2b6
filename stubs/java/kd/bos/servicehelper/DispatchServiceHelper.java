// Stand-in for the Cosmic platform's micro-service dispatch: the other applications' services are not deployed
// here; their licence checks refuse (false), any other call fails.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		if (service.contains("License") || service.contains("Licence")) {
			return Boolean.FALSE;
		}
		throw new KDBizException("Service " + cloud + "." + app + "." + service + "." + method + " is not deployed.");
	}
}
