// Stand-in for the platform's HiByteUtil.
package com.brinofen.common.util;

import com.brinofen.util.HiConvHelper;

public class HiByteUtil {
	public static String byteArrayToHex(byte[] bytes) {
		return HiConvHelper.bcd2AscStr(bytes).toLowerCase();
	}
}
