// Stand-in for the Cosmic platform's application parameter handle.
package kd.bos.entity.param;

public class AppParam {
	private final String appId;

	public AppParam(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}
}
