// Stand-in for the POS encryption machine's client API: computed through stubs.SoftHsm. Keys under
// the LMK come as bytes and are named by their hex; results go as bytes into the caller's buffers.
package POSHSM;

import java.util.Arrays;

import stubs.SoftHsm;

public class POSAPI {
	public int HSMGenerateKEK(int kekLen, byte[] kekUndLmk, byte[] plainKek) {
		byte[][] kek = SoftHsm.newKey(kekLen, null);
		SoftHsm.fill(kek[1], kekUndLmk);
		return SoftHsm.fill(kek[0], plainKek);
	}

	public int HSMGenerateWorkingKey(int keyLen, int keyType, int kekLen, byte[] kekUndLmk, byte[] keyUndLmk,
			byte[] keyUndKek) {
		byte[][] wk = SoftHsm.newKey(keyLen, SoftHsm.hex(kekUndLmk));
		SoftHsm.fill(wk[1], keyUndLmk);
		return SoftHsm.fill(wk[2], keyUndKek);
	}

	public int HSMGenerateMac(int keyLen, int alg, byte[] makUndLmk, int len, byte[] data, byte[] mac) {
		return SoftHsm.fill(SoftHsm.mac(SoftHsm.hex(makUndLmk), Arrays.copyOf(data, len), null), mac);
	}

	public int HSMVerifyMac(int keyLen, int alg, byte[] makUndLmk, byte[] mac, int len, byte[] data) {
		byte[] expected = SoftHsm.mac(SoftHsm.hex(makUndLmk), Arrays.copyOf(data, len), null);
		return SoftHsm.macMatches(expected, mac) ? 0 : SoftHsm.MISMATCH;
	}
}
