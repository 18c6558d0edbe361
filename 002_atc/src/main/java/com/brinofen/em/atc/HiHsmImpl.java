/*
 * Computes MACs through the EMClient singleton held in hsm. HsmMACGen converts its string inputs
 * with HiConvHelper.ascStr2Bcd and uses eight zero bytes for any empty one. GCDATA shorter than 8
 * bytes and the MAC data both pass through HiHsmUtils.fillMacData, and the returned MAC is copied
 * into the caller's array alongside the result code. HSMGenerateMac hands back the EMResult
 * itself, and both methods wrap any exception in HiException.
 */
package com.brinofen.em.atc;

import com.em.EMClient;
import com.em.EMResult;
import com.brinofen.exception.HiException;
import com.brinofen.util.HiConvHelper;

import org.apache.commons.lang.StringUtils;

public class HiHsmImpl {

	private EMClient hsm;

	public HiHsmImpl() {
		hsm = EMClient.getInstance();
	}

	public int HsmMACGen(int MkVer, int MkIndex, int MkDvsNum, String strMkDvsData,
			int GCKEY_Flag, String strGCDATA, String strMacIvData, byte[] MACdata,
			byte[] Mac) throws HiException {
		int ret = 0;
		byte[] MkDvsData;
		if(StringUtils.isEmpty(strMkDvsData)) {
			MkDvsData = new byte[8];
		}else {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		}
		byte[] GCDATA;
		if(StringUtils.isEmpty(strGCDATA)){
			GCDATA = new byte[8];
		}else {
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			if(GCDATA.length < 8){
				GCDATA = HiHsmUtils.fillMacData(GCDATA);
			}
		}
		byte[] MacIvData;
		if(StringUtils.isEmpty(strMacIvData)) {
			MacIvData = new byte[8];
		}else {
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
		}
		// Rebinds the local parameter only; the caller's array reference is not replaced.
		MACdata = HiHsmUtils.fillMacData(MACdata);
		try {
			EMResult emret = hsm.getHsmMACGen(MkVer, MkIndex, MkDvsNum, MkDvsData,
					GCKEY_Flag, GCDATA, MacIvData, MACdata);
			ret = emret.getRecode();
			// copy the result into the caller's buffer
			byte[] macResult = emret.getMac();
			// The copy is skipped when either array is null and stops at the shorter length, so an
			// 8-byte MAC copied into a 4-byte Mac fills just those 4 bytes.
			if (Mac != null && macResult != null) {
				System.arraycopy(macResult, 0, Mac, 0, Math.min(macResult.length, Mac.length));
			}
			return ret;
		} catch (Exception e) {
			throw new HiException(e);
		}
	}
	
	public EMResult HSMGenerateMac(int iKeyLen, int iAlg, String Mak, byte[] bData) 
	    throws HiException {
		byte[] bCipherMAKUndLMK = Mak.getBytes();
		// The length passed is half the array length, so a 16-byte bData is sent with length 8.
		int iDataLen = bData.length/2;
		try {
			return hsm.getHSMGenerateMAC(iKeyLen, iAlg,
					bCipherMAKUndLMK, iDataLen, bData);
		} catch (Exception e) {
			throw new HiException(e);
		}
	}
}
