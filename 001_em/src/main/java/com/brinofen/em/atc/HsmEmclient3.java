/*
 * Converts a PIN encrypted under an HSM-held private key into a PIN block under the caller's zpk,
 * in a numeric and a character variant. Each variant reads DstFld, vkIndex, zpk and its PIN
 * argument, defaults accno, and calls the com.em3 client with "1" as the second argument. On
 * return code 0 it stores the output bytes before the first NUL into the body child named by
 * DstFld and returns 0. Any other code is logged and gives -1. Exceptions from the call are
 * rethrown as HiException.
 */
package com.brinofen.em.atc;

import com.em3.EMClientAPI;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;

public class HsmEmclient3 {

	private EMClientAPI hsm = new EMClientAPI();


	/**
	 * 将使用私钥加密公钥传过来的数字密码转换为使用相应的 zpk 加密的密码
	 */
	public int HsmTranNumPinByDesKeyByPKToZpk(HiATLParam argsMap,
			HiMessageContext ctx) throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String		dstFld;				//返回结果字段
		String		vkIndex;				//私钥序号
		String		zpkStr;					//密钥保护
		String		accno;					//账号字段，缺省为16个0
		String      pinByDeskeyByPk;  //待转发送过来的pin字段
			
		
		dstFld =HiArgUtils.getStringNotNull(argsMap, "DstFld");
		vkIndex =HiArgUtils.getStringNotNull(argsMap, "vkIndex");
		zpkStr = HiArgUtils.getStringNotNull(argsMap, "zpk");

		accno = argsMap.get("accno");
		if (StringUtils.isBlank(accno)) {
			// Sixteen zeros stand in for the account whenever accno is absent or only whitespace,
			// in both variants.
			accno = "0000000000000000";
	}

		pinByDeskeyByPk = HiArgUtils.getStringNotNull(argsMap, "pinByDeskeyByPk");
        // This is a zero-filled output buffer. If the API fills all 32 bytes, indexOf returns -1
        // and the String constructor throws, which the catch wraps as HiException.
        byte[] pinBlockByZPK = new byte[32];
		try {
			// Only the account and the PIN length are logged, never the PIN text.
			log.info("|"+accno+"|"+pinByDeskeyByPk.length()+"|");
			int result = hsm.HsmTranNumPinByDesKeyByPKToZpk(vkIndex,"1", zpkStr, accno, pinByDeskeyByPk.length(),
					pinByDeskeyByPk, pinBlockByZPK);
			String sPinBlockByZPK = new String(pinBlockByZPK);
			
			// Only 0 counts as success. On failure DstFld is left unset, and the caller gets -1
			// while the HSM code appears only in the log.
			if (result == 0) {
				log.info("PAY PASSOWRD TRANSFER OK");
				ctx.getCurrentMsg().getETFBody().setChildValue(dstFld,
						new String(pinBlockByZPK, 0, sPinBlockByZPK.indexOf('\0')));
				return 0;
			} else{
				log.info("error msgcd is["+result+"]");
				return -1;
			}
		} catch (Exception e) {
			throw new HiException(e);
		}
		
	

	}

	/**
	 * 将使用私钥加密公钥传过来的字母密码转换为使用相应的 zpk 加密的字母密码
	 */
	public int HsmTranCharPinByPKToZpk(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String		dstFld;							//返回结果字段
		String		vkIndex;					//私钥序号
		String		zpkStr;								//密钥保护
		String		accno;						//卡号字段，缺省为16个0
		String      pinByPk;					//待转发送过来的pin字段
			
		dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");
		vkIndex =HiArgUtils.getStringNotNull(argsMap, "vkIndex");
		zpkStr = HiArgUtils.getStringNotNull(argsMap, "zpk");
		accno = argsMap.get("accno");
		if (StringUtils.isBlank(accno)) {
			accno = "0000000000000000";
	}

		pinByPk = HiArgUtils.getStringNotNull(argsMap, "pinByPk");
		// The character variant's output buffer is 64 bytes, twice the numeric one. The same NUL
		// search ends the stored value.
		byte[] pinBlockByZpk = new byte[64];
		try {
			log.info("|"+accno+"|"+pinByPk.length()+"|");
			
			// Unlike the numeric call, this one also passes the zpk length ahead of the zpk
			// string.
			int result = hsm.HsmTranCharPinByPKToZpk(vkIndex,"1",zpkStr.length(),zpkStr, accno,pinByPk.length()
					, pinByPk, pinBlockByZpk);
			
			String sPinBlockByZPK = new String(pinBlockByZpk);
			if (result == 0) {
				log.info("LOGIN PASSOWRD TRANSFER OK");
				ctx.getCurrentMsg().getETFBody().setChildValue(dstFld,
						new String(pinBlockByZpk, 0, sPinBlockByZPK.indexOf('\0')));
				return 0;
			} else {
				log.info("error msgcd is["+result+"]");
				return -1;
			}

		} catch (Exception e) {
			throw new HiException(e);
		}

		
		
	}
}
