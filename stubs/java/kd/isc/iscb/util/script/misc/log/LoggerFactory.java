// Replacement for ISC's utility module: the script logger factory that the host sets in REF
// (the default hands on to the host's log, kd.bos.logging.LogFactory).
package kd.isc.iscb.util.script.misc.log;

import java.util.concurrent.atomic.AtomicReference;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class LoggerFactory {
	public static final AtomicReference<LoggerFactory> REF = new AtomicReference<LoggerFactory>(new LoggerFactory() {
		@Override
		public Logger getLogger(final String name) {
			final Log log = LogFactory.getLog(name);
			return new Logger() {
				public void debug(String message) {
					log.debug(message);
				}

				public void debug(String message, Throwable e) {
					log.debug(message + " " + e);
				}

				public void info(String message) {
					log.info(message);
				}

				public void info(String message, Throwable e) {
					log.info(message, e);
				}

				public void warn(String message) {
					log.warn(message);
				}

				public void warn(String message, Throwable e) {
					log.warn(message, e);
				}

				public void error(String message) {
					log.error(message);
				}

				public void error(String message, Throwable e) {
					log.error(message, e);
				}
			};
		}
	});

	public abstract Logger getLogger(String name);

	public Logger getLogger(Class<?> type) {
		return getLogger(type.getName());
	}
}
