// Replacement for ISC's utility module: reading text files and checking file paths.
package kd.isc.iscb.util.misc;

import java.io.InputStream;

import kd.isc.iscb.util.except.IscBizException;

public final class FileUtil {
	private FileUtil() {
	}

	/** Refuses a path that climbs out of its folder. */
	public static void checkFilePath(String path) {
		if (path == null || path.replace('\\', '/').matches("(.*/)?\\.\\.(/.*)?")) {
			throw new IscBizException("Illegal file path: " + path);
		}
	}

	/** The stream's text (UTF-8). */
	public static String read(InputStream in) {
		return NetUtil.readText(in);
	}
}
