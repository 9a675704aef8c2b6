// Replacement for ISC's utility module: RSA with decimal numbers; a public key is "n,e".
package kd.isc.iscb.util.misc;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public final class Rsa {
	private Rsa() {
	}

	/** The text signed by the decimal signature: signature^e mod n, as UTF-8 bytes. */
	public static String decrypt(String signature, String publicKey) {
		String[] key = publicKey.split(",");
		BigInteger n = new BigInteger(key[0].trim());
		BigInteger e = new BigInteger(key[1].trim());
		BigInteger m = new BigInteger(signature.trim()).modPow(e, n);
		return new String(m.toByteArray(), StandardCharsets.UTF_8);
	}
}
