/*
 * Runs each job through both HiHsmUtils and HiHsmUtilshsm and expects the same observable results.
 * These are head items stored for MAC generation, SHA-1 hashes, imported keys, MACs that verify
 * until one digit changes, encryption that decrypts back, and generated keys of the right length.
 * MAC padding is the one place where the two classes differ. The last test ties the Impl classes'
 * MACs to the ones the Utils classes report.
 */
package com.brinofen.em.atc;

import static com.brinofen.em.atc.AtlCall.call;
import static com.brinofen.em.atc.AtlCall.join;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinofen.exception.HiException;
import com.em.EMResult;

import org.junit.jupiter.api.Test;

/** HiHsmUtils (com.em) and HiHsmUtilshsm (CMSHSM and POSHSM), each job through both. */
class HiHsmUtilsTest {
	/**
	 * Order matters: posMacVerifiesAndFailsOnceAByteChanges pairs UTILS[i] with data[i].
	 */
	private static final Object[] UTILS = { new HiHsmUtils(), new HiHsmUtilshsm() };
	/**
	 * MkDvsNum=2 with BR_FLG and EWT_ID in the body. The same call with MkDvsNum=1 and no body
	 * fields throws 220026.
	 */
	private static final String[] DVS = { "MkVer=1", "MkIndex=2", "MkDvsNum=2", "GCKEY_Flag=0", "body.BR_FLG=01",
			"body.EWT_ID=A0000000031010" };

	@Test
	void setInfoStoresHeadItemsAndDiversificationData() throws Exception {
		for (Object u : UTILS) {
			AtlCall c = call(u, "SetHsmMACGenInfo", DVS);
			HiHsmInfo info = (HiHsmInfo) c.head("MAC_GENINFO");
			// The expected data is a 16-digit block ending in 1, then a single 1, then EWT_ID
			// exactly as given.
			assertEquals("0000000000000001" + "1" + "A0000000031010", info.MkDvsData);
			assertEquals("2", info.MkIndex);
			c = call(u, "SetPosMacKeyInfo", "iKeyLen=2", "iAlg=1", "Mak=0123");
			assertEquals("0123", c.head("MAC_MAK"));
			assertEquals("2", c.head("MAC_KEYLEN"));
			// Without Mak the call throws 215111, the same code that HiArgUtils.getStringNotNull
			// throws for a missing argument.
			assertEquals("215111", assertThrows(HiException.class,
					() -> call(u, "SetPosMacKeyInfo", "iKeyLen=2", "iAlg=1")).getCode());
			assertEquals("220026", assertThrows(HiException.class,
					() -> call(u, "SetHsmMACGenInfo", "MkVer=1", "MkIndex=2", "MkDvsNum=1", "GCKEY_Flag=0")).getCode());
		}
	}

	@Test
	void sha1AndImportKey() throws Exception {
		for (Object u : UTILS) {
			// This is the standard SHA-1 digest of abc, in upper-case hex.
			assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", call(u, "HSMSha_1", "Data=abc").body("HASH"));
			AtlCall c = call(u, "HsmImportKey", join(DVS, "CckVer=1", "CckIndex=3", "CckDvsNum=1", "KeyHeader=0102"));
			// CDat_LEN is a decimal byte count, 32, and CDat_HEX holds twice that in hex digits,
			// 64. MAC_HEX is 8 digits, which is four bytes.
			assertEquals("32", c.body("CDat_LEN"));
			assertEquals(64, c.body("CDat_HEX").length());
			assertEquals(8, c.body("MAC_HEX").length());
		}
	}

	@Test
	void macVerifiesAndFailsOnceAByteChanges() throws Exception {
		for (Object u : UTILS) {
			String mac = call(u, "HsmMACGen", join(DVS, "MACdata=0102030405")).body("MAC_HEX");
			assertEquals(0, call(u, "HsmMACVerify", join(DVS, "MACdata=0102030405", "MAC=" + mac)).ret);
			// The data and the MAC may come from the head items MAC_DATA and MAC_HEX instead of
			// arguments.
			assertEquals(0, call(u, "HsmMACVerify", join(DVS, "head.MAC_DATA=0102030405", "head.MAC_HEX=" + mac)).ret);
			assertNotEquals(0, call(u, "HsmMACVerify", join(DVS, "MACdata=0102030406", "MAC=" + mac)).ret);
		}
	}

	@Test
	void macPaddingIsZerosForComEmAnd80ForCms() {
		// HiHsmUtils pads with zeros up to a multiple of 8 and leaves a full 8-byte block as it
		// is. HiHsmUtilshsm appends 80 and then zeros, so an 8-byte input grows to 16.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }, HiHsmUtils.fillMacData(new byte[] { 1 }));
		assertEquals(8, HiHsmUtils.fillMacData(new byte[8]).length);
		assertArrayEquals(new byte[] { 1, (byte) 0x80, 0, 0, 0, 0, 0, 0 }, HiHsmUtilshsm.fillMacData(new byte[] { 1 }));
		assertEquals(16, HiHsmUtilshsm.fillMacData(new byte[8]).length);
	}

