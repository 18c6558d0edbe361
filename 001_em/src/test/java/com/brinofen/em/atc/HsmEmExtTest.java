/*
 * Checks two components through AtlCall. hsmDecrypt reads INDATA under key index 05 unless
 * KEYINDEX names another key. HsmEmclient3 re-encrypts a PIN held under a private-key index into a
 * ZPK and refuses a numeric PIN that contains letters.
 */
package com.brinofen.em.atc;

import static com.brinofen.em.atc.AtlCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import stubs.SoftHsm;

class HsmEmExtTest {
	@Test
	void hsmDecryptReadsUnderKeyIndex05WhenNoneIsGiven() throws Exception {
		AtlCall c = call(new HsmAtcExt(), "hsmDecrypt", "INDATA=" + SoftHsm.encText("05", "654321"),
				"DECDATA=OUT.PIN");
		assertEquals(0, c.ret);
		assertEquals("654321", c.body("OUT.PIN"));
		// Text made under 05 but read under 06 must not come back as the plain text, which shows
		// that KEYINDEX is honoured and not ignored.
		c = call(new HsmAtcExt(), "hsmDecrypt", "INDATA=" + SoftHsm.encText("05", "654321"), "KEYINDEX=06",
				"DECDATA=OUT");
		assertNotEquals("654321", c.body("OUT"));
		// Input that cannot be decrypted gives a nonzero return and leaves an empty string, not
		// null, in the target field.
		c = call(new HsmAtcExt(), "hsmDecrypt", "INDATA=XYZ", "DECDATA=OUT");
		assertNotEquals(0, c.ret);
		assertEquals("", c.body("OUT"));
	}

	@Test
	void emclient3TranslatesPinsFromThePrivateKeyToTheZpk() throws Exception {
		String byPk = SoftHsm.encText("07", "123456");
		AtlCall c = call(new HsmEmclient3(), "HsmTranNumPinByDesKeyByPKToZpk", "DstFld=PB", "vkIndex=07",
				"zpk=262", "pinByDeskeyByPk=" + byPk);
		assertEquals(0, c.ret);
		assertEquals("123456", SoftHsm.decText("262", c.body("PB")));
		c = call(new HsmEmclient3(), "HsmTranCharPinByPKToZpk", "DstFld=PB", "vkIndex=07", "zpk=258",
				"pinByPk=" + SoftHsm.encText("07", "Ab1234"));
		assertEquals("Ab1234", SoftHsm.decText("258", c.body("PB")));
		// The Num translation accepts digits only, so 12ab56 returns -1, while the Char variant
		// above accepts Ab1234.
		c = call(new HsmEmclient3(), "HsmTranNumPinByDesKeyByPKToZpk", "DstFld=PB", "vkIndex=07", "zpk=262",
				"pinByDeskeyByPk=" + SoftHsm.encText("07", "12ab56"));
		assertEquals(-1, c.ret);
	}
}
