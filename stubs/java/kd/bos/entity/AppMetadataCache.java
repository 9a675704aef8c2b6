// Stand-in for the Cosmic platform's application metadata: every application's tables are on the route of the
// system property iscb.app.<id>.dbroute, else "sys".
package kd.bos.entity;

public class AppMetadataCache {
	public static AppInfo getAppInfo(String appId) {
		return new AppInfo(System.getProperty("iscb.app." + appId + ".dbroute", "sys"));
	}
}
