/*
 * Computes MACs like HiHsmImpl, but through two APIs created per instance: CMSAPI for HsmMACGen
 * and POSAPI for HSMGenerateMac. Each call receives the caller's Mac or bMac array directly and
 * returns the API's int code. Unlike HiHsmImpl, HSMGenerateMac converts Mak with ascStr2Bcd and
 * passes the full bData length.
 */
package com.brinofen.em.atc;

import CMSHSM.CMSAPI;

import POSHSM.POSAPI;

import com.brinofen.exception.HiException;
import com.brinofen.util.HiConvHelper;

import org.apache.commons.lang.StringUtils;

public class HiHsmImplhsm {
	
	private CMSAPI cmshsm;
	private POSAPI 	poshsm;
	public HiHsmImplhsm(){
		cmshsm = new CMSAPI();
		poshsm = new POSAPI();
		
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
				GCDATA = HiHsmUtilshsm.fillMacData(GCDATA);
			}
		}
		byte[] MacIvData;
		if(StringUtils.isEmpty(strMacIvData)) {
			MacIvData = new byte[8];
		}else {
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
		}
		MACdata = HiHsmUtilshsm.fillMacData(MACdata);
		try {
			// MACdata.length is taken after fillMacData, so the length given matches the array
			// actually passed.
			ret = cmshsm.HsmMACGen(MkVer, MkIndex, MkDvsNum, MkDvsData,
					GCKEY_Flag, GCDATA, MacIvData, MACdata.length, MACdata, Mac);
			return ret;
		} catch (Exception e) {
			throw new HiException(e);
		}
	}
	
	public int HSMGenerateMac(int iKeyLen, int iAlg, String Mak, byte[] bData, byte[] bMac) 
	    throws HiException {
		int ret = 0;
		byte[] bCipherMAKUndLMK = HiConvHelper.ascStr2Bcd(Mak);
		int iDataLen = bData.length;
		try {
			ret = poshsm.HSMGenerateMac(iKeyLen, iAlg,
					bCipherMAKUndLMK, iDataLen, bData, bMac);
			return ret;
		} catch (Exception e) {
			throw new HiException(e);
		}
	}
}
