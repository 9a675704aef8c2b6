// Replacement for ISC's utility module: text hashes.
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public final class Hash {
	private Hash() {
	}

	/** The MD5 of the UTF-8 text, in hex. */
	public static String md5(String text) {
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}
}
