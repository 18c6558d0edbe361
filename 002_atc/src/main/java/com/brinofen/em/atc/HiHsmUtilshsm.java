/*
 * Bridges script-style calls to two native cryptographic APIs. Each public method reads named
 * arguments from an HiATLParam map, turns them into ints or byte arrays (via HiConvHelper), calls
 * the matching method on the shared cmshsm or poshsm instance, and writes results through
 * bcd2AscStr into the current message's ETF body. When diversification data is not supplied, it is
 * built from the ETF fields BR_FLG and EWT_ID by getDvsData1 and getDvsData2. SetHsmMACGenInfo and
 * SetPosMacKeyInfo only store parameters in message head items. HsmMACVerify and HSMVerifyMac can
 * instead read their inputs from byte[] head items that an earlier step must have set. Outputs are
 * written only when the native status is 0, and exceptions from the native calls are wrapped in
 * HiException.
 */
package com.brinofen.em.atc;

import CMSHSM.CMSAPI;

import POSHSM.POSAPI;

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

public class HiHsmUtilshsm {
	/**
	 * cmshsm backs HSMSha_1, HsmImportKey, HsmMACGen, HsmMACVerify and HsmDataEncryptDecrypt;
	 * poshsm backs the KEK, working-key and MAC methods further down; both live as long as this
	 * object.
	 */
	private CMSAPI cmshsm = new CMSAPI();
	private POSAPI poshsm = new POSAPI();

