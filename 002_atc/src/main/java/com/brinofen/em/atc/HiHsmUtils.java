/*
 * Exposes EMClient operations as functions that read named arguments from a HiATLParam map and the
 * current message, and write results back into the message. Each operation parses its version and
 * index arguments, builds byte buffers that default to zeros, calls one EMClient method and, in
 * most cases, writes hex or text results into ETF body nodes when the record code is 0. Key
 * diversification data comes from an explicit argument or is derived from the ETF body fields
 * BR_FLG and EWT_ID. The Set methods call no client method and only store arguments in message
 * head items. HsmMACVerify and HSMVerifyMac fall back to head items when arguments are absent, and
 * fillMacData supplies zero padding to multiples of 8 bytes.
 */
package com.brinofen.em.atc;

import com.em.EMClient;
import com.em.EMResult;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiConvHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class HiHsmUtils {
	/**
	 * The client that every operation method of this instance calls; it is assigned only in the
	 * constructor.
	 */
	private EMClient hsm;

	public HiHsmUtils() {
		// Obtained from EMClient.getInstance(); no other assignment of the field exists in this
		// class.
		this.hsm = EMClient.getInstance();
		System.out.println("\u02b5\ufffd\ufffd\ufffd\ufffd\u073b\ufffd");
	}

	public int HSMSha_1(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		int ret = 0;

		// Data is hashed as its platform-charset bytes, not hex-decoded, so "AB" contributes the
		// two character bytes.
		String Data = HiArgUtils.getStringNotNull(argsMap, "Data");

		// The result node defaults to HASH when no Node argument is given.
		String retNode = argsMap.get("Node");
		if (retNode == null)
			retNode = "HASH";
		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		byte[] xData = Data.getBytes();
		try {
			EMResult emret = this.hsm.getHSMSha_1(xData);

			byte[] encryptBytes = emret.getData();

			String val = HiConvHelper.bcd2AscStr(encryptBytes);

			// Written without checking the record code: this method never reads it and returns 0
			// whenever no exception is thrown. Any exception from the client or the conversion is
			// wrapped in HiException.
			etfRoot.setGrandChildNode(retNode, val);
		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	public int HsmImportKey(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		// Versions and indexes are parsed as hex ("0A" gives 10), while DvsNum and flag arguments
		// are decimal. These parses run outside the try, so a bad value escapes as
		// NumberFormatException rather than HiException.
		int MkVer = Integer.parseInt(strMkVer, 16);

		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"MkIndex"), 16);
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"MkDvsNum"));

		String strCckVer = HiArgUtils.getStringNotNull(argsMap, "CckVer");
		int CckVer = Integer.parseInt(strCckVer, 16);

		int CckIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"CckIndex"), 16);
		int CckDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"CckDvsNum"));

		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"GCKEY_Flag"));

		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		// GCDATA is forced to exactly 8 bytes here. An absent or empty value gives 8 zero bytes,
		// longer input keeps its first 8 (10 bytes become 8), and shorter input is zero-padded by
		// fillMacData (5 bytes become 8).
		if (StringUtils.isEmpty(strGCDATA)) {
			GCDATA = new byte[8];
		} else {
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			if (GCDATA.length > 8)
				GCDATA = ArrayUtils.subarray(GCDATA, 0, 8);
			else if (GCDATA.length < 8)
				GCDATA = fillMacData(GCDATA);
		}

		// KeyHeader and MacHeader stay null when their argument is absent and are passed to the
		// client as null; an empty string is converted rather than treated as absent.
		byte[] KeyHeader = null;
		String strKeyHeader = argsMap.get("KeyHeader");
		int KeyHeaderLen = 0;
		if (strKeyHeader != null) {
			KeyHeader = HiConvHelper.ascStr2Bcd(strKeyHeader);

			KeyHeaderLen = KeyHeader.length;
		}

		String strMacIvData = argsMap.get("MacIvData");
		byte[] MacIvData;
		// Unlike GCDATA, a supplied MacIvData is passed at whatever length it converts to, with no
		// padding or truncation.
		if (StringUtils.isEmpty(strMacIvData)) {
			MacIvData = new byte[8];
		} else {
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
		}

		byte[] MacHeader = null;
		String strMacHeader = argsMap.get("MacHeader");
		int MacHeaderLen = 0;
		if (strMacHeader != null) {
			MacHeader = HiConvHelper.ascStr2Bcd(strMacHeader);

			MacHeaderLen = MacHeader.length;
		}

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		// An explicit CkDvsData argument takes precedence. Otherwise CckDvsNum 0 leaves 8 zero
		// bytes, 1 uses the BR_FLG-based block, and 2 or more appends the block built from the CCK
		// version text and EWT_ID.
		byte[] CkDvsData = new byte[8];
		String strCkDvsData = argsMap.get("CkDvsData");
		if (strCkDvsData != null) {
			CkDvsData = HiConvHelper.ascStr2Bcd(strCkDvsData);
		} else if (CckDvsNum > 0) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			CkDvsData = dvsDat1;
			if (CckDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strCckVer, etfRoot));

				CkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}

		}

		// The master key follows the same precedence, with the second block built from the MkVer
		// text as supplied, so "0a" and "0A" produce different data.
		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if (strMkDvsData != null) {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		} else if (MkDvsNum > 0) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if (MkDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));

				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}

		}

		int ret = 0;

		try {
			EMResult emret = this.hsm.getHsmImportKey(MkVer, MkIndex,
					MkDvsNum, MkDvsData, CckVer, CckIndex, CckDvsNum,
					CkDvsData, GCKEY_Flag, GCDATA, KeyHeader,
					MacIvData, MacHeader);

			// The record code is both the return value and the success test; outputs are written
			// only when it is 0.
			ret = emret.getRecode();

			byte[] CipherData = emret.getData();

			byte[] Mac = emret.getMac();

			if (ret == 0) {
				// The returned buffer is trimmed to getLen() bytes before conversion, so CDat_LEN
				// and CDat_HEX describe the same bytes and any tail beyond getLen() is dropped.
				CipherData = ArrayUtils.subarray(CipherData, 0, emret.getLen());

				etfRoot.setGrandChildNode("CDat_LEN", String.valueOf(emret.getLen()));

				String val_hex = HiConvHelper.bcd2AscStr(CipherData);

				etfRoot.setGrandChildNode("CDat_HEX", val_hex);

				val_hex = HiConvHelper.bcd2AscStr(Mac);

				etfRoot.setGrandChildNode("MAC_HEX", val_hex);
			}
		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	public int HsmMACGen(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int MkVer = Integer.parseInt(strMkVer, 16);

		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"MkIndex"), 16);
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"MkDvsNum"));

		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"GCKEY_Flag"));
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		// Here a GCDATA longer than 8 bytes is not truncated and only shorter input is padded: 12
		// bytes stay 12, while 3 become 8.
		if (StringUtils.isEmpty(strGCDATA)) {
			GCDATA = new byte[8];
		} else {
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			if (GCDATA.length < 8) {
				GCDATA = fillMacData(GCDATA);
			}
		}

		String strMacIvData = argsMap.get("MacIvData");
		byte[] MacIvData;
		if (StringUtils.isEmpty(strMacIvData)) {
			MacIvData = new byte[8];
		} else {
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
		}

		// MACdata is required and is always padded to a multiple of 8 bytes: 13 bytes become 16,
		// and 16 stay 16.
		byte[] MACdata = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(
				argsMap, "MACdata"));

		MACdata = fillMacData(MACdata);

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if (strMkDvsData != null) {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		} else if (MkDvsNum > 0) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if (MkDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));

				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}

		}

		int ret = 0;
		try {
			EMResult emret = this.hsm.getHsmMACGen(MkVer, MkIndex,
					MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA,
					MacIvData, MACdata);
			ret = emret.getRecode();

			byte[] Mac = emret.getMac();

			if (ret == 0) {
				String val_hex = HiConvHelper.bcd2AscStr(Mac);

				// Only MAC_HEX is written. On a nonzero record code the ETF body is left untouched
				// and the code is returned.
				etfRoot.setGrandChildNode("MAC_HEX", val_hex);
			}
		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	public int SetHsmMACGenInfo(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		// Collects the MAC generation parameters as unparsed strings and stores them as one head
		// item. No client call is made and 0 is always returned.
		HiHsmInfo hsmInfo = new HiHsmInfo();

		hsmInfo.MkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		hsmInfo.MkIndex = HiArgUtils.getStringNotNull(argsMap, "MkIndex");
		hsmInfo.MkDvsNum = HiArgUtils.getStringNotNull(argsMap, "MkDvsNum");
		hsmInfo.GCKEY_Flag = HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag");

		String strGCDATA = argsMap.get("GCDATA");
		// GCDATA and MacIvData are recorded only when non-empty; an empty argument leaves the
		// field as HiHsmInfo initialises it.
		if (StringUtils.isNotEmpty(strGCDATA)) {
			hsmInfo.GCDATA = strGCDATA;
		}

		String strMacIvData = argsMap.get("MacIvData");
		if (StringUtils.isNotEmpty(strMacIvData)) {
			hsmInfo.MacIvData = strMacIvData;
		}

		HiMessage msg = ctx.getCurrentMsg();
		HiETF etfRoot = msg.getETFBody();

		String strMkDvsData = argsMap.get("MkDvsData");
		if (strMkDvsData != null) {
			hsmInfo.MkDvsData = strMkDvsData;
		} else if (hsmInfo.MkDvsNum.equals("1")) {
			hsmInfo.MkDvsData = getDvsData1(etfRoot);
		} else if (hsmInfo.MkDvsNum.equals("2")) {
			hsmInfo.MkDvsData = 
					(getDvsData1(etfRoot) + getDvsData2(hsmInfo.MkVer, etfRoot));
		}

		// Stored with addHeadItem under MAC_GENINFO, where later steps handling the same message
		// can read it.
		msg.addHeadItem("MAC_GENINFO", hsmInfo);

		return 0;
	}

	public int HsmMACVerify(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();

		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int MkVer = Integer.parseInt(strMkVer, 16);

		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"MkIndex"), 16);
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"MkDvsNum"));

		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"GCKEY_Flag"));

		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		// With no GCDATA argument, GCKEY_Flag 1 takes the bytes of the MAC_RANDOM head item,
		// followed by the converted GCFILL when that argument is present. Any other flag keeps 8
		// zero bytes.
		if (StringUtils.isEmpty(strGCDATA)) {
			GCDATA = new byte[8];
			if (GCKEY_Flag == 1) {
				GCDATA = (byte[]) msg.getObjectHeadItem("MAC_RANDOM");

				String gcFill = argsMap.get("GCFILL");
				if (gcFill != null)

				{
					GCDATA = ArrayUtils.addAll(GCDATA, HiConvHelper.ascStr2Bcd(gcFill));
				}
			}

		}
		else
		{
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
		}

		// Applied after either branch, so MAC_RANDOM data, the GCFILL result or an explicit GCDATA
		// shorter than 8 bytes is zero-padded to 8; longer values pass unchanged.
		if (GCDATA.length < 8) {
			GCDATA = fillMacData(GCDATA);
		}

		String strMacIvData = argsMap.get("MacIvData");
		byte[] MacIvData;
		if (StringUtils.isEmpty(strMacIvData)) {
			MacIvData = new byte[] {0, 0, 0, 0, 0, 0, 0, 0 };
		} else {
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);

			// Unlike the generation methods, a supplied IV is padded to a multiple of 8 here, so 4
			// bytes become 8.
			MacIvData = fillMacData(MacIvData);
		}

		String strMacData = argsMap.get("MACdata");

		byte[] MACdata;
		// Without a MACdata argument the bytes come from the MAC_DATA head item. fillMacData then
		// pads them, and a null there yields 8 zero bytes.
		if (strMacData == null)
			MACdata = (byte[]) msg.getObjectHeadItem("MAC_DATA");
		else {
			MACdata = HiConvHelper.ascStr2Bcd(strMacData);
		}

		MACdata = fillMacData(MACdata);

		String strMac = argsMap.get("MAC");

		byte[] Mac;
		// The MAC to compare falls back to the MAC_HEX head item, cast to byte[]; it is not
		// padded.
		if (strMac == null)
			Mac = (byte[]) msg.getObjectHeadItem("MAC_HEX");
		else {
			Mac = HiConvHelper.ascStr2Bcd(strMac);
		}

		HiETF etfRoot = msg.getETFBody();

		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if (strMkDvsData != null) {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		}
		else if (MkDvsNum > 0) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if (MkDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));

				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}

		}

		int ret = 0;
		try {
			Logger log = HiLog.getLogger(msg);

			// The full input set, including the derived and padded buffers, is logged at info
			// level before the client call.
			if (log.isInfoEnabled()) {
				log.info("HSMInput Verify:" + MkVer + ":" + MkIndex
						 + ":" + MkDvsNum + ":" + HiConvHelper.bcd2AscStr(MkDvsData)
						 + ":" + GCKEY_Flag + ":" + HiConvHelper.bcd2AscStr(GCDATA)
						 + ":" + HiConvHelper.bcd2AscStr(MacIvData) + ":"
						 + HiConvHelper.bcd2AscStr(MACdata) + ":" + HiConvHelper.bcd2AscStr(Mac));
			}

			EMResult emret = this.hsm.getHsmMACVerify(MkVer,
					MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag,
					GCDATA, MacIvData, MACdata, Mac);
			// The verification result is only the record code; this method writes nothing to the
			// ETF body.
			ret = emret.getRecode();
		} catch (Exception e) {
			throw new HiException(e);
		}
		
		return ret;
	}

	public int HsmDataEncryptDecrypt(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int MkVer = Integer.parseInt(strMkVer, 16);

		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"MkIndex"), 16);
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"MkDvsNum"));

		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"GCKEY_Flag"));

		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		if (StringUtils.isEmpty(strGCDATA)) {
			GCDATA = new byte[8];
		} else {
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);

			if (GCDATA.length < 8) {
				GCDATA = fillMacData(GCDATA);
			}
		}

		// Alg_Flag is decimal and Alg_ID is hex; Alg_Flag 1 selects text input below.
		int Alg_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"Alg_Flag"));

		int Alg_ID = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"Alg_ID"), 16);

		String strIvData = argsMap.get("IvData");
		byte[] IvData;
		if (StringUtils.isEmpty(strIvData)) {
			// The default IV here is 16 zero bytes, twice the 8 used for MAC IVs.
			IvData = new byte[16];
		} else {
			IvData = HiConvHelper.ascStr2Bcd(strIvData);
		}

		byte[] INdata;
		// With Alg_Flag 1, INdata is taken as raw platform-charset bytes and zero-padded to a
		// multiple of 8 ("HELLO" gives 5 bytes, then 8). Any other value converts INdata with
		// ascStr2Bcd and applies no padding.
		if (Alg_Flag == 1) {
			INdata = HiArgUtils.getStringNotNull(argsMap, "INdata").getBytes();

			INdata = fillMacData(INdata);
		} else {
			INdata = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(
					argsMap, "INdata"));
		}

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if (strMkDvsData != null) {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		} else if (MkDvsNum > 0) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if (MkDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));

				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}

		}

		int ret = 0;

		try {
			EMResult emret = this.hsm
					.getHsmDataEncryptDecrypt(MkVer, MkIndex,
							MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, Alg_Flag,
							Alg_ID, IvData, INdata);

			ret = emret.getRecode();

			byte[] OutData = emret.getData();

			// ODat nodes are written on recode 0. ODat_LEN is the byte count of the returned data.
			if (ret == 0) {
				etfRoot.setGrandChildNode("ODat_LEN", String.valueOf(OutData.length));

				String val_hex = HiConvHelper.bcd2AscStr(OutData);

				etfRoot.setGrandChildNode("ODat_HEX", val_hex);
			}
			
		} catch (Exception e) {
			throw new HiException(e);
		}
		
		return ret;
	}

	public int HSMGenerateKEK(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		int ret = 0;
		int iKEKLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKEKLen"));
		byte[] bCipherKEKUndLMK = null;

		byte[] bPlainKEK = null;
		// Only lengths 1, 2 and 3 are accepted, sizing 8, 16 or 24 bytes; anything else throws
		// HiException 220026 before the client is called. The arrays sized here are replaced by
		// the client's results.
		if (iKEKLen == 2) {
			bCipherKEKUndLMK = new byte[16];
			bPlainKEK = new byte[16];
		} else if (iKEKLen == 3) {
			bCipherKEKUndLMK = new byte[24];
			bPlainKEK = new byte[24];
		} else if (iKEKLen == 1) {
			bCipherKEKUndLMK = new byte[8];
			bPlainKEK = new byte[8];
		} else {
			throw new HiException("220026","iKEKLen \u05bb\ufffd\ufffd\ufffd\ufffd\u03aa02\ufffd\ufffd03");
		}
		try {
			EMResult emret = this.hsm.getHSMGenerateKEK(iKEKLen);
			bCipherKEKUndLMK = emret.getLmkKek();

			bPlainKEK = emret.getKEK();

			// Read after the key fields are fetched. If the record code is nonzero, nothing is
			// written and the code is returned.
			ret = emret.getRecode();

			// The values are built with new String in the platform charset, not by hex conversion.
			if (ret == 0) {
				etfRoot.setGrandChildNode("KEK_HEX1", new String(bCipherKEKUndLMK));
				etfRoot.setGrandChildNode("KEK_HEX2", new String(bPlainKEK));
			}
		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	public int HSMGenerateWorkingKey(HiATLParam argsMap, HiMessageContext ctx) throws HiException
	{
		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();
	    int ret = 0;
	    System.out.println("iKeyLen is: " + HiArgUtils.getStringNotNull(argsMap, "iKeyLen") );
	    int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyLen"));
	    System.out.println("iKeyLen is: " + HiArgUtils.getStringNotNull(argsMap, "iKeyType") );
	    int iKeyType = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyType"));
	    System.out.println("iKeyLen is: " + HiArgUtils.getStringNotNull(argsMap, "iKEKLen") );
	    int iKEKLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKEKLen"));
	    System.out.println("iKeyLen int is: " + iKEKLen);
	    // The encrypting key is passed as the bytes of its text, not hex-decoded.
	    byte[] bKEKUndLMK = HiArgUtils.getStringNotNull(argsMap, "bKEKUndLMK").getBytes();
	    
	    byte[] bCipherKeyUndLMK = null;

	    byte[] bCipherKeyUndKEK = null;
	    
	    // Same 1/2/3 length rule as HSMGenerateKEK, giving 8, 16 or 24 bytes; the client's arrays
	    // replace these.
	    if (iKeyLen == 2) {
	      bCipherKeyUndLMK = new byte[16];
	      bCipherKeyUndKEK = new byte[16];
	    } else if (iKeyLen == 3) {
	      bCipherKeyUndLMK = new byte[24];
	      bCipherKeyUndKEK = new byte[24];
	    } else if (iKeyLen == 1) {
	      bCipherKeyUndLMK = new byte[8];
	      bCipherKeyUndKEK = new byte[8];
	    } else {
	      throw new HiException("220026","iKeyLen \u05bb\ufffd\ufffd\ufffd\ufffd\u03aa02\ufffd\ufffd03");
	    }
	    try
	    {
	    	EMResult emret = this.hsm.getHSMGenerateWK(iKeyLen, iKeyType, iKEKLen, bKEKUndLMK);
		    ret = emret.getRecode();

		    bCipherKeyUndLMK = emret.getLmkWk();

		    bCipherKeyUndKEK = emret.getKekWk();

		    if (ret == 0) {
		    	// As with the KEK outputs, the working-key values are decoded as platform-charset
		    	// text into WK_HEX1 and WK_HEX2.
		    	String val = new String(bCipherKeyUndLMK);
		    	etfRoot.setGrandChildNode("WK_HEX1", val);

		    	String val_hex = new String(bCipherKeyUndKEK);

		    	etfRoot.setGrandChildNode("WK_HEX2", val_hex);
		    }
	    } catch (Exception e) {
	    	throw new HiException(e);
	    }

	    return ret;
	}
	  
	public int HSMGenerateMac(HiATLParam argsMap, HiMessageContext ctx) throws HiException
	{
		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();
	    int ret = 0;
	    int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyLen"));
	    int iAlg = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iAlg"));
	    // Both the MAK and the data are taken as text bytes, not hex-decoded.
	    byte[] bCipherMAKUndLMK = HiArgUtils.getStringNotNull(argsMap, "Mak").getBytes();
	    
	    byte[] bData = HiArgUtils.getStringNotNull(argsMap, "bData").getBytes();
	    
	    bData = fillMacData(bData);
	    
	    // The length passed is half the padded byte count: "ABCDEF" is 6 bytes, padded to 8, so
	    // iDataLen is 4.
	    int iDataLen = bData.length / 2;
	    
	    try
	    {
		    EMResult emret = this.hsm.getHSMGenerateMAC(iKeyLen, iAlg, bCipherMAKUndLMK, iDataLen, bData);
	
		    ret = emret.getRecode();

		    byte[] bMac = emret.getData();

		    if (ret == 0)
		    {
		    	String val = HiConvHelper.bcd2AscStr(bMac);
		    	// The returned MAC bytes are written through bcd2AscStr into Mac_HEX1, and only on
		    	// record code 0.
		    	etfRoot.setGrandChildNode("Mac_HEX1", val);
		    }
		    
	    } catch (Exception e) {
	    	throw new HiException(e);
	    }

	    return ret;
	}

	public int SetPosMacKeyInfo(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		// Stores the three arguments as head items without parsing them or calling the client, and
		// returns 0.
		String KeyLen = HiArgUtils.getStringNotNull(argsMap, "iKeyLen");
	    String Alg = HiArgUtils.getStringNotNull(argsMap, "iAlg");
	    String Mak = HiArgUtils.getStringNotNull(argsMap, "Mak");
	    
	    HiMessage msg = ctx.getCurrentMsg();

	    msg.setHeadItem("MAC_KEYLEN", KeyLen);
	    msg.setHeadItem("MAC_ALG", Alg);
	    msg.setHeadItem("MAC_MAK", Mak);

	    return 0;
	}
	
	public int HSMVerifyMac(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		 HiMessage msg = ctx.getCurrentMsg();
		
	    Logger log = HiLog.getLogger(msg);
	    int ret = 0;
	    int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyLen"));
	    int iAlg = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iAlg"));
	    byte[] bCipherMAKUndLMK = HiArgUtils.getStringNotNull(argsMap, "Mak").getBytes();
	    
	    String strData = null;
	    
	    byte[] bData;
	    if (strData == null) {
	    	// The data comes from the head item named by dataPos (default MAC_DATA), cast to
	    	// byte[]. A null item becomes 8 zero bytes in fillMacData.
	    	String dataPos = argsMap.get("dataPos");
	    	if (dataPos == null) {
	    		dataPos = "MAC_DATA";
	    	}
	    	bData = (byte[]) msg.getObjectHeadItem(dataPos);
	    }
	    else {
	    	bData = HiConvHelper.ascStr2Bcd(strData);
	    }
	    
	    bData = fillMacData(bData);
	    
	    // Unlike HSMGenerateMac, the full padded byte count is passed here.
	    int iDataLen = bData.length;
	    
	    String s_bMac = HiArgUtils.getStringNotNull(argsMap, "bMac");
	    
	    // Only the first half of the bMac text is used, taken as character bytes: "1234ABCD"
	    // becomes "1234" and 4 bytes. An odd length rounds down, so 9 characters keep 4.
	    s_bMac = s_bMac.substring(0, s_bMac.length() / 2);
	    
	    byte[] bMac = s_bMac.getBytes();
	    
	    if (log.isDebugEnabled()) {
	    	log.debug("iKeyLen[" + iKeyLen + "]");
	    	log.debug("iAlg[" + iAlg + "]");
	    	log.debug("s_bMac[" + s_bMac + "]");
	    	log.debug("iDataLen[" + iDataLen + "]");
	    	log.debug("Mac_Data[" + HiConvHelper.bcd2AscStr(bData) + "]");
	    }
	    
	    try {
	    	EMResult emret = this.hsm.getHSMGenerateVerify(iKeyLen, iAlg, bCipherMAKUndLMK, bMac, iDataLen, bData);
	
	    	// The record code alone reports the result; nothing is written to the message.
	    	ret = emret.getRecode();
	    } catch (Exception e) {
	    	throw new HiException(e);
	    }

	    return ret;
	}

	// First-level diversification data: BR_FLG left-padded with zeros
	static String getDvsData1(HiETF etfRoot) throws HiException {
		// Both derivation helpers read direct children of the ETF body and throw HiException
		// 220026 when the field is absent.
		String br_flg = etfRoot.getChildValue("BR_FLG");

		if (br_flg == null) {
			throw new HiException("220026","\ufffd\ufffdETF\ufffd\u06b5\ufffd[BR_FLG]\ufffd\ufffd\u0221\u02a1\ufffd\ufffd\u02b6\u02a7\ufffd\ufffd");
		}

		// Exactly 14 zeros are prepended whatever the BR_FLG length: "12" gives a 16-character
		// string, while "1234" gives 18.
		return "00000000000000" + br_flg;
	}

	// Second-level diversification data: key version followed by the last 14 characters of EWT_ID
	static String getDvsData2(String ver, HiETF etfRoot) throws HiException {
		// For example, ver "01" with a 20-character EWT_ID gives "01" plus its last 14 characters,
		// 16 characters in total.
		String ewt_aid = etfRoot.getChildValue("EWT_ID");

		if (ewt_aid == null) {
			throw new HiException("220026","\ufffd\ufffdETF\ufffd\u06b5\ufffd[EWT_ID]\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\u01ee\ufffd\ufffdAID\u02a7\ufffd\ufffd");
		}

		// Appends the last 14 characters of EWT_ID, or the whole of a shorter one, to the version
		// text as given.
		return ver + StringUtils.right(ewt_aid, 14);
	}

	/**
	 * For example, a 20-character aid loses its first 4 characters.
	 */
	static String getTstDvsData1(String ver, String aid) {
		// aid must not be null. A shorter aid is returned whole.
		return StringUtils.right(aid, 16);
	}

	// Pads the data with zero bytes to a multiple of 8; null yields 8 zero bytes
	public static byte[] fillMacData(byte[] MacData) {
		if (MacData == null) {
			return new byte[8];
		}
		// i is the shortfall to the next multiple of 8: 5 bytes give i = 3 and 8 bytes in total,
		// and 13 bytes give i = 3 and 16 in total.
		int i = 8 - MacData.length % 8;

		// A length that is already a multiple of 8 gives i = 8, and the same array is returned
		// unpadded. This includes an empty array, which therefore stays empty.
		if (8 == i) {
			return MacData;
		}
		byte[] bs = new byte[i];

		return ArrayUtils.addAll(MacData, bs);
	}
	
    public int Test(HiATLParam argsMap,HiMessageContext ctx) throws HiException{
    	// Always returns 1 and reads neither argument.
    	return 1;
    }
}
