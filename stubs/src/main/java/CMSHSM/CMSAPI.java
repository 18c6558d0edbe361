// Stand-in for the CMS encryption machine's client API: computed through stubs.SoftHsm. Keys are
// named as in com.em; results go as bytes into the caller's buffers.
package CMSHSM;

import java.util.Arrays;

import stubs.SoftHsm;

public class CMSAPI {
	public int HSMSha_1(int len, byte[] data, byte[] hash) {
		return SoftHsm.fill(SoftHsm.sha1(Arrays.copyOf(data, len)), hash);
	}

	public int HsmImportKey(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int cckVer, int cckIndex,
			int cckDvsNum, byte[] ckDvsData, int gcKeyFlag, byte[] gcData, int keyHeaderLen, byte[] keyHeader,
			byte[] macIv, int macHeaderLen, byte[] macHeader, int[] cipherLen, byte[] cipher, byte[] mac) {
		byte[][] out = SoftHsm.importKey(SoftHsm.name(mkVer, mkIndex, mkDvsData, gcData),
				SoftHsm.name(cckVer, cckIndex, ckDvsData), keyHeader, macIv, macHeader);
		cipherLen[0] = out[0].length;
		SoftHsm.fill(out[0], cipher);
		return SoftHsm.fill(out[1], mac);
	}

	public int HsmMACGen(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int gcKeyFlag, byte[] gcData,
			byte[] macIv, int len, byte[] macData, byte[] mac) {
		return SoftHsm.fill(SoftHsm.mac(SoftHsm.name(mkVer, mkIndex, mkDvsData, gcData), Arrays.copyOf(macData, len),
				macIv), mac);
	}

	public int HsmMACVerify(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int gcKeyFlag, byte[] gcData,
			byte[] macIv, int len, byte[] macData, byte[] mac) {
		byte[] expected = SoftHsm.mac(SoftHsm.name(mkVer, mkIndex, mkDvsData, gcData), Arrays.copyOf(macData, len),
				macIv);
		return SoftHsm.macMatches(expected, mac) ? 0 : SoftHsm.MISMATCH;
	}

	// Alg_Flag 1 encrypts, any other value decrypts
	public int HsmDataEncryptDecrypt(int mkVer, int mkIndex, int mkDvsNum, byte[] mkDvsData, int gcKeyFlag,
			byte[] gcData, int algFlag, int algId, byte[] iv, int len, byte[] in, int[] outLen, byte[] out) {
		byte[] result = SoftHsm.crypt(SoftHsm.name(mkVer, mkIndex, mkDvsData, gcData), algFlag == 1,
				Arrays.copyOf(in, len));
		if (result == null || result.length > out.length)
			return SoftHsm.BAD_INPUT;
		outLen[0] = result.length;
		return SoftHsm.fill(result, out);
	}
}
