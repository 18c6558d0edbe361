// Stand-in for the encryption machine client API com.em2 (a C API's binding): computed through
// stubs.SoftHsm. Key references, IVs, data and MACs come as hex text bytes; text results go into the
// caller's buffers, NUL-terminated where the caller looks for the end.
package com.em2;

import java.util.Arrays;

import stubs.SoftHsm;

public class EMClientAPI {

	public int HsmMACGen(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int gcKeyFlag, byte[] gcData,
			int macPadFlag, byte[] macIv, int dataLen, byte[] macData, byte[] outMac, int macLenFlag) {
		String mac = mac(mkVer, mkIndex, mkDvsData, gcData, macIv, dataLen, macData, macLenFlag);
		if (mac == null || mac.length() > outMac.length)
			return SoftHsm.BAD_INPUT;
		return SoftHsm.fill(mac.getBytes(), outMac);
	}

	public int HsmMACVerify(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int gcKeyFlag,
			byte[] gcData, int macPadFlag, byte[] macIv, int dataLen, byte[] macData, byte[] mac, int macLenFlag) {
		String expected = mac(mkVer, mkIndex, mkDvsData, gcData, macIv, dataLen, macData, macLenFlag);
		if (expected == null)
			return SoftHsm.BAD_INPUT;
		return expected.equals(new String(mac)) ? 0 : SoftHsm.MISMATCH;
	}

	// Alg_FLAG 1 encrypts, any other value decrypts; the result is hex text
	public int HsmDataEncryptDecrypt(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int gcKeyFlag,
			byte[] gcData, int algFlag, int algId, byte[] iv, int inLen, byte[] in, int outLen, byte[] out) {
		byte[] data = hexData(in, inLen);
		byte[] result = data == null ? null : SoftHsm.crypt(mk(mkVer, mkIndex, mkDvsData, gcData), algFlag == 1, data);
		return result == null ? SoftHsm.BAD_INPUT : SoftHsm.putText(SoftHsm.hex(result), out);
	}

	// Decrypts the data and puts the offset under the PVK in place of the PIN it holds (PINnum bytes
	// from PINdeviant); returns the length of the hex text written, or a negative code.
	public int HsmDataEncryptDecryptAndTranPin(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData,
			int gcKeyFlag, byte[] gcData, int algFlag, int algId, int pinNum, int pinDeviant, int pvk,
			String accNo, int accNoLen, int inLen, byte[] in, byte[] out) {
		byte[] data = hexData(in, inLen);
		byte[] plain = data == null ? null : SoftHsm.crypt(mk(mkVer, mkIndex, mkDvsData, gcData), false, data);
		if (plain == null || pinNum < 1 || pinDeviant < 0 || pinDeviant + pinNum > plain.length)
			return -SoftHsm.BAD_INPUT;
		String text = SoftHsm.hex(Arrays.copyOf(plain, pinDeviant))
				+ SoftHsm.pinOffset(String.valueOf(pvk), accNo, new String(plain, pinDeviant, pinNum))
				+ SoftHsm.hex(Arrays.copyOfRange(plain, pinDeviant + pinNum, plain.length));
		if (text.length() > out.length)
			return -SoftHsm.BAD_INPUT;
		SoftHsm.fill(text.getBytes(), out);
		return text.length();
	}

	// the KEK comes as bytes; the check value is the zero block under the new key
	public int HSMGenerateWorkingKey(int keyLen, int keyType, int kekLen, byte[] kekUndLmk, byte[] keyUndLmk,
			byte[] keyUndKek, byte[] checkValue) {
		byte[][] wk = SoftHsm.newKey(keyLen, SoftHsm.hex(kekUndLmk));
		SoftHsm.fill(wk[1], keyUndLmk);
		SoftHsm.fill(wk[2], keyUndKek);
		return SoftHsm.fill(SoftHsm.des(SoftHsm.hex(wk[1]), new byte[16], true), checkValue);
	}

