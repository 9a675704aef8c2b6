// Stand-in for the Cosmic platform's application info: the database route of the application's tables.
package kd.bos.entity;

public class AppInfo {
	private final String dbRoute;

	AppInfo(String dbRoute) {
		this.dbRoute = dbRoute;
	}

	public String getDbRoute() {
		return dbRoute;
	}
}
