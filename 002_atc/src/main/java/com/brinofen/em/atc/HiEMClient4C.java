/*
 * Bridges the message-processing framework to a hardware security module client (EMClientAPI) for
 * MAC verification and generation, data encryption or decryption (optionally with a PIN step),
 * working-key generation and PIN verification or generation. Each entry point reads named
 * arguments from an HiATLParam, parses the numeric ones, and calls one method of the shared hsm
 * client. Before each key-diversified call, MkDvsData is rebuilt by querySubAcProc, which looks up
 * a province code in the database and prefixes it. Module output is written into the current
 * message's ETF body under a field name taken from the arguments. Most entry points return 0 on
 * success and -1 on a module failure, while HsmPin throws HiException instead.
 */
package com.brinofen.em.atc;

import com.em2.EMClientAPI;
import com.em2.UnionUtil2;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiEMClient4C {

	/**
	 * One client instance per HiEMClient4C object, used by every instance entry point.
	 */
	private EMClientAPI hsm = new EMClientAPI();

	/**
	 * Verifies the supplied Mac over MACdata through hsm.HsmMACVerify; the Integer.parseInt calls
	 * run before the try block, so a non-numeric argument escapes as NumberFormatException rather
	 * than HiException.
	 */
	public int HsmMACVerify4C(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		// A single zero byte appended to byte arrays only for logging, so each logged value ends
		// with a NUL character; it is never passed to the module.
		byte temp[] = new byte[1];

		int MkVer = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkVer"));

		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"));

		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));

		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));

		int MACPadflag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MACPadflag"));

		int MAClenFlag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MAClenFlag"));

		int MACdataLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MACdataLen"));

		String Mac = HiArgUtils.getStringNotNull(argsMap, "Mac");

		String MacIvData = argsMap.get("MacIvData");
		// MacIvData is optional: null, empty or whitespace falls back to sixteen '0' characters.
		if (StringUtils.isBlank(MacIvData))
			MacIvData = "0000000000000000";
		String MkDvsData = HiArgUtils.getStringNotNull(argsMap, "MkDvsData");
		String GCDATA = HiArgUtils.getStringNotNull(argsMap, "GCDATA");
		String MACdata = HiArgUtils.getStringNotNull(argsMap, "MACdata");
		// The module receives the rebuilt value, not the argument; for province code 31 and
		// argument "AB1234", MkDvsData becomes "1F80000000000000AB1234".
		MkDvsData = querySubAcProc(MkDvsData, ctx); // Query for new
														// mkdvsdata
		int result = -1;
		try {

			long l1 = System.currentTimeMillis();

			log.info("parameters into c api are:" + MkVer + "," + MkIndex + ","
					+ MkDvsNum + "," + new String(addBytes(MkDvsData.getBytes(), temp)) + ","
					+ GCKEY_Flag + "," + new String(addBytes(GCDATA.getBytes(), temp)) + ","
					+ MACPadflag + "," + MacIvData + "," + MACdataLen + ","
					+ new String(addBytes(MACdata.getBytes(), temp)) + "," + MAClenFlag);
			// Strings reach the module as bytes in the platform default charset, and Mac is passed
			// as the value to check.
			result = hsm.HsmMACVerify(MkVer, MkIndex, MkDvsNum, MkDvsData.getBytes(),
					GCKEY_Flag, GCDATA.getBytes(), MACPadflag, MacIvData.getBytes(), MACdataLen,
					MACdata.getBytes(), Mac.getBytes(), MAClenFlag);
			// c api

			log.info("time :[" + (System.currentTimeMillis() - l1) + "]");
			// Only a module return of exactly 0 counts as a match; any other code is logged and
			// mapped to -1.
			if (result == 0)
				return 0;
			else {
				log.info("error msgcd is[" + result + "]");
				return -1;
			}

		} catch (Exception e) {
			// Wraps failures from the module call or logging; failures in the argument parsing
			// above are outside this try.
			throw new HiException(e);
		}
	}

	// Get the MAC value
	public int HsmMACGen4C(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		// Mirrors HsmMACVerify4C but asks the module for the MAC; here the Mac argument is the
		// name of the message field that receives the result, not a MAC value.
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		byte temp[] = new byte[1];

		int MkVer = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkVer"));

		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"));

		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));

		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));

		int MACPadflag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MACPadflag"));

		int MAClenFlag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MAClenFlag"));

		int MACdataLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MACdataLen"));

		String Mac = HiArgUtils.getStringNotNull(argsMap, "Mac");

		String MacIvData = argsMap.get("MacIvData");
		if (StringUtils.isBlank(MacIvData))
			MacIvData = "0000000000000000";
		// The output buffer holds 8 bytes per MAClenFlag unit, e.g. MAClenFlag 2 gives 16 bytes; a
		// negative value throws NegativeArraySizeException before the try block.
		byte OutMac[] = new byte[8 * (MAClenFlag)];
		String MkDvsData = HiArgUtils.getStringNotNull(argsMap, "MkDvsData");
		String GCDATA = HiArgUtils.getStringNotNull(argsMap, "GCDATA");
		MkDvsData = querySubAcProc(MkDvsData, ctx); // Query for new
														// mkdvsdata
		String MACdata = HiArgUtils.getStringNotNull(argsMap, "MACdata");
		int result = -1;
		try {

			long l1 = System.currentTimeMillis();

			log.info("parameters into c api are:" + MkVer + "," + MkIndex + ","
					+ MkDvsNum + "," + new String(addBytes(MkDvsData.getBytes(), temp)) + ","
					+ GCKEY_Flag + "," + new String(addBytes(GCDATA.getBytes(), temp)) + ","
					+ MACPadflag + "," + MacIvData + "," + MACdataLen + ","
					+ new String(addBytes(MACdata.getBytes(), temp)) + "," + MAClenFlag);
			result = hsm.HsmMACGen(MkVer, MkIndex, MkDvsNum, MkDvsData.getBytes(),
					GCKEY_Flag, GCDATA.getBytes(), MACPadflag, MacIvData.getBytes(), MACdataLen,
					MACdata.getBytes(), OutMac, MAClenFlag);
			// c api

			log.info("time :[" + (System.currentTimeMillis() - l1) + "]");
			if (result == 0) {
				log.info("message mac is [" + new String(OutMac) + "]");
				// The whole OutMac buffer is converted to text, including any bytes the module
				// left unset.
				ctx.getCurrentMsg().getETFBody().setGrandChildNode(Mac,
						new String(OutMac));
				return 0;
			}

			else {
				log.info("error msgcd is[" + result + "]");
				return -1;
			}

		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	/**
	 * Encrypts or decrypts INdata through hsm.HsmDataEncryptDecrypt and stores the text result in
	 * the field named by the OutData argument.
	 */
	public int HsmDataEncryptDecrypt4C(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		int MkVer = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkVer"));

		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"));

		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));

		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));

		int Alg_FLAG = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "Alg_FLAG"));

		int Alg_ID = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "Alg_ID"));

		int INdataLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "INdataLen"));

		String IvData = HiArgUtils.getStringNotNull(argsMap, "IvData");

		String MkDvsData = HiArgUtils.getStringNotNull(argsMap, "MkDvsData");
		MkDvsData = querySubAcProc(MkDvsData, ctx); // Query for new
													// mkdvsdata
		String GCDATA = HiArgUtils.getStringNotNull(argsMap, "GCDATA");

		String INdata = HiArgUtils.getStringNotNull(argsMap, "INdata");

		String OutDataFld = argsMap.get("OutData");

		// Fixed 512-byte output buffer; the module's result is read only up to the first NUL.
		byte OutData[] = new byte[512];
		int OutDataLen = 0;
		int result = -1;
		try {

			long l1 = System.currentTimeMillis();

			log.info("|" + MkVer + "|" + MkIndex + "|" + MkDvsNum + "|" + MkDvsData
					+ "|" + GCKEY_Flag + "|" + GCDATA + "|" + Alg_FLAG + "|"
					+ Alg_ID + "|" + IvData + "|" + INdataLen);
			result = hsm.HsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum,
					MkDvsData.getBytes(), GCKEY_Flag, GCDATA.getBytes(), Alg_FLAG, Alg_ID,
					IvData.getBytes(), INdataLen, INdata.getBytes(), OutDataLen, OutData);
			// c api

			log.info("time :[" + (System.currentTimeMillis() - l1) + "]");
			log.info("OutDataLen is [" + OutDataLen);
			// Cuts the zero-filled tail of the buffer; if no NUL is present, all 512 characters
			// are kept.
			String Outdat = StringUtils.substringBefore(new String(OutData), "\0");
			log.info("Outdat length is [" + Outdat.length() + "] and result is [" + result + "]");
			if (result == 0) {
				// When Alg_FLAG is 7, removeMacData strips a trailing padding block before the
				// value is stored.
				if (Alg_FLAG == 7) {
					Outdat = removeMacData(Outdat);
					log.info("Format dat length is [" + Outdat.length() + "]");
				}
				ctx.getCurrentMsg().getETFBody().setGrandChildNode(OutDataFld, Outdat);
				return 0;
			}

			else {
				log.info("error msgcd is[" + result + "]");
				return -1;
			}

		} catch (Exception e) {
			throw new HiException(e);
		}

	}

	/**
	 * Same flow as HsmDataEncryptDecrypt4C, but the module call also takes PIN parameters and
	 * returns an output length instead of a status code.
	 */
	public int HsmDataEncryptDecryptAndTranPin4C(HiATLParam argsMap,
			HiMessageContext ctx) throws HiException {

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		int MkVer = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkVer"));

		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"));

		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));

		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));

		int Alg_FLAG = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "Alg_FLAG"));

		int Alg_ID = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "Alg_ID"));

		int INdataLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "INdataLen"));

		int PINnum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "PINnum"));

		int PINdeviant = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "PINdeviant"));

		String MkDvsData = HiArgUtils.getStringNotNull(argsMap, "MkDvsData");
		MkDvsData = querySubAcProc(MkDvsData, ctx); // Query for new
													// mkdvsdata
		int Pvk = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "PVK"));

		String GCDATA = HiArgUtils.getStringNotNull(argsMap, "GCDATA");

		String INdata = HiArgUtils.getStringNotNull(argsMap, "INdata");

		String AccNo = HiArgUtils.getStringNotNull(argsMap, "AccNo");

		String OutDataFld = HiArgUtils.getStringNotNull(argsMap, "OutData");

		byte OutData[] = new byte[256];
		int len = 0;
		try {

			long l1 = System.currentTimeMillis();

			log.info("|" + MkVer + "|" + MkIndex + "|" + MkDvsNum + "|" + MkDvsData
					+ "|" + GCKEY_Flag + "|" + GCDATA + "|" + Alg_FLAG + "|"
					+ Alg_ID + "|" + PINnum + "|" + PINdeviant + "|" + Pvk + "|"
					+ AccNo + "|" + AccNo.length() + "|" + INdataLen);
			len = hsm.HsmDataEncryptDecryptAndTranPin(MkVer, MkIndex, MkDvsNum,
					MkDvsData.getBytes(), GCKEY_Flag, GCDATA.getBytes(), Alg_FLAG,
					Alg_ID, PINnum, PINdeviant, Pvk, AccNo, AccNo.length(), INdataLen,
					INdata.getBytes(), OutData);
			// c api

			log.info("time :[" + (System.currentTimeMillis() - l1) + "]");
			// len is used as the byte count; Math.max turns a negative error code into an empty
			// string, so the String constructor does not throw, e.g. len -3 gives "" and the
			// method logs -3 and returns -1.
			String Outdat = new String(OutData, 0, Math.max(len, 0));
			log.info("Outdat length before format :[" + Outdat.length() + "]");
			// Success is any positive length; zero is treated as a failure as well.
			if (len > 0) {
				if (Alg_FLAG == 7) {
					Outdat = removeMacData(Outdat);
					log.info("Format dat length is [" + Outdat.length() + "]");
				}
				ctx.getCurrentMsg().getETFBody()
						.setGrandChildNode(OutDataFld, Outdat);
				return 0;

			}

			else {
				log.info("error msgcd is[" + len + "]");
				return -1;
			}

		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	/**
	 * Generates a working key through the module; KEKUNDLMK is a key value, while CIPHERKEYUNDLMK,
	 * CIPHERKEYUNDKEK and CHECKVALUE are names of the output fields.
	 */
	public int HSMGenerateWorkingKey4C(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		// These three use argsMap.get directly, so an absent value reaches Integer.parseInt as
		// null and throws NumberFormatException.
		int iKeyLen = Integer.parseInt(argsMap.get("KEYLEN"));

		int iKeyType = Integer.parseInt(argsMap.get("KEYTYPE"));

		int iKEKLen = Integer.parseInt(argsMap.get("KEKLEN"));

		String sKEKUndLMK = HiArgUtils.getStringNotNull(argsMap, "KEKUNDLMK");

		String sCipherKeyUndLMK = HiArgUtils.getStringNotNull(argsMap, "CIPHERKEYUNDLMK");

		String sCipherKeyUndKEK = HiArgUtils.getStringNotNull(argsMap, "CIPHERKEYUNDKEK");

		String sCheckValue = HiArgUtils.getStringNotNull(argsMap, "CHECKVALUE");

		byte bCipherKeyUndLMK[] = new byte[64];

		byte bCipherKeyUndKEK[] = new byte[64];

		byte bCheckValue[] = new byte[32];
		// The KEK text is converted by UnionUtil2.aschex_to_bcdhex over its full length before
		// being passed to the module.
		byte bKEKUndLMK[] = UnionUtil2.aschex_to_bcdhex(sKEKUndLMK.getBytes(),
				sKEKUndLMK.length());

		int result = -1;
		try {

			long l1 = System.currentTimeMillis();

			log.info("|" + iKeyLen + "|" + iKeyType + "|" + iKEKLen + "|"
					+ new String(bKEKUndLMK));
			result = hsm.HSMGenerateWorkingKey(iKeyLen, iKeyType, iKEKLen, bKEKUndLMK,
					bCipherKeyUndLMK, bCipherKeyUndKEK, bCheckValue);
			// c api

			log.info("time :[" + (System.currentTimeMillis() - l1) + "]");
			if (result == 0) {
				// Output lengths come from KEYLEN: 8 per unit for both key buffers and 4 per unit
				// for the check value, e.g. KEYLEN 2 gives 16 and 8.
				bCipherKeyUndLMK = UnionUtil2.bcdhex_to_aschex(
						bCipherKeyUndLMK, iKeyLen * 8);
				bCipherKeyUndKEK = UnionUtil2.bcdhex_to_aschex(
						bCipherKeyUndKEK, iKeyLen * 8);
				bCheckValue = UnionUtil2.bcdhex_to_aschex(bCheckValue,
						iKeyLen * 4);
				// All three results are stored only after the module returns 0.
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(sCipherKeyUndLMK,
								new String(bCipherKeyUndLMK, 0,
										bCipherKeyUndLMK.length));
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(sCipherKeyUndKEK,
								new String(bCipherKeyUndKEK, 0,
										bCipherKeyUndKEK.length));
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(sCheckValue,
								new String(bCheckValue, 0, bCheckValue.length));
				return 0;
			}

			else {
				log.info("error msgcd is[" + result + "]");
				return -1;
			}

		} catch (Exception e) {
			throw new HiException(e);
		}

	}

	/**
	 * Verifies or generates a PIN depending on pinType, after resolving the zpk argument to a key
	 * index; unknown types and module failures throw HiException, while the STK P0 mismatch and an
	 * unknown channel return -1.
	 */
	public int HsmPin(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		int minPINLength = 0;
		int pinLength = 0;
		// DSTFLD and ECP_DSTFLD are names of output fields and are only needed by the branches
		// that write results.
		String dstfld = argsMap.get("DSTFLD");
		String ecp_dstfld = argsMap.get("ECP_DSTFLD");
		String pinType = HiArgUtils.getStringNotNull(argsMap, "pinType");

		String pinBlockByZPK = argsMap.get("pinBlockByZPK");

		String pinOffset = argsMap.get("pinOffset");

		String sMinPINLength = argsMap.get("minPINLength");

		// Both lengths default to 6 when absent or blank.
		if (StringUtils.isBlank(sMinPINLength))
			minPINLength = 6;
		else
			minPINLength = Integer.parseInt(sMinPINLength);

		String sPinLength = argsMap.get("pinLength");

		if (StringUtils.isBlank(sPinLength))
			pinLength = 6;
		else
			pinLength = Integer.parseInt(sPinLength);

		String zpk = argsMap.get("zpk");
		// zpk is required, since equals on a missing value throws NullPointerException outside the
		// try block. For "STK", P0 is a plain string comparison of pinBlockByZPK with pinOffset,
		// and P1 copies the block to dstfld; other types continue with zpk still "STK".
		if (zpk.equals("STK")) {
			if (pinType.equals("P0")) {
				if (pinBlockByZPK.equals(pinOffset)) {
					return 0;
				}
				log.info("password is not correct");
				return -1;

			} else if (pinType.equals("P1")) {
				ctx.getCurrentMsg().getETFBody()
						.setGrandChildNode(dstfld, pinBlockByZPK);
				return 0;
			}
			log.info("continue");
		}

		// For L2, P2 and T2 the zpk argument is ignored and index "262" is always used.
		if ((pinType.equals("L2")) || (pinType.equals("P2"))
				|| (pinType.equals("T2"))) {
			zpk = "262";
			log.info("zpk :" + zpk);
		} else {
			// C0 keeps the zpk argument as given; every other type must name a channel from the
			// table below.
			if (!pinType.equals("C0")) {
				// map the channel name to its ZPK index
				String zpkCmp[] = { "260", "259", "261", "258", "258", "262",
						"273", "261", "260", "260", "273", "273" };
				String strCmp[] = { "CMPAY", "IPOS", "CALL", "UI", "TLR",
						"SMS", "CAS", "ATM", "PK200", "WWW", "WAP", "WIPOS" };
				// The arrays are parallel by position, e.g. "ATM" at position 7 maps to "261". A
				// name not matched by the last entry ends the method with -1, which includes "STK"
				// reaching here.
				for (int i = 0; i < strCmp.length; i++) {
					if (zpk.equals(strCmp[i])) {
						zpk = zpkCmp[i];
						log.info("zpk:[" + zpk + "]  and strcmp[" + i + "]:["
								+ strCmp[i] + "]");
						break;
					}
					if (i == strCmp.length - 1) {
						log.info("channel:[" + zpk + "]is not exist");
						return -1;
					}
				}
			} else
				log.info("zpk :" + zpk);
		}
		// After table mapping the length is 3 for every entry; for C0 it follows the raw argument,
		// though that branch passes fixed lengths instead.
		int zpkLength = zpk.length();

		// The pvk default is "264", and the pinFormat default below is "01".
		String pvk = argsMap.get("pvk");
		if (StringUtils.isBlank(pvk))
			pvk = "264";

		int pvkLength = pvk.length();

		String pinFormat = argsMap.get("pinFormat");
		if (StringUtils.isBlank(pinFormat))
			pinFormat = "01";

		String accNo = HiArgUtils.getStringNotNull(argsMap, "accNo");

		// T-type PINs use the hex-encoded account number, so lenOfAccNo is twice the original
		// length for single-byte characters.
		if ((pinType.equals("T0")) || (pinType.equals("T1"))
				|| (pinType.equals("T2")))
			accNo = accNoConvert(accNo);

		int lenOfAccNo = accNo.length();
		try {
			long l1 = System.currentTimeMillis();
			int result = -1;

			byte pinByPVK[] = new byte[256];

			byte pinBlock[] = new byte[256];

			// Each branch calls a different module method; results stored in fields are taken up
			// to the first NUL in the 256-byte buffers.
			if ((pinType.equals("L0")) || (pinType.equals("T0"))) {
				result = hsm.HsmVerifyCharPin(pinBlockByZPK, pinOffset, zpkLength, zpk,
						pvkLength, pvk, accNo, lenOfAccNo);

			} else if (pinType.equals("C0")) {
				// C0 passes fixed lengths 2, 2 and 1 instead of the computed zpk, pvk and format
				// lengths.
				result = hsm.HsmVerifyPOSPin(pinBlockByZPK, minPINLength, pinOffset, 2,
						zpk, 2, pvk, 1, accNo, lenOfAccNo);
			} else if ((pinType.equals("L1")) || (pinType.equals("T1"))) {
				result = hsm.HsmGenCharPinOffset(pinBlockByZPK, zpkLength, zpk,
						pvkLength, pvk, accNo, lenOfAccNo, pinByPVK);

				// indexOf(0) finds the first NUL character, and only the bytes before it are
				// stored in dstfld.
				String strPinByPVK = new String(pinByPVK);
				log.info("login password has been modified");
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(dstfld,
								new String(pinByPVK, 0, strPinByPVK.indexOf(0)));
			} else if ((pinType.equals("L2")) || (pinType.equals("T2"))) {
				log.info("parameters are:" + minPINLength + "," + pinLength + ","
						+ accNo + "," + lenOfAccNo + "," + pvk + "," + zpk + ","
						+ pinFormat);
				result = hsm.HsmGenCharPinbolckAndPinOffset(pinLength, accNo, lenOfAccNo,
						pvk, zpk, pinByPVK, pinBlock);

				String strPinByPVK = new String(pinByPVK);
				String strpinBlock = new String(pinBlock);
				log.info("login password has been generated");
				log.info("login password for ecap has been generated");
				// L2 and T2 write two outputs: the PVK result to dstfld and the pin block to
				// ecp_dstfld.
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(dstfld,
								new String(pinByPVK, 0, strPinByPVK.indexOf(0)));
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(ecp_dstfld,
								new String(pinBlock, 0, strpinBlock.indexOf(0)));
			} else if (pinType.equals("P0")) {
				log.info("parameters are:" + minPINLength
						+ "," + zpkLength + "," + zpk + ","
						+ pvkLength + "," + pvk + "," + pinFormat + "," + accNo
						+ "," + lenOfAccNo);
				result = hsm.HsmVerifyIBMPin(pinBlockByZPK, minPINLength, pinOffset,
						zpkLength, zpk, pvkLength, pvk, pinFormat, accNo, lenOfAccNo);

				log.info("result is [" + result + "]");
			} else if (pinType.equals("P1")) {
				log.info("parameters are:" + minPINLength + "," + zpk + ","
						+ pinFormat + "," + pvk + ","
						+ accNo + "," + lenOfAccNo);
				result = hsm.HsmGenPinoffsetByZPK(minPINLength, zpk, pinFormat,
						pinBlockByZPK, pvk, accNo, lenOfAccNo, pinByPVK);
				String strPinByPVK = new String(pinByPVK);
				log.info("payment password has been modified");
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(dstfld,
								new String(pinByPVK, 0, strPinByPVK.indexOf(0)));
			} else if (pinType.equals("P2")) {
				result = hsm.HsmGenPinbolckAndPinOffset(minPINLength, pinLength, accNo,
						lenOfAccNo, pvk, zpk, pinFormat, pinByPVK, pinBlock);

				String strPinByPVK = new String(pinByPVK);
				String strpinBlock = new String(pinBlock);
				log.info("payment password has been generated");
				log.info("payment password for ecap has been generated");
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(dstfld,
								new String(pinByPVK, 0, strPinByPVK.indexOf(0)));
				ctx.getCurrentMsg()
						.getETFBody()
						.setGrandChildNode(ecp_dstfld,
								new String(pinBlock, 0, strpinBlock.indexOf(0)));
			} else {
				log.info("pinType:[" + pinType + "] is not exist");
				// Thrown inside the try block, so the catch below wraps it in a second
				// HiException.
				throw new HiException("213336", "MSG_CD");
			}

			log.info("time :[" + (System.currentTimeMillis() - l1) + "]");
			// Any nonzero module result is logged and raised as HiException, again rewrapped by
			// the catch.
			if (result == 0)
				return 0;
			else {
				log.info("error msgcd is[" + result + "]");
				throw new HiException("213336", "MSG_CD");
			}
		} catch (Exception e) {
			throw new HiException(e);
		}

	}

	/**
	 * Hex-encodes the upper-cased account number; the letters J-O and Z
	 * are replaced by fixed two-digit codes.
	 **/
	public static String accNoConvert(String accNo) {
		// Example: "12j" is upper-cased to "12J", with bytes 0x31, 0x32 and 0x4A, giving "31",
		// "32" and "10", so the result is "313210".
		String accNoConvert = "";
		byte bAccNo[] = accNo.toUpperCase().getBytes();
		for (int i = 0; i < accNo.length(); i++) {
			// Masking with 255 treats the byte as unsigned, and toHexString gives lowercase
			// digits, which the comparisons below rely on; single digits are padded to two.
			String hex = Integer.toHexString(bAccNo[i] & 255);
			if (hex.length() == 1)
				hex = '0' + hex;
			if (hex.equals("4a"))
				hex = "10";
			else if (hex.equals("4b"))
				hex = "11";
			else if (hex.equals("4c"))
				hex = "12";
			else if (hex.equals("4d"))
				hex = "13";
			else if (hex.equals("4e"))
				hex = "14";
			else if (hex.equals("4f"))
				hex = "15";
			else if (hex.equals("5a"))
				hex = "26";
			accNoConvert = accNoConvert + hex;
		}
		return accNoConvert;
	}

	/**
	 * Looks up the province code of the sub account and prefixes it to
	 * MkDvsData
	 **/

	public static String querySubAcProc(String MkDvsData, HiMessageContext ctx)
			throws HiException {
		// Requires MkDvsData of at least two characters: a blank value throws HiException, and a
		// single character makes substring(2) throw.
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String sProvcd = "";
		String sSubAc = "";
		int provcd = 0;
		if (StringUtils.isBlank(MkDvsData)) {
			throw new HiException("213336", "MSG_CD");
		}
		{
			// The first two characters are replaced by six zeros to form the SUB_AC key, e.g.
			// "AB1234" becomes "0000001234".
			sSubAc = "000000" + MkDvsData.substring(2);
			String sqlSubAcProc = "SELECT DISTINCT PROV_CD FROM LPSTSEQ WHERE SUB_AC =?";
			if (log.isInfoEnabled())
				log.info("Execute SQL:[" + sqlSubAcProc + "][" + sSubAc + "]");
			// Uses a bound parameter; only the first returned row is used even though DISTINCT may
			// yield several.
			List<?> subAcProcInfoList = dbUtil.execQueryBind(sqlSubAcProc,
					new String[] { sSubAc });
			log.info("subAcProcInfoList :" + subAcProcInfoList);
			if (null == subAcProcInfoList || subAcProcInfoList.size() == 0) {
				log.info("ERROR:THE PROV_CD IS NOT EXIST ! ! !");
				throw new HiException("213336", "MSG_CD");
			} else {
				Map<?, ?> subAcProcInfoMap = (Map<?, ?>) subAcProcInfoList
						.get(0);
				// PROV_CD must be a decimal integer, otherwise Integer.parseInt throws.
				sProvcd = subAcProcInfoMap.get("PROV_CD").toString();
				log.info("prov_cd is [" + sProvcd + "]");
				provcd = Integer.parseInt(sProvcd);
			}
		}
		if (Integer.toHexString(provcd).length() == 0)
			throw new HiException("213336", "MSG_CD");
		else {
			// The province code is written as at least two hex digits, e.g. 9 gives "09" and 31
			// gives "1f", then upper-cased; codes of 256 or more give three or more digits.
			if (Integer.toHexString(provcd).length() == 1)
				sProvcd = "0" + Integer.toHexString(provcd);
			else
				sProvcd = Integer.toHexString(provcd);
			// The original MkDvsData is appended, not the zero-padded SUB_AC key, e.g. "1F" +
			// "80000000000000" + "AB1234".
			String outGcdata = sProvcd.toUpperCase() + "80000000000000" + MkDvsData;
			log.info("OUT_GCDATA is [" + outGcdata + "]");
			return outGcdata;
		}
	}

	/**
	 * Returns a new array holding src1 followed by src2; both must be non-null.
	 */
	public static byte[] addBytes(byte[] src1, byte[] src2) {
		byte[] dest = new byte[src1.length + src2.length];
		System.arraycopy(src1, 0, dest, 0, src1.length);
		System.arraycopy(src2, 0, dest, src1.length, src2.length);
		return dest;
	}

	// strips a trailing "80" padding block preceded by zeros
	public static String removeMacData(String src1) {

		String src2 = "80";
		String stanstr = "000000008000000000000000";
		// If no "80" is found, pos is -1, the first check fails and the input is returned
		// unchanged.
		int pos = src1.lastIndexOf(src2);
		int lenofstr = src1.length() - pos;
		// The last "80" must sit at an even offset of at least 8, with fewer than 16 characters
		// from it to the end. The 8 characters before it and the rest must match "00000000", then
		// "80", then zeros. Example: "ABCD00000000800000" has pos 12 and lenofstr 6, and returns
		// "ABCD00000000", keeping the eight zeros.
		if ((pos >= 8) && (pos % 2 == 0) && (lenofstr < 16)) {
			if (src1.substring(pos - 8, src1.length()).equals(
					stanstr.substring(0, lenofstr + 8))) {
				return src1.substring(0, pos);
			} else
				return src1;
		} else
			return src1;
	}

}
