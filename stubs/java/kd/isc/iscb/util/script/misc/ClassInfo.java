// Replacement for ISC's utility module: the jar that a class-path resource comes from.
package kd.isc.iscb.util.script.misc;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

public final class ClassInfo {
	private ClassInfo() {
	}

	/** The jar of a resource URL "jar:file:/x.jar!/path". */
	public static ZipFile getZipFile(String url) throws IOException {
		if (!url.startsWith("jar:")) {
			throw new IOException("Not in a jar: " + url);
		}
		String file = url.substring(4, url.indexOf("!/"));
		return new ZipFile(Paths.get(URI.create(file)).toFile());
	}
}
