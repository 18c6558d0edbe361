// Stand-in: the one small crypto core that every encryption-machine stand-in in stubs/ uses, by the
// rules of ../shared/DESIGN.md: a key is named by its references, text and data go under DESede/ECB,
// a MAC is a DESede CBC-MAC, a PIN offset is the MAC under the PVK over account and PIN.
// Its main is the emclient program's work (stubs/bin/emclient): EnDecFlg TypFlg PinBlock, key in EM_ZPK.
package stubs;

import com.brinofen.util.HiConvHelper;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SoftHsm {
	/** A verify whose values don't match. */
	public static final int MISMATCH = 1;
	/** Input that can't be read. */
	public static final int BAD_INPUT = 2;

	private static final SecureRandom RANDOM = new SecureRandom();

	private SoftHsm() {
	}

	/** The name of the key that these references choose: joined, bytes as hex. */
	public static String name(Object... refs) {
		StringBuilder sb = new StringBuilder();
		for (Object ref : refs)
			sb.append(sb.length() == 0 ? "" : "/").append(ref instanceof byte[] ? hex((byte[]) ref) : ref);
		return sb.toString();
	}

	/** DESede over the data padded with zero bytes to a multiple of 8, under the key of that name. */
	public static byte[] des(String name, byte[] data, boolean encrypt) {
		return cipher("DESede/ECB/NoPadding", name, encrypt, null, Arrays.copyOf(data, (data.length + 7) / 8 * 8));
	}

	/** Data encrypted, or decrypted; null when cipher data isn't whole 8-byte blocks. */
	public static byte[] crypt(String name, boolean encrypt, byte[] data) {
		return !encrypt && (data.length == 0 || data.length % 8 != 0) ? null : des(name, data, encrypt);
	}

	public static String encText(String name, String text) {
		return hex(des(name, text.getBytes(), true));
	}

	/** The text under the key, trailing zero bytes dropped; null when it can't be read. */
	public static String decText(String name, String hex) {
		byte[] b = unhex(hex);
		if (b == null || b.length == 0 || b.length % 8 != 0)
			return null;
		byte[] plain = des(name, b, false);
		int n = plain.length;
		while (n > 0 && plain[n - 1] == 0)
			n--;
		return new String(plain, 0, n);
	}

	/** The PIN in a block under the ZPK; null when it can't be read, is too short or isn't digits. */
	public static String readPin(String zpk, String block, int minLength, boolean numeric) {
		String pin = decText(zpk, block);
		return pin == null || pin.length() < minLength || (numeric && !pin.matches("\\d+")) ? null : pin;
	}

	/** A PIN block read under one key and written under another; null when it can't be read. */
	public static String translate(String from, String to, String block, boolean numeric) {
		String pin = readPin(from, block, 0, numeric);
		return pin == null ? null : encText(to, pin);
	}

	/** CBC-MAC over the data padded with zero bytes, with the IV given or zeros. */
	public static byte[] mac(String name, byte[] data, byte[] iv) {
		byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
		byte[] out = cipher("DESede/CBC/NoPadding", name, true, Arrays.copyOf(iv == null ? new byte[8] : iv, 8), padded);
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	/** Whether a MAC of 4 to 8 bytes is the start of the computed one. */
	public static boolean macMatches(byte[] mac, byte[] given) {
		return given != null && given.length >= 4 && given.length <= 8
				&& Arrays.equals(Arrays.copyOf(mac, given.length), given);
	}

	public static String pinOffset(String pvk, String account, String pin) {
		return hex(mac(pvk, (account + pin).getBytes(), null));
	}

	/** 0 when the PIN under the ZPK gives the offset, MISMATCH when not, BAD_INPUT when unreadable. */
	public static int verifyPin(String zpk, String block, String pvk, String account, String offset,
			int minLength, boolean numeric) {
		String pin = readPin(zpk, block, minLength, numeric);
		if (pin == null)
			return BAD_INPUT;
		return pinOffset(pvk, account, pin).equals(offset) ? 0 : MISMATCH;
	}

	public static String newPin(int length, boolean numeric) {
		String chars = numeric ? "0123456789" : "0123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length)
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}

	/** A new key of len 8-byte parts: plain, under the LMK, and under the KEK when one is named. */
	public static byte[][] newKey(int len, String kek) {
		byte[] key = new byte[8 * len];
		RANDOM.nextBytes(key);
		return new byte[][] { key, des("LMK", key, true), kek == null ? null : des(kek, key, true) };
	}

	/** The key named mk, behind the key header, under the key named cck; and the MAC over it. */
	public static byte[][] importKey(String mk, String cck, byte[] keyHeader, byte[] macIv, byte[] macHeader) {
		byte[] cipher = des(cck, concat(keyHeader, key(mk)), true);
		return new byte[][] { cipher, mac(cck, concat(macHeader, cipher), macIv) };
	}

	public static byte[] sha1(byte[] data) {
		return digest("SHA-1", data);
	}

	public static String hex(byte[] bytes) {
		return HiConvHelper.bcd2AscStr(bytes);
	}

	/** Bytes of hex text; null when it isn't. */
	public static byte[] unhex(String hex) {
		return hex == null || !hex.matches("([0-9A-Fa-f]{2})*") ? null : HiConvHelper.ascStr2Bcd(hex);
	}

	/** Writes the text NUL-terminated into the caller's buffer: 0, or BAD_INPUT when it doesn't fit. */
	public static int putText(String text, byte[] buf) {
		if (text == null || text.length() >= buf.length)
			return BAD_INPUT;
		byte[] b = text.getBytes();
		System.arraycopy(b, 0, buf, 0, b.length);
		buf[b.length] = 0;
		return 0;
	}

	/** Copies into the caller's buffer as much as it holds. */
	public static int fill(byte[] src, byte[] dst) {
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
		return 0;
	}

	/** Soft encryption: "1" decrypts the PIN block, "0" encrypts it; null when that can't be done. */
	public static String enDec(String key, String enDecFlg, String typFlg, String pinBlock) {
		if (key == null || key.isEmpty() || pinBlock == null)
			return null;
		if ("1".equals(enDecFlg))
			return decText(key, pinBlock);
		return "0".equals(enDecFlg) ? encText(key, pinBlock) : null;
	}

	public static void main(String[] args) {
		String out = args.length == 3 ? enDec(System.getenv("EM_ZPK"), args[0], args[1], args[2]) : null;
		if (out == null) {
			System.err.println("emclient: no result (EM_ZPK=key emclient EnDecFlg TypFlg PinBlock; 0 encrypts, 1 decrypts)");
			System.exit(1);
		}
		System.out.print(out);
	}

	static byte[] key(String name) {
		return Arrays.copyOf(digest("SHA-256", name.getBytes()), 24);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] head = a == null ? new byte[0] : a;
		byte[] out = Arrays.copyOf(head, head.length + b.length);
		System.arraycopy(b, 0, out, head.length, b.length);
		return out;
	}

	private static byte[] cipher(String transform, String name, boolean encrypt, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(transform);
			SecretKeySpec k = new SecretKeySpec(key(name), "DESede");
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (iv == null)
				c.init(mode, k);
			else
				c.init(mode, k, new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] digest(String alg, byte[] data) {
		try {
			return MessageDigest.getInstance(alg).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
