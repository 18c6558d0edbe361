// Stand-in for the security control's AES helper: AES/ECB/PKCS5Padding, the key the first 16 bytes of
// SHA-256 of the key id, the cipher data in hex.
package ocx;

import com.brinofen.util.HiConvHelper;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESWithJCE {
	public static String getResult(String keyId, String hexData) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyId.getBytes()), 16);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(c.doFinal(HiConvHelper.ascStr2Bcd(hexData)));
	}
}
