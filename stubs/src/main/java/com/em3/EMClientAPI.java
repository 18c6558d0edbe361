// Stand-in for the encryption machine client API com.em3: computed through stubs.SoftHsm. A PIN
// under the private key's index comes back under the ZPK, NUL-terminated into the caller's buffer.
package com.em3;

import stubs.SoftHsm;

public class EMClientAPI {
	public int HsmTranNumPinByDesKeyByPKToZpk(String vkIndex, String flag, String zpk, String accNo,
			int pinLen, String pinByDesKeyByPk, byte[] pinBlockByZpk) {
		return SoftHsm.putText(SoftHsm.translate(vkIndex, zpk, pinByDesKeyByPk, true), pinBlockByZpk);
	}

	public int HsmTranCharPinByPKToZpk(String vkIndex, String flag, int zpkLen, String zpk, String accNo,
			int pinLen, String pinByPk, byte[] pinBlockByZpk) {
		return SoftHsm.putText(SoftHsm.translate(vkIndex, zpk, pinByPk, false), pinBlockByZpk);
	}
}
