// Replacement for ISC's utility module: symmetric encryption of exported resource files (AES).
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class Cipher {
	public static final String DEFAULT_KEY = "kd.isc.iscb.dts!";

	private Cipher() {
	}

	public static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
				new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(data);
	}
}
