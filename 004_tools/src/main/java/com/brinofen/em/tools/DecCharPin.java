/*
 * Decrypts a password argument with the given key through the native EM client and stores the
 * plain result in a message field. Returns 0 on success, the native call's code when that code is
 * non-zero, or -1 when the decrypted text is blank.
 */
package com.brinofen.em.tools;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.em.so.HiEMClientNative;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;

public class DecCharPin {

	public int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiEMClientNative emClientNative = HiEMClientNative.getInstance();

		String passWd = HiArgUtils.getStringNotNull(argsMap, "PassWord");
		String zpk = HiArgUtils.getStringNotNull(argsMap, "ZPK");
		String destFld = argsMap.get("DstFld");

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		// DstFld is optional, and a blank value writes the result to PWD_PLAIN.
		if (StringUtils.isBlank(destFld))
			destFld = "PWD_PLAIN";
		if (log.isInfoEnabled()) {
			log.info("passWd1 length:" + passWd.length());
			log.info("zpk1:" + zpk);
		}

		String decPwd = "";

		// The native call and the read of its output buffer both run while holding the singleton's
		// lock, so concurrent runs of this method take turns.
		synchronized (emClientNative) {
			int ret = 0;
			StringBuffer buf = new StringBuffer();
			ret = HiEMClientNative.getInstance().EMSoftEnDecNative(zpk, "1",
					"1", passWd, buf);
			if (ret != 0)
				return ret;

			decPwd = buf.toString();
		}

		if (StringUtils.isBlank(decPwd))
			return -1;

		// Line breaks are removed after the blank check, so "1234\r\n" is stored as "1234".
		decPwd = StringUtils.replace(decPwd, "\n", "");
		decPwd = StringUtils.replace(decPwd, "\r", "");

		if (log.isInfoEnabled())
			log.info("decPwd length: " + decPwd.length());
		ctx.getCurrentMsg().getETFBody().setChildValue(destFld, decPwd);
		return 0;
	}
}
