// Replacement for ISC's utility module: murmur3 hashes of text and bytes.
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.misc.Hash;

public final class Murmur {
	private Murmur() {
	}

	/** murmur3 32-bit of the UTF-8 text, as hexadecimal. */
	public static String calc32(CharSequence text) {
		return Integer.toHexString(Hash.murmur32(text.toString().getBytes(StandardCharsets.UTF_8), 0));
	}

	/** murmur3 64-bit of the bytes. */
	public static long calc(byte[] data) {
		return Hash.mur64(data);
	}
}
