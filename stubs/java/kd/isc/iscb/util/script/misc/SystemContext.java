// Replacement for ISC's utility module: the environment this server runs in (system property iscb.env: dev, test
// or proc; dev when unset).
package kd.isc.iscb.util.script.misc;

public final class SystemContext {
	private SystemContext() {
	}

	public static boolean isDevEnv() {
		String env = System.getProperty("iscb.env");
		return env == null || "dev".equals(env);
	}

	public static boolean isTestEnv() {
		return "test".equals(System.getProperty("iscb.env"));
	}

	public static boolean isProcEnv() {
		return "proc".equals(System.getProperty("iscb.env"));
	}
}
