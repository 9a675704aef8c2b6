// Stand-in for the Cosmic platform's log factory: logs over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		final Logger logger = Logger.getLogger(name);
		return new Log() {
			public boolean isDebugEnabled() {
				return logger.isLoggable(Level.FINE);
			}

			public void debug(String message) {
				logger.fine(message);
			}

			public void info(String message) {
				logger.info(message);
			}

			public void info(String message, Throwable e) {
				logger.log(Level.INFO, message, e);
			}

			public void warn(String message) {
				logger.warning(message);
			}

			public void warn(String message, Throwable e) {
				logger.log(Level.WARNING, message, e);
			}

			public void error(String message) {
				logger.severe(message);
			}

			public void error(String message, Throwable e) {
				logger.log(Level.SEVERE, message, e);
			}
		};
	}
}
