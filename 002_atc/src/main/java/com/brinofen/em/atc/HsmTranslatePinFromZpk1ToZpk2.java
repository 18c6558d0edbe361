/*
 * Translates the pinBlock argument from zpk1 to zpk2 through the EMClient singleton. It writes the
 * translated block into DstFld of the current message's ETF body and returns 0, or returns the
 * nonzero result code.
 */
package com.brinofen.em.atc;

import com.em.EMClient;
import com.em.EMResult;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

public class HsmTranslatePinFromZpk1ToZpk2 {

	public int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");
		String zpk1Str = HiArgUtils.getStringNotNull(argsMap, "zpk1");
		String zpk2Str = HiArgUtils.getStringNotNull(argsMap, "zpk2");
		String pinBlock = HiArgUtils.getStringNotNull(argsMap, "pinBlock");

		EMClient hsm = EMClient.getInstance();
		// Both keys are sent as default-charset bytes with their byte lengths.
		byte zpk1[] = zpk1Str.getBytes(); 
		byte zpk2[] = zpk2Str.getBytes(); 

		try {	
			EMResult result = hsm.getHsmTranslatePinFromZpk1ToZpk2(zpk1.length, zpk1,
					zpk2.length, zpk2, "01", "01", pinBlock.getBytes(),"0000000000000000");
			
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
