/*
 * Adapts the script engine's Logger interface to the platform log. Every level, including echo,
 * ends in the three-argument log method. That method writes one entry holding the thread name, the
 * level, a timestamp, the message on an indented line, and the throwable's text when one is given.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.log.Logger;

public class IscScriptLogger implements Logger {
	private static final Log logger = LogFactory.getLog(IscScriptLogger.class);

	public void debug(String message) {
		log(Type.Debug, message);
	}

	public void debug(String message, Throwable t) {
		log(Type.Debug, message, t);
	}

	public void error(String message) {
		log(Type.Error, message);
	}

	@Override
	public void error(String message, Throwable t) {
		log(Type.Error, message, t);
	}

	public void info(String message) {
		log(Type.Info, message);
	}

	public void info(String message, Throwable t) {
		log(Type.Info, message, t);
	}

	public void warn(String message) {
		log(Type.Warn, message);
	}

	@Override
	public void warn(String message, Throwable t) {
		log(Type.Warn, message, t);
	}

	public void log(Type type, String message) {
		log(type, message, null);
	}

	public void echo(String message) {
		log(Type.Echo, message, null);
	}

	public void log(Type type, String message, Throwable error) {
		StringBuilder s = new StringBuilder();
		s.append(Thread.currentThread().getName()).append(':').append(type).append(',');
		s.append(new Timestamp(System.currentTimeMillis()));

		s.append("\r\n\t").append(message);
		if (error != null) {
			s.append("\r\n").append(StringUtil.toString(error));
		}
		// Every level is written at info, so the script's level shows only inside the text.
		logger.info(s.toString());
	}
}
