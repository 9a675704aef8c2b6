/*
 * Immutable pair of an API id and the caller number that invokes that API from a script.
 */
package kd.isc.iscb.platform.core.api;

/**
 * 脚本中调用的 API 及调用者
 */
public class ApiInfo {
	private final long apiId;
	private final String callerNumber;

	public ApiInfo(long apiId, String callerNumber) {
		this.apiId = apiId;
		this.callerNumber = callerNumber;
	}

	public long getApiId() {
		return apiId;
	}

	public String getCallerNumber() {
		return callerNumber;
	}
}
