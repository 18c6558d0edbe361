/*
 * Asks the EMClient singleton to translate a PIN using Zpk1ByPk and key index vkIdx, with zpk2 as
 * the target key. It logs the elapsed time and stores the returned block in the DstFld field of
 * the current message's ETF body. It returns 0 on success or the result code otherwise, and wraps
 * any exception in HiException.
 */
package com.brinofen.em.atc;

import com.em.EMClient;
import com.em.EMResult;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;

public class HsmTranslatePinFromZpk1ByPKToZpk2 {

	public int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		String vkIndex = argsMap.get("vkIdx");
		// A blank or missing vkIdx falls back to "05".
		if(StringUtils.isBlank(vkIndex))
			vkIndex = "05";
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");
		String Zpk1ByPk = HiArgUtils.getStringNotNull(argsMap, "Zpk1ByPk");
		String zpk2Str = HiArgUtils.getStringNotNull(argsMap, "zpk2");
		// zpk2 is passed as its text in default-charset bytes together with that byte length.
		byte zpk2[] = zpk2Str.getBytes(); 
		EMClient hsm = EMClient.getInstance();

		try {	
			long l1 = System.currentTimeMillis();
			EMResult result = hsm.getHsmTranslatePinNumDataByPKToZpk2(vkIndex, Zpk1ByPk, zpk2.length, zpk2, "01",
					"0000000000000000");
			long l2 = System.currentTimeMillis();
			log.info("time :[" + (l2 - l1) + "]");
			if (result.getRecode() == 0) {
				byte bs[] = result.getPinBlockByZPK2();
				ctx.getCurrentMsg().getETFBody().setChildValue(dstFld,
						new String(bs, 0, bs.length));
				return 0;
			} else {
				return result.getRecode();
			}
		} catch (Exception e) {
			throw new HiException(e);
		}
	}
}
