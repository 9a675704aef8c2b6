// Replacement for ISC's utility module: the script logger factory that the host sets in REF
// (the default logs over java.util.logging).
package kd.isc.iscb.util.script.misc.log;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

public abstract class LoggerFactory {
	public static final AtomicReference<LoggerFactory> REF = new AtomicReference<LoggerFactory>(new LoggerFactory() {
		@Override
		public Logger getLogger(final String name) {
			final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
			return new Logger() {
				public void debug(String message) {
					logger.fine(message);
				}

				public void debug(String message, Throwable e) {
					logger.log(Level.FINE, message, e);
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
	});

	public abstract Logger getLogger(String name);

	public Logger getLogger(Class<?> type) {
		return getLogger(type.getName());
	}
}
