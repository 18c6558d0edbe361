// Stand-in for the encryption machine client API com.em1: computed through stubs.SoftHsm.
package com.em1;

import stubs.SoftHsm;

public class EMClientAPI {
	// the text under the key of that index, NUL-terminated into out
	public int HsmBHBEncodeDataPinChar(String keyIndex, String inData, byte[] out) {
		return SoftHsm.putText(inData == null ? null : SoftHsm.decText(keyIndex, inData), out);
	}
}