	public int HsmVerifyCharPin(String pinBlock, String pinOffset, int zpkLen, String zpk, int pvkLen, String pvk,
			String accNo, int accNoLen) {
		return SoftHsm.verifyPin(zpk, pinBlock, pvk, accNo, pinOffset, 0, false);
	}

	public int HsmVerifyPOSPin(String pinBlock, int minPinLen, String pinOffset, int zpkLen, String zpk,
			int pvkLen, String pvk, int flag, String accNo, int accNoLen) {
		return SoftHsm.verifyPin(zpk, pinBlock, pvk, accNo, pinOffset, minPinLen, true);
	}

	public int HsmVerifyIBMPin(String pinBlock, int minPinLen, String pinOffset, int zpkLen, String zpk,
			int pvkLen, String pvk, String pinFormat, String accNo, int accNoLen) {
		return SoftHsm.verifyPin(zpk, pinBlock, pvk, accNo, pinOffset, minPinLen, true);
	}

	public int HsmGenCharPinOffset(String pinBlock, int zpkLen, String zpk, int pvkLen, String pvk, String accNo,
			int accNoLen, byte[] pinByPvk) {
		return offset(SoftHsm.readPin(zpk, pinBlock, 0, false), pvk, accNo, pinByPvk);
	}

	public int HsmGenPinoffsetByZPK(int minPinLen, String zpk, String pinFormat, String pinBlock, String pvk,
			String accNo, int accNoLen, byte[] pinByPvk) {
		return offset(SoftHsm.readPin(zpk, pinBlock, minPinLen, true), pvk, accNo, pinByPvk);
	}

	public int HsmGenCharPinbolckAndPinOffset(int pinLen, String accNo, int accNoLen, String pvk, String zpk,
			byte[] pinByPvk, byte[] pinBlock) {
		return generate(SoftHsm.newPin(pinLen, false), accNo, pvk, zpk, pinByPvk, pinBlock);
	}

	public int HsmGenPinbolckAndPinOffset(int minPinLen, int pinLen, String accNo, int accNoLen, String pvk,
			String zpk, String pinFormat, byte[] pinByPvk, byte[] pinBlock) {
		return generate(SoftHsm.newPin(Math.max(minPinLen, pinLen), true), accNo, pvk, zpk, pinByPvk, pinBlock);
	}

	private static String mk(int mkVer, int mkIndex, byte[] mkDvsData, byte[] gcData) {
		return SoftHsm.name(mkVer, mkIndex, new String(mkDvsData), new String(gcData));
	}

	private static byte[] hexData(byte[] in, int len) {
		return len > in.length ? null : SoftHsm.unhex(new String(in, 0, len));
	}

	// the hex text of the MAC's first 4 * macLenFlag bytes
	private static String mac(int mkVer, int mkIndex, byte[] mkDvsData, byte[] gcData, byte[] macIv, int dataLen,
			byte[] macData, int macLenFlag) {
		byte[] iv = SoftHsm.unhex(new String(macIv));
		if (iv == null || dataLen > macData.length || macLenFlag < 1 || macLenFlag > 2)
			return null;
		byte[] mac = SoftHsm.mac(mk(mkVer, mkIndex, mkDvsData, gcData), Arrays.copyOf(macData, dataLen), iv);
		return SoftHsm.hex(mac).substring(0, 8 * macLenFlag);
	}

	private static int offset(String pin, String pvk, String accNo, byte[] pinByPvk) {
		return pin == null ? SoftHsm.BAD_INPUT : SoftHsm.putText(SoftHsm.pinOffset(pvk, accNo, pin), pinByPvk);
	}

	private static int generate(String pin, String accNo, String pvk, String zpk, byte[] pinByPvk, byte[] pinBlock) {
		int ret = SoftHsm.putText(SoftHsm.pinOffset(pvk, accNo, pin), pinByPvk);
		return ret != 0 ? ret : SoftHsm.putText(SoftHsm.encText(zpk, pin), pinBlock);
	}
}
