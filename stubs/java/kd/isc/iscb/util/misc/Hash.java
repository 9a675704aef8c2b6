// Replacement for ISC's utility module: murmur3 and md5 digests (over commons-codec).
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.MurmurHash3;

public final class Hash {
	private Hash() {
	}

	/** murmur3 32-bit of the text of the values, as an unsigned hexadecimal string. */
	public static String mur32(Object... values) {
		StringBuilder s = new StringBuilder();
		for (Object value : values) {
			s.append(value).append('\u0001');
		}
		return Integer.toHexString(murmur32(s.toString().getBytes(StandardCharsets.UTF_8), 0));
	}

	public static int murmur32(byte[] data, int seed) {
		return MurmurHash3.hash32x86(data, 0, data.length, seed);
	}

	/** The first 64 bits of murmur3 x64 128-bit, seed 0. */
	public static long mur64(byte[] data) {
		return MurmurHash3.hash128x64(data)[0];
	}

	public static String md5(String text) {
		return DigestUtils.md5Hex(text);
	}
}