	@Test
	void dataEncryptedDecryptsBack() throws Exception {
		for (Object u : UTILS) {
			// hello6789 is 9 bytes and comes back as 16, so ODat_HEX has 32 digits. Decryption
			// keeps the padding, so only the first 18 hex digits, the nine plain bytes, are
			// compared.
			AtlCall c = call(u, "HsmDataEncryptDecrypt", join(DVS, "Alg_Flag=1", "Alg_ID=0", "INdata=hello6789"));
			assertEquals("16", c.body("ODat_LEN"));
			assertEquals(32, c.body("ODat_HEX").length());
			c = call(u, "HsmDataEncryptDecrypt", join(DVS, "Alg_Flag=2", "Alg_ID=0", "INdata=" + c.body("ODat_HEX")));
			assertEquals("16", c.body("ODat_LEN"));
			assertEquals("68656C6C6F36373839", c.body("ODat_HEX").substring(0, 18));
		}
	}

	@Test
	void keysAreGeneratedUnderLmkAndKek() throws Exception {
		for (Object u : UTILS) {
			// iKEKLen=2 gives 32 hex digits, and iKeyLen=3 gives 48. A KEK length of 4 is refused
			// with 220026.
			AtlCall kek = call(u, "HSMGenerateKEK", "iKEKLen=2");
			assertEquals(32, kek.body("KEK_HEX1").length());
			assertNotEquals(kek.body("KEK_HEX1"), kek.body("KEK_HEX2"));
			AtlCall wk = call(u, "HSMGenerateWorkingKey", "iKeyLen=3", "iKeyType=1", "iKEKLen=2",
					"bKEKUndLMK=" + kek.body("KEK_HEX1"));
			assertEquals(48, wk.body("WK_HEX1").length());
			assertEquals(48, wk.body("WK_HEX2").length());
			assertEquals("220026", assertThrows(HiException.class, () -> call(u, "HSMGenerateKEK", "iKEKLen=4")).getCode());
		}
	}

	@Test
	void posMacVerifiesAndFailsOnceAByteChanges() throws Exception {
		String mak = "Mak=11223344556677889900AABBCCDDEEFF";
		// data[0] gives HiHsmUtils its verify data through head.MAC_DATA, and data[1] gives
		// HiHsmUtilshsm its data through bData, because the two classes read it from different
		// places.
		String[] data = { "head.MAC_DATA=0123456789ABCDEF", "bData=0123456789ABCDEF" };
		for (int i = 0; i < UTILS.length; i++) {
			String mac = call(UTILS[i], "HSMGenerateMac", "iKeyLen=2", "iAlg=1", mak, "bData=0123456789ABCDEF")
					.body("Mac_HEX1");
			assertEquals(16, mac.length());
			assertEquals(0, call(UTILS[i], "HSMVerifyMac", "iKeyLen=2", "iAlg=1", mak, data[i], "bMac=" + mac).ret);
			String bad = (mac.charAt(0) == 'A' ? "B" : "A") + mac.substring(1);
			assertNotEquals(0, call(UTILS[i], "HSMVerifyMac", "iKeyLen=2", "iAlg=1", mak, data[i], "bMac=" + bad).ret);
		}
	}

	@Test
	void implsMacAsTheUtilsDo() throws Exception {
		byte[] mac = new byte[8];
		// HiHsmImpl fills all 8 bytes of mac: the Utils' 4-byte MAC followed by four zero bytes.
		// For HiHsmImplhsm only the first 4 bytes are compared.
		assertEquals(0, new HiHsmImpl().HsmMACGen(1, 2, 0, "", 0, "", "", new byte[] { 1, 2, 3, 4, 5 }, mac));
		String utils = call(new HiHsmUtils(), "HsmMACGen", "MkVer=1", "MkIndex=2", "MkDvsNum=0", "GCKEY_Flag=0",
				"MACdata=0102030405").body("MAC_HEX");
		assertEquals(utils + "00000000", com.brinofen.util.HiConvHelper.bcd2AscStr(mac));
		assertEquals(0, new HiHsmImplhsm().HsmMACGen(1, 2, 0, "", 0, "", "", new byte[] { 1, 2, 3, 4, 5 }, mac));
		String hsm = call(new HiHsmUtilshsm(), "HsmMACGen", "MkVer=1", "MkIndex=2", "MkDvsNum=0", "GCKEY_Flag=0",
				"MACdata=0102030405").body("MAC_HEX");
		assertEquals(hsm, com.brinofen.util.HiConvHelper.bcd2AscStr(mac).substring(0, 8));

		String mak = "11223344556677889900AABBCCDDEEFF";
		String pos = call(new HiHsmUtilshsm(), "HSMGenerateMac", "iKeyLen=2", "iAlg=1", "Mak=" + mak,
				"bData=0123456789ABCDEF").body("Mac_HEX1");
		// HiHsmImpl takes the data as ASCII bytes and returns an EMResult. HiHsmImplhsm takes the
		// same hex converted to bytes and writes into mac. Both must equal the Utils' Mac_HEX1.
		EMResult r = new HiHsmImpl().HSMGenerateMac(2, 1, mak, "0123456789ABCDEF".getBytes());
		assertEquals(0, r.getRecode());
		assertEquals(pos, com.brinofen.util.HiConvHelper.bcd2AscStr(r.getData()));
		new HiHsmImplhsm().HSMGenerateMac(2, 1, mak, com.brinofen.util.HiConvHelper.ascStr2Bcd("0123456789ABCDEF"), mac);
		assertEquals(pos, com.brinofen.util.HiConvHelper.bcd2AscStr(mac));
	}
}