	/**
	 * Hashes the Data argument and stores the result under the node named by Node, defaulting to
	 * HASH; the native return value is not read, so the method returns 0 unless the call throws.
	 */
	public int HSMSha_1(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		int ret = 0;

		String data = HiArgUtils.getStringNotNull(argsMap, "Data");
		String retNode = argsMap.get("Node");
		if( retNode == null )
			retNode = "HASH";

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		// String.getBytes uses the JVM default charset, so non-ASCII Data can produce different
		// bytes under different settings.
		byte[] dataBytes = data.getBytes();
		// The native call fills this 20-byte buffer in place.
		byte[] encryptBytes = new byte[20];

		try {

			cmshsm.HSMSha_1(dataBytes.length, dataBytes, encryptBytes);

			String val = HiConvHelper.bcd2AscStr(encryptBytes);
			etfRoot.setGrandChildNode(retNode, val);

		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	public int HsmImportKey(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		// 本地主密钥密钥版本号
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		// Radix 16: an MkVer of "1F" becomes 31. A non-hex value throws NumberFormatException
		// here, outside the try, so it is not wrapped in HiException.
		int MkVer = Integer.parseInt(strMkVer, 16);
		// 主密钥索引
		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"), 16);
		// 主密钥分散次数
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));

		// 加密密钥版本号
		String strCckVer = HiArgUtils.getStringNotNull(argsMap, "CckVer");
		int CckVer = Integer.parseInt(strCckVer, 16);
		// 加密密钥索引
		int CckIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "CckIndex"), 16);
		// 加密密钥分散次数
		int CckDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "CckDvsNum"));

		// 密钥分量标识
		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));
		// 密钥分量或随机数
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		// GCDATA is made exactly 8 bytes: empty input gives 8 zero bytes, longer input is cut to
		// its first 8, shorter input goes through fillMacData, e.g. AA BB CC becomes AA BB CC 80
		// 00 00 00 00.
		if( StringUtils.isEmpty(strGCDATA) ){
			// 不上送主密钥分量 系统生成一个8字节的填充数据
			GCDATA = new byte[8];
		} else {
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			if( GCDATA.length > 8 ) GCDATA = ArrayUtils.subarray(GCDATA, 0, 8);
			else if( GCDATA.length < 8 ) GCDATA = fillMacData(GCDATA);
		}

		// 密钥头信息
		byte[] KeyHeader = null;
		String strKeyHeader = argsMap.get("KeyHeader");
		int KeyHeaderLen = 0;
		// When the argument is absent, KeyHeader stays null with length 0, so the length passed to
		// the native call always matches the array.
		if( strKeyHeader != null ) {
			KeyHeader = HiConvHelper.ascStr2Bcd(strKeyHeader);
			KeyHeaderLen = KeyHeader.length;
		}

		// Mac运算初始化值
		String strMacIvData = argsMap.get("MacIvData");
		// 系统自动填充 0
		byte[] MacIvData;
		// Unlike GCDATA, a supplied MacIvData is passed at whatever length it converts to.
		if( StringUtils.isEmpty(strMacIvData) ){
			MacIvData = new byte[8];
		} else {
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
		}

		// Mac填充数据
		byte[] MacHeader = null;
		String strMacHeader = argsMap.get("MacHeader");
		int MacHeaderLen = 0;
		if( strMacHeader != null ) {
			MacHeader = HiConvHelper.ascStr2Bcd(strMacHeader);
			MacHeaderLen = MacHeader.length;
		}

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		// This 8-zero-byte default survives only when CkDvsData is absent and CckDvsNum is 0 or
		// less.
		byte[] CkDvsData = new byte[8];
		String strCkDvsData = argsMap.get("CkDvsData");
		// An explicit CkDvsData always wins over derived data, whatever CckDvsNum says.
		if( strCkDvsData != null ) {
			CkDvsData = HiConvHelper.ascStr2Bcd(strCkDvsData);
		} else if( CckDvsNum > 0 ) {
			// One level uses getDvsData1 alone. Two or more levels append getDvsData2, built from
			// the original version text strCckVer rather than the parsed CckVer.
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			CkDvsData = dvsDat1;
			if( CckDvsNum > 1 ) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strCckVer, etfRoot));
				CkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		// Same derivation as CkDvsData, but driven by MkDvsNum and the master-key version text.
		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if( strMkDvsData != null ) {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		} else if( MkDvsNum > 0 ) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if( MkDvsNum > 1 ) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));
				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		int ret = 0;

		// Single-element array used as an out-parameter: the native call writes the ciphertext
		// length into element 0.
		int[] CipherDataLen = new int[1];
		// Fixed 256-byte buffer for the native call to fill; only the first CipherDataLen[0] bytes
		// are meaningful.
		byte[] CipherData = new byte[256];
		byte[] Mac = new byte[4];

		try {

			ret = cmshsm.HsmImportKey(MkVer, MkIndex, MkDvsNum, MkDvsData, CckVer, CckIndex, CckDvsNum, CkDvsData, GCKEY_Flag, GCDATA, KeyHeaderLen, KeyHeader,
					MacIvData, MacHeaderLen, MacHeader, CipherDataLen, CipherData, Mac);

			// On any non-zero status, nothing is written to the ETF and the status is returned to
			// the caller.
			if( ret == 0 ) {
				// Trimming to the reported length keeps unused buffer bytes out of CDat_HEX.
				CipherData = ArrayUtils.subarray(CipherData, 0, CipherDataLen[0]);
				etfRoot.setGrandChildNode("CDat_LEN", String.valueOf(CipherDataLen[0]));
				String val_hex = HiConvHelper.bcd2AscStr(CipherData);
				etfRoot.setGrandChildNode("CDat_HEX", val_hex);
				val_hex = HiConvHelper.bcd2AscStr(Mac);
				etfRoot.setGrandChildNode("MAC_HEX", val_hex);
			}

		} catch (Exception e) {
			// Exceptions from the native call or the ETF writes reach callers only as HiException.
			throw new HiException(e);
		}

		return ret;
	}

	/**
	 * Computes a MAC over MACdata with the master key and writes MAC_HEX on status 0. The setup of
	 * key version, index, GCDATA, IV and diversification data mirrors HsmImportKey.
	 */
	public int HsmMACGen(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		// 本地主密钥版本号
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int MkVer = Integer.parseInt(strMkVer, 16);
		// 主密钥索引
		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"), 16);
		// 主密钥分散次数
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));
		// 密钥分量标识
		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));
		// 密钥分量或随机数
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		if( StringUtils.isEmpty(strGCDATA) ){
			GCDATA = new byte[8];
		} else {
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			// Short GCDATA is padded here, but longer GCDATA is passed untruncated, unlike in
			// HsmImportKey.
			if( GCDATA.length < 8 ) GCDATA = fillMacData(GCDATA);
		}

		// Mac运算初始化值
		String strMacIvData = argsMap.get("MacIvData");
		// 系统自动填充 0
		byte[] MacIvData;
		if( StringUtils.isEmpty(strMacIvData) ){
			MacIvData = new byte[8];
		} else {
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
		}

		// 待运算的数据
		byte[] MACdata = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(argsMap, "MACdata"));
		// Padding is added even when the length is already a multiple of 8, so 8 bytes of data
		// become 16, the last block being 80 00 00 00 00 00 00 00.
		MACdata = fillMacData(MACdata);

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if( strMkDvsData != null ) {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		} else if( MkDvsNum > 0 ) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if( MkDvsNum > 1 ) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));
				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		int ret = 0;

		// This call gets a 4-byte MAC buffer, while HSMGenerateMac uses 8.
		byte[] Mac = new byte[4];

		try {

			ret = cmshsm.HsmMACGen(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacIvData, MACdata.length, MACdata, Mac);
			if( ret == 0 ) {
				String val_hex = HiConvHelper.bcd2AscStr(Mac);
				etfRoot.setGrandChildNode("MAC_HEX", val_hex);
			}

		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	/**
	 * Performs no cryptography: it collects the MAC parameters as plain strings into a HiHsmInfo
	 * and attaches it to the message head as MAC_GENINFO. GCDATA and MacIvData are assigned only
	 * when non-empty.
	 */
	public int SetHsmMACGenInfo(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		HiHsmInfo hsmInfo = new HiHsmInfo();

		// 本地主密钥密钥版本号
		hsmInfo.MkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		// 主密钥索引
		hsmInfo.MkIndex = HiArgUtils.getStringNotNull(argsMap, "MkIndex");
		// 主密钥分散次数
		hsmInfo.MkDvsNum = HiArgUtils.getStringNotNull(argsMap, "MkDvsNum");

		// 密钥分量标识
		hsmInfo.GCKEY_Flag = HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag");

		// 密钥分量或随机数
		String strGCDATA = argsMap.get("GCDATA");
		if( StringUtils.isNotEmpty(strGCDATA) ){
			hsmInfo.GCDATA = strGCDATA;
		}

		// Mac运算初始化值
		String strMacIvData = argsMap.get("MacIvData");
		if( StringUtils.isNotEmpty(strMacIvData) ){
			hsmInfo.MacIvData = strMacIvData;
		}

		HiMessage msg = ctx.getCurrentMsg();
		HiETF etfRoot = msg.getETFBody();
		String strMkDvsData = argsMap.get("MkDvsData");
		// MkDvsNum is compared as text, so only exactly "1" or "2" trigger derivation; "01" or "3"
		// leave MkDvsData unassigned.
		if( strMkDvsData != null ) {
			hsmInfo.MkDvsData = strMkDvsData;
		} else if( hsmInfo.MkDvsNum.equals("1") ) {
			hsmInfo.MkDvsData = getDvsData1(etfRoot);
		} else if( hsmInfo.MkDvsNum.equals("2") ) {
			// Two-level data is the string concatenation of both parts, matching the byte
			// concatenation in the other methods.
			hsmInfo.MkDvsData = getDvsData1(etfRoot) + getDvsData2(hsmInfo.MkVer, etfRoot);
		}

		msg.addHeadItem("MAC_GENINFO", hsmInfo);

		return 0;
	}

	/**
	 * Verifies a MAC through cmshsm and returns its status without writing to the ETF. Missing
	 * GCDATA, MACdata and MAC arguments fall back to the head items MAC_RANDOM, MAC_DATA and
	 * MAC_HEX.
	 */
	public int HsmMACVerify(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		HiMessage msg = ctx.getCurrentMsg();

		// 本地主密钥版本号
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int MkVer = Integer.parseInt(strMkVer, 16);
		// 主密钥索引
		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"), 16);
		// 主密钥分散次数
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));
		// 密钥分量标识
		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));

		// 密钥分量或随机数
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		if( StringUtils.isEmpty(strGCDATA) ){
			// 未上送时取报文头中的随机数
			GCDATA = new byte[8];
			// Only with GCKEY_Flag 1 does the MAC_RANDOM head item replace the zero block, with
			// optional GCFILL bytes appended after it; other flags keep 8 zero bytes.
			if( GCKEY_Flag == 1 ) {
				// The cast requires the head item to hold a byte[]; anything else throws
				// ClassCastException outside the try.
				GCDATA = (byte[])msg.getObjectHeadItem("MAC_RANDOM");
				String gcFill = argsMap.get("GCFILL");
				if( gcFill != null ) {
					GCDATA = ArrayUtils.addAll(GCDATA, HiConvHelper.ascStr2Bcd(gcFill));
				}
			}
		} else {
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
		}
		// Runs after both branches, so short random or supplied GCDATA is padded: 6 bytes gain 80
		// 00.
		if( GCDATA.length < 8 ) GCDATA = fillMacData(GCDATA);

		// Mac运算初始化值
		String strMacIvData = argsMap.get("MacIvData");
		// 系统自动填充 0
		byte[] MacIvData;
		if(StringUtils.isEmpty(strMacIvData) ){
			MacIvData = new byte[] {0,0,0,0,0,0,0,0};
		} else {
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
			// A supplied IV is always padded, so an 8-byte IV becomes 16 bytes; the default IV is
			// left at 8.
			MacIvData = fillMacData(MacIvData);
		}

		// 待运算的数据
		String strMacData = argsMap.get("MACdata");
		byte[] MACdata;
		if( strMacData == null ) {
			MACdata = (byte[])msg.getObjectHeadItem("MAC_DATA");
		} else {
			MACdata = HiConvHelper.ascStr2Bcd(strMacData);
		}
		// Pads exactly as HsmMACGen does, so the same source data gives the same byte layout in
		// both methods.
		MACdata = fillMacData(MACdata);

		String strMac = argsMap.get("MAC");
		byte[] Mac;
		if( strMac == null ) {
			// The MAC_HEX head item is used as-is, so it must already hold a byte[], not text.
			Mac = (byte[])msg.getObjectHeadItem("MAC_HEX");
		} else {
			Mac = HiConvHelper.ascStr2Bcd(strMac);
		}

		HiETF etfRoot = msg.getETFBody();

		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if( strMkDvsData != null ) {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		} else if( MkDvsNum > 0 ) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if( MkDvsNum > 1 ) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));
				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		int ret = 0;

		try {

			// The hex conversions for the log line run only when INFO is enabled.
			Logger log = HiLog.getLogger(msg);
			if( log.isInfoEnabled() ) {
				log.info("HSMInput Verify:"+MkVer+":"+MkIndex+":"+MkDvsNum+":"+HiConvHelper.bcd2AscStr(MkDvsData)+
						":"+GCKEY_Flag+":"+HiConvHelper.bcd2AscStr(GCDATA)+":"+HiConvHelper.bcd2AscStr(MacIvData)+
						":"+HiConvHelper.bcd2AscStr(MACdata)+":"+HiConvHelper.bcd2AscStr(Mac));
			}

			// The native status is returned unchanged; this method throws only when an exception
			// occurs.
			ret = cmshsm.HsmMACVerify(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacIvData, MACdata.length, MACdata, Mac);

		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	/**
	 * Passes INdata through cmshsm with Alg_Flag and Alg_ID (Alg_ID parsed as hex), and on status
	 * 0 writes the output length to ODat_LEN and the output to ODat_HEX.
	 */
	public int HsmDataEncryptDecrypt(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		// 主密钥版本号
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int MkVer = Integer.parseInt(strMkVer, 16);
		// 主密钥索引
		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"), 16);
		// 主密钥分散次数
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));
		// 密钥分量标识
		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));
		// 密钥分量或随机数
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		if( StringUtils.isEmpty(strGCDATA) ){
			GCDATA = new byte[8];
		} else {
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			if( GCDATA.length < 8 ) GCDATA = fillMacData(GCDATA);
		}
		// 算法标识
		int Alg_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "Alg_Flag"));
		// 算法ID
		int Alg_ID = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "Alg_ID"), 16);
		// 运算初始化值
		String strIvData = argsMap.get("IvData");
		// 系统自动填充 0
		byte[] IvData;
		if(StringUtils.isEmpty(strIvData) ){
			// The default IV here is 16 zero bytes, twice the 8 used by the MAC methods.
			IvData = new byte[16];
		} else {
			IvData = HiConvHelper.ascStr2Bcd(strIvData);
		}
		// 待运算的数据
		byte[] INdata;
		// With Alg_Flag 1, INdata is taken as raw text bytes and padded, e.g. "ABC" becomes 41 42
		// 43 80 00 00 00 00. Any other flag converts it with ascStr2Bcd and passes it unpadded.
		if( Alg_Flag == 1 ) {
			INdata = HiArgUtils.getStringNotNull(argsMap, "INdata").getBytes();
			INdata = fillMacData(INdata);
		} else {
			INdata = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(argsMap, "INdata"));
		}

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if( strMkDvsData != null ) {
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		} else if( MkDvsNum > 0 ) {
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if( MkDvsNum > 1 ) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));
				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		int ret = 0;

		int[] OutDataLen = new int[1];
		// The 10240-byte buffer caps the output size.
		byte[] OutData = new byte[10240];

		try {

			ret = cmshsm.HsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, Alg_Flag, Alg_ID, IvData, INdata.length, INdata, OutDataLen, OutData);
			if( ret == 0 ){
				// ODat_LEN comes straight from the native out-parameter, written before the buffer
				// is trimmed.
				etfRoot.setGrandChildNode("ODat_LEN", String.valueOf(OutDataLen[0]));
				OutData = ArrayUtils.subarray(OutData, 0, OutDataLen[0]);
				String val_hex = HiConvHelper.bcd2AscStr(OutData);
				etfRoot.setGrandChildNode("ODat_HEX", val_hex);
			}

		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	/**
	 * Generates a KEK via poshsm and, on status 0, writes the bCipherKEKUndLMK buffer as KEK_HEX1
	 * and the bPlainKEK buffer as KEK_HEX2.
	 */
	public int HSMGenerateKEK(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		int ret = 0;

		int iKEKLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"iKEKLen"));
		byte[] bCipherKEKUndLMK = null;
		byte[] bPlainKEK = null;

		// iKEKLen counts 8-byte units: 1 gives 8, 2 gives 16 and 3 gives 24 bytes. Any other value
		// throws HiException code 220026 before the native call.
		if (iKEKLen == 0x02) {
			bCipherKEKUndLMK = new byte[16];
			bPlainKEK = new byte[16];
		} else if (iKEKLen == 0x03) {
			bCipherKEKUndLMK = new byte[24];
			bPlainKEK = new byte[24];
		} else if (iKEKLen == 0x01) {
			bCipherKEKUndLMK = new byte[8];
			bPlainKEK = new byte[8];
		} else {
			throw new HiException("220026", "iKEKLen \u05bb\ufffd\ufffd\ufffd\ufffd\u03aa02\ufffd\ufffd03");
		}

		try {

			// poshsm fills both preallocated buffers in place, so their sizes must agree with
			// iKEKLen.
			ret = poshsm
					.HSMGenerateKEK(iKEKLen, bCipherKEKUndLMK, bPlainKEK);
			
			if( ret == 0) {
				String val = HiConvHelper.bcd2AscStr(bCipherKEKUndLMK);
				etfRoot.setGrandChildNode("KEK_HEX1", val);
				String val_hex = HiConvHelper.bcd2AscStr(bPlainKEK);
				etfRoot.setGrandChildNode("KEK_HEX2", val_hex);
			}

		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	/**
	 * Generates a working key via poshsm, using the key text given in bKEKUndLMK, and on status 0
	 * writes the two result buffers as WK_HEX1 and WK_HEX2.
	 */
	public int HSMGenerateWorkingKey(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		int ret = 0;

		int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"iKeyLen"));
		int iKeyType = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"iKeyType"));
		// iKEKLen is passed on as given, without the range check applied to iKeyLen.
		int iKEKLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"iKEKLen"));
		byte[] bKEKUndLMK = HiConvHelper.ascStr2Bcd(HiArgUtils
				.getStringNotNull(argsMap, "bKEKUndLMK"));
		byte[] bCipherKeyUndLMK = null;
		byte[] bCipherKeyUndKEK = null;

		// Same 8-byte-unit sizing as HSMGenerateKEK, applied here to iKeyLen.
		if (iKeyLen == 0x02) {
			bCipherKeyUndLMK = new byte[16];
			bCipherKeyUndKEK = new byte[16];
		} else if (iKeyLen == 0x03) {
			bCipherKeyUndLMK = new byte[24];
			bCipherKeyUndKEK = new byte[24];
		} else if (iKeyLen == 0x01) {
			bCipherKeyUndLMK = new byte[8];
			bCipherKeyUndKEK = new byte[8];
		} else {
			throw new HiException("220026", "iKeyLen \u05bb\ufffd\ufffd\ufffd\ufffd\u03aa02\ufffd\ufffd03");
		}

		try {

			ret = poshsm.HSMGenerateWorkingKey(iKeyLen, iKeyType, iKEKLen,
					bKEKUndLMK, bCipherKeyUndLMK, bCipherKeyUndKEK);

			if( ret == 0) {
				String val = HiConvHelper.bcd2AscStr(bCipherKeyUndLMK);
				etfRoot.setGrandChildNode("WK_HEX1", val);
				String val_hex = HiConvHelper.bcd2AscStr(bCipherKeyUndKEK);
				etfRoot.setGrandChildNode("WK_HEX2", val_hex);
			}

		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	/**
	 * Computes a MAC over bData with the key from the Mak argument and writes the 8-byte result as
	 * Mac_HEX1 on status 0. Unlike HsmMACGen, the data is not padded by fillMacData.
	 */
	public int HSMGenerateMac(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

		int ret = 0;

		int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
				"iKeyLen"));
		int iAlg = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iAlg"));
		byte[] bCipherMAKUndLMK = HiConvHelper.ascStr2Bcd(HiArgUtils
				.getStringNotNull(argsMap, "Mak"));

		byte[] bData = HiConvHelper.ascStr2Bcd(HiArgUtils
				.getStringNotNull(argsMap, "bData"));

		// The length comes from the converted bytes, not from the argument text.
		int iDataLen = bData.length;

		byte[] bMac = new byte[8];

		try {
			ret = poshsm.HSMGenerateMac(iKeyLen, iAlg, bCipherMAKUndLMK,
					iDataLen, bData, bMac);

			if( ret == 0 ) {
				String val = HiConvHelper.bcd2AscStr(bMac);
				etfRoot.setGrandChildNode("Mac_HEX1", val);
			}

		} catch (Exception e) {
			throw new HiException(e);
		}

		return ret;
	}

	/**
	 * Copies iKeyLen, iAlg and Mak as strings into head items MAC_KEYLEN, MAC_ALG and MAC_MAK for
	 * a later step; there is no native call and the result is always 0.
	 */
	public int SetPosMacKeyInfo(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		String KeyLen = HiArgUtils.getStringNotNull(argsMap, "iKeyLen");
		String Alg = HiArgUtils.getStringNotNull(argsMap, "iAlg");
		String Mak = HiArgUtils.getStringNotNull(argsMap, "Mak");

		HiMessage msg = ctx.getCurrentMsg();

		msg.setHeadItem("MAC_KEYLEN", KeyLen);
		msg.setHeadItem("MAC_ALG", Alg);
		msg.setHeadItem("MAC_MAK", Mak);

		return 0;
	}

	/**
	 * Verifies bMac through poshsm against data from bData or, when bData is absent, from a head
	 * item, and returns the native status unchanged.
	 */
	public int HSMVerifyMac(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		HiMessage msg = ctx.getCurrentMsg();

		int ret = 0;

		int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyLen"));
		int iAlg = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iAlg"));
		byte[] bCipherMAKUndLMK = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(argsMap, "Mak"));

		String strData = argsMap.get("bData");
		byte[] bData;
		if(  strData == null ) {
			String dataPos = argsMap.get("dataPos");
			// dataPos lets a flow verify against any byte[] head item; without it, MAC_DATA is
			// used.
			if( dataPos == null ) dataPos = "MAC_DATA";
			bData = (byte[])msg.getObjectHeadItem(dataPos);
		} else {
			bData = HiConvHelper.ascStr2Bcd(strData);
		}

		Logger log = HiLog.getLogger(msg);
		if( log.isInfoEnabled() ) {
			// The hex conversion of the data runs only when INFO logging is enabled.
			log.info("Input Mac Data["+HiConvHelper.bcd2AscStr(bData)+"]");
		}

		int iDataLen = bData.length;

		// 待校验的mac数据
		byte[] bMac = HiConvHelper.ascStr2Bcd(HiArgUtils
				.getStringNotNull(argsMap, "bMac"));

		try {
			ret = poshsm.HSMVerifyMac(iKeyLen, iAlg, bCipherMAKUndLMK, bMac,
					iDataLen, bData);

		} catch (Exception e) {
			throw new HiException(e);
		}
		return ret;
	}

	// 一级分散数据：14位0后接行别
	static String getDvsData1(HiETF etfRoot) throws HiException {
		// BR_FLG must be a direct child of the ETF root; if it is absent, HiException code 220026
		// is thrown. Example: BR_FLG "12" gives "0000000000000012".
		String br_flg = etfRoot.getChildValue("BR_FLG");
		if( br_flg == null )
			throw new HiException("220026", "\ufffd\ufffdETF\ufffd\u06b5\ufffd[BR_FLG]\ufffd\ufffd\u0221\u02a1\ufffd\ufffd\u02b6\u02a7\ufffd\ufffd");
		return "00000000000000"+br_flg;
	}

	// 二级分散数据：密钥版本号后接EWT_ID的后14位
	static String getDvsData2(String ver, HiETF etfRoot) throws HiException {
		// EWT_ID is required in the same way. Only its last 14 characters are kept: a 20-character
		// EWT_ID loses its first 6, and one shorter than 14 is used whole.
		String ewt_aid = etfRoot.getChildValue("EWT_ID");
		if( ewt_aid == null )
			throw new HiException("220026", "\ufffd\ufffdETF\ufffd\u06b5\ufffd[EWT_ID]\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\u01ee\ufffd\ufffdAID\u02a7\ufffd\ufffd");
		// ver is the original argument text, so a two-character version plus 14 characters gives
		// 16.
		return ver + StringUtils.right(ewt_aid, 14);
	}

	static String getTstDvsData1(String ver, String aid) {
		return StringUtils.right(aid, 16);
	}

	// 按8字节补位：先补0x80，再补0x00
	static byte[] fillMacData(byte[] MacData) {
		// Null is treated as empty input and yields the single block 80 00 00 00 00 00 00 00.
		if( MacData == null ) {
			byte[] bs = new byte[8];
			bs[0] = (byte)0x80;
			return bs;
		}
		// i always ranges from 1 to 8. A length of 13 gives 8 - 5 = 3, appending 80 00 00 for 16
		// bytes; a length of 16 gives 8, appending a whole block.
		int i = 8 - MacData.length%8;
		byte[] bs = new byte[i];
		bs[0] = (byte)0x80;
		// ArrayUtils.addAll builds a new array, so the caller's MacData is not changed.
		return ArrayUtils.addAll(MacData, bs);
	}
}
