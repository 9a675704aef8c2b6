// Replacement for ISC's utility module: murmur3 and md5 digests.
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
		int h = seed;
		int length = data.length;
		int i = 0;
		for (; i + 4 <= length; i += 4) {
			int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
			h ^= mix32(k);
			h = Integer.rotateLeft(h, 13) * 5 + 0xe6546b64;
		}
		int k = 0;
		switch (length - i) {
		case 3:
			k ^= (data[i + 2] & 0xff) << 16;
		case 2:
			k ^= (data[i + 1] & 0xff) << 8;
		case 1:
			k ^= data[i] & 0xff;
			h ^= mix32(k);
		default:
		}
		h ^= length;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

	private static int mix32(int k) {
		k *= 0xcc9e2d51;
		k = Integer.rotateLeft(k, 15);
		return k * 0x1b873593;
	}

	/** The first 64 bits of murmur3 x64 128-bit, seed 0. */
	public static long mur64(byte[] data) {
		final long c1 = 0x87c37b91114253d5L;
		final long c2 = 0x4cf5ad432745937fL;
		long h1 = 0;
		long h2 = 0;
		int length = data.length;
		int i = 0;
		for (; i + 16 <= length; i += 16) {
			long k1 = getLong(data, i);
			long k2 = getLong(data, i + 8);
			h1 ^= Long.rotateLeft(k1 * c1, 31) * c2;
			h1 = (Long.rotateLeft(h1, 27) + h2) * 5 + 0x52dce729;
			h2 ^= Long.rotateLeft(k2 * c2, 33) * c1;
			h2 = (Long.rotateLeft(h2, 31) + h1) * 5 + 0x38495ab5;
		}
		long k1 = 0;
		long k2 = 0;
		for (int j = length - i - 1; j >= 0; j--) {
			long b = data[i + j] & 0xffL;
			if (j >= 8) {
				k2 ^= b << ((j - 8) * 8);
			} else {
				k1 ^= b << (j * 8);
			}
		}
		if (length - i > 8) {
			h2 ^= Long.rotateLeft(k2 * c2, 33) * c1;
		}
		if (length - i > 0) {
			h1 ^= Long.rotateLeft(k1 * c1, 31) * c2;
		}
		h1 ^= length;
		h2 ^= length;
		h1 += h2;
		h2 += h1;
		h1 = fmix64(h1);
		h2 = fmix64(h2);
		return h1 + h2;
	}

	private static long getLong(byte[] data, int i) {
		long v = 0;
		for (int j = 7; j >= 0; j--) {
			v = (v << 8) | (data[i + j] & 0xffL);
		}
		return v;
	}

	private static long fmix64(long k) {
		k ^= k >>> 33;
		k *= 0xff51afd7ed558ccdL;
		k ^= k >>> 33;
		k *= 0xc4ceb9fe1a85ec53L;
		k ^= k >>> 33;
		return k;
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder s = new StringBuilder();
			for (byte b : digest) {
				s.append(String.format("%02x", b));
			}
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
