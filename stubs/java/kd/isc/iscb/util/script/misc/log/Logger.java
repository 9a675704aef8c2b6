// Replacement for ISC's utility module: the script logger contract.
package kd.isc.iscb.util.script.misc.log;

public interface Logger {
	enum Type {
		Debug, Info, Warn, Error, Echo
	}

	void debug(String message);

	void debug(String message, Throwable e);

	void info(String message);

	void info(String message, Throwable e);

	void warn(String message);

	void warn(String message, Throwable e);

	void error(String message);

	void error(String message, Throwable e);
}
