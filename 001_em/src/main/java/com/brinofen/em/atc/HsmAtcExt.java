/*
 * Looks up the INDATA, KEYINDEX and DECDATA arguments and passes INDATA and KEYINDEX to the client
 * API's HsmBHBEncodeDataPinChar call with a 256-byte output buffer. The bytes before the first NUL
 * in that buffer are written to the message body node named by DECDATA. The API's return code is
 * returned unchanged, and any exception from the call is rethrown as HiException.
 */
package com.brinofen.em.atc;

import com.em1.EMClientAPI;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;

public class HsmAtcExt {
	private EMClientAPI hsm = new EMClientAPI();

	public int hsmDecrypt(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String inputData = argsMap.get("INDATA");
		String keyindex = argsMap.get("KEYINDEX");
		String decdata = argsMap.get("DECDATA");
		if (StringUtils.isBlank(keyindex)) {
			// Key index "05" is used when the argument is absent or only whitespace.
			keyindex = "05";
		}
		byte[] decryptData = new byte[256];

		int result = -1;
		String strDecryptData = "";
	
		log.info("INDATA length is [" + (inputData == null ? 0 : inputData.length()) + "]");
		log.info("KEYINDEX is [" + keyindex + "]");
		try {
			result =  hsm.HsmBHBEncodeDataPinChar(keyindex, inputData, decryptData);
			strDecryptData = new String(decryptData);
			log.info("result is [" + result + "]");
		} catch (Exception e) {
			throw new HiException(e);
		}
		// This runs outside the try block, so a buffer with no NUL makes indexOf give -1 and the
		// String constructor throws unwrapped.
		ctx.getCurrentMsg().getETFBody()
			.setGrandChildNode(
					decdata,
					new String(decryptData, 0, strDecryptData.indexOf('\0')));
		return result;
	}
}
