// Stand-in for the encryption machine client API com.em2's hex helpers.
package com.em2;

import com.brinofen.util.HiConvHelper;

import java.util.Arrays;

public class UnionUtil2 {
	// len hex digits to their bytes
	public static byte[] aschex_to_bcdhex(byte[] asc, int len) {
		return HiConvHelper.ascStr2Bcd(new String(asc, 0, len));
	}

	// len bytes to their hex digits
	public static byte[] bcdhex_to_aschex(byte[] bcd, int len) {
		return HiConvHelper.bcd2AscStr(Arrays.copyOf(bcd, len)).getBytes();
	}
}
