// Stand-in for the platform's HiConvHelper: hex text to bytes and back.
package com.brinofen.util;

public class HiConvHelper {
	// an odd last digit is taken as the high half of the last byte
	public static byte[] ascStr2Bcd(String hex) {
		byte[] out = new byte[(hex.length() + 1) / 2];
		for (int i = 0; i < hex.length(); i++)
			out[i / 2] |= Character.digit(hex.charAt(i), 16) << (i % 2 == 0 ? 4 : 0);
		return out;
	}

	public static String bcd2AscStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
					.append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
		return sb.toString();
	}
}
