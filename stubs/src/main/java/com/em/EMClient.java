// Stand-in for the encryption machine client API com.em (EMClient): each call computes its result
// through stubs.SoftHsm. Keys, key references and PIN blocks come and go as hex text bytes.
package com.em;

import java.util.Arrays;

import stubs.SoftHsm;

public class EMClient {
	private static final EMClient INSTANCE = new EMClient();

	public static EMClient getInstance() {
		return INSTANCE;
	}

	public EMResult getHsmTranslatePinFromZpk1ToZpk2(int zpk1Len, byte[] zpk1, int zpk2Len, byte[] zpk2,
			String pinFormat1, String pinFormat2, byte[] pinBlock, String accNo) {
		return pinBlock(SoftHsm.translate(new String(zpk1, 0, zpk1Len), new String(zpk2, 0, zpk2Len),
				new String(pinBlock), true));
	}

	public EMResult getHsmTranslateCharPinFromZpk1ToZpk2(byte[] pinBlock, int zpk1Len, byte[] zpk1,
			String accNo1, int zpk2Len, byte[] zpk2, String accNo2) {
		return pinBlock(SoftHsm.translate(new String(zpk1, 0, zpk1Len), new String(zpk2, 0, zpk2Len),
				new String(pinBlock), false));
	}

	public EMResult getHsmTranslatePinNumDataByPKToZpk2(String vkIndex, String pinByPk, int zpk2Len,
			byte[] zpk2, String pinFormat, String accNo) {
		return pinBlock(SoftHsm.translate(vkIndex, new String(zpk2, 0, zpk2Len), pinByPk, true));
	}

	public EMResult getHsmTranslatePinCharDataByPKToZpk2(String vkIndex, String pinByPk, int zpk2Len,
			byte[] zpk2, String accNo) {
		return pinBlock(SoftHsm.translate(vkIndex, new String(zpk2, 0, zpk2Len), pinByPk, false));
	}

	public EMResult getHsmMACGen(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int gcKeyFlag,
			byte[] gcData, byte[] macIv, byte[] macData) {
		EMResult r = new EMResult();
		r.mac = Arrays.copyOf(SoftHsm.mac(SoftHsm.name(mkVer, mkIndex, mkDvsData, gcData), macData, macIv), 4);
		return r;
	}

	public EMResult getHsmMACVerify(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int gcKeyFlag,
			byte[] gcData, byte[] macIv, byte[] macData, byte[] mac) {
		EMResult r = new EMResult();
		byte[] expected = SoftHsm.mac(SoftHsm.name(mkVer, mkIndex, mkDvsData, gcData), macData, macIv);
		r.recode = SoftHsm.macMatches(expected, mac) ? 0 : SoftHsm.MISMATCH;
		return r;
	}

	// the data comes as hex text, and dataLen counts the bytes it stands for
	public EMResult getHSMGenerateMAC(int keyLen, int alg, byte[] makUndLmk, int dataLen, byte[] data) {
		EMResult r = new EMResult();
		byte[] bin = 2 * dataLen <= data.length ? SoftHsm.unhex(new String(data, 0, 2 * dataLen)) : null;
		if (bin == null)
			r.recode = SoftHsm.BAD_INPUT;
		else
			r.data = SoftHsm.mac(new String(makUndLmk), bin, null);
		return r;
	}

	// the data comes as bytes, the MAC as the hex text of its first four bytes
	public EMResult getHSMGenerateVerify(int keyLen, int alg, byte[] makUndLmk, byte[] mac, int dataLen,
			byte[] data) {
		EMResult r = new EMResult();
		String expected = SoftHsm.hex(SoftHsm.mac(new String(makUndLmk), Arrays.copyOf(data, dataLen), null));
		r.recode = expected.substring(0, 8).equals(new String(mac)) ? 0 : SoftHsm.MISMATCH;
		return r;
	}

	public EMResult getHSMSha_1(byte[] data) {
		EMResult r = new EMResult();
		r.data = SoftHsm.sha1(data);
		return r;
	}

	public EMResult getHsmImportKey(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int cckVer,
			int cckIndex, int cckDvsNum, byte[] ckDvsData, int gcKeyFlag, byte[] gcData, byte[] keyHeader,
			byte[] macIv, byte[] macHeader) {
		EMResult r = new EMResult();
		byte[][] out = SoftHsm.importKey(SoftHsm.name(mkVer, mkIndex, mkDvsData, gcData),
				SoftHsm.name(cckVer, cckIndex, ckDvsData), keyHeader, macIv, macHeader);
		r.data = out[0];
		r.len = out[0].length;
		r.mac = Arrays.copyOf(out[1], 4);
		return r;
	}

	// Alg_Flag 1 encrypts, any other value decrypts
	public EMResult getHsmDataEncryptDecrypt(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData,
			int gcKeyFlag, byte[] gcData, int algFlag, int algId, byte[] iv, byte[] data) {
		EMResult r = new EMResult();
		r.data = SoftHsm.crypt(SoftHsm.name(mkVer, mkIndex, mkDvsData, gcData), algFlag == 1, data);
		r.recode = r.data == null ? SoftHsm.BAD_INPUT : 0;
		return r;
	}

	public EMResult getHSMGenerateKEK(int kekLen) {
		EMResult r = new EMResult();
		byte[][] kek = SoftHsm.newKey(kekLen, null);
		r.KEK = SoftHsm.hex(kek[0]).getBytes();
		r.lmkKek = SoftHsm.hex(kek[1]).getBytes();
		return r;
	}

	public EMResult getHSMGenerateWK(int keyLen, int keyType, int kekLen, byte[] kekUndLmk) {
		EMResult r = new EMResult();
		byte[][] wk = SoftHsm.newKey(keyLen, new String(kekUndLmk));
		r.lmkWk = SoftHsm.hex(wk[1]).getBytes();
		r.kekWk = SoftHsm.hex(wk[2]).getBytes();
		return r;
	}

	private static EMResult pinBlock(String block) {
		EMResult r = new EMResult();
		r.recode = block == null ? SoftHsm.BAD_INPUT : 0;
		r.pinBlockByZPK2 = block == null ? null : block.getBytes();
		return r;
	}
}
