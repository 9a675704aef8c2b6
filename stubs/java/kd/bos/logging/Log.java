// Stand-in for the Cosmic platform's log.
package kd.bos.logging;

public interface Log {
	boolean isDebugEnabled();

	void debug(String message);

	void info(String message);

	void info(String message, Throwable e);

	void warn(String message);

	void warn(String message, Throwable e);

	void error(String message);

	void error(String message, Throwable e);
}
