/*
 * Tests the HiEMClient4C jobs against an in-memory H2 database that is seeded once with one
 * LPSTSEQ row. MK holds the master-key arguments that most calls share. Results of one call feed
 * the next: a MAC is generated and then verified, and data is encrypted and then decrypted or
 * PIN-translated. Generated PINs are checked across channels. Several tests also assert that the
 * log never holds clear data.
 */
package com.brinofen.em.atc;

import static com.brinofen.em.atc.AtlCall.call;
import static com.brinofen.em.atc.AtlCall.join;
import static com.brinofen.em.atc.AtlCall.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AtlRunner;
import stubs.SoftHsm;

class HiEMClient4CTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the setup connection
	 * closes, so later connections to the same URL still see the seeded row.
	 */
	private static final String URL = "jdbc:h2:mem:c4;DB_CLOSE_DELAY=-1";
	private static final String[] MK = { "MkVer=1", "MkIndex=2", "MkDvsNum=1", "GCKEY_Flag=0", "MkDvsData=XX001234",
			"GCDATA=0000000000000000" };
	private static final HiEMClient4C C4 = new HiEMClient4C();

	@BeforeAll
	static void database() throws Exception {
		// The property stays set for every later test in the same JVM.
		System.setProperty("ics.db.url", URL);
		try (Connection c = DriverManager.getConnection(URL)) {
			// The script is loaded from the classpath beside HiEMClient4C; if it is absent, the
			// stream is null and setup fails.
			RunScript.execute(c, new InputStreamReader(HiEMClient4C.class.getResourceAsStream("/lpstseq.sql")));
			PreparedStatement ps = c.prepareStatement("INSERT INTO LPSTSEQ (SUB_AC, PROV_CD) VALUES (?, ?)");
			ps.setString(1, "000000001234");
			ps.setString(2, "11");
			ps.executeUpdate();
		}
	}

	@Test
	void provinceCodePrefixesTheDiversificationData() throws Exception {
		HiMessageContext ctx = AtlRunner.context(new HiATLParam());
		// A known sub-account gives a fixed prefix followed by the diversification data unchanged;
		// XX009999 has no row and throws 213336.
		assertEquals("0B80000000000000XX001234", HiEMClient4C.querySubAcProc("XX001234", ctx));
		assertEquals("213336", assertThrows(HiException.class, () -> HiEMClient4C.querySubAcProc("XX009999", ctx))
				.getCode());
	}

	@Test
	void macVerifiesAndFailsOnceAByteChanges() throws Exception {
		String[] data = { "MACPadflag=0", "MAClenFlag=2", "MACdata=HELLOWORLD", "MACdataLen=10" };
		// A 16-digit MAC is made into OUT.MAC and verified with the same data. A MAC that differs
		// in one digit must return -1.
		String mac = call(C4, "HsmMACGen4C", join(MK, join(data, "Mac=OUT.MAC"))).body("OUT.MAC");
		assertEquals(16, mac.length());
		assertEquals(0, call(C4, "HsmMACVerify4C", join(MK, join(data, "Mac=" + mac))).ret);
		// Changes only the first hex digit, to B when it is already A, so the bad MAC always
		// differs from the good one.
		String bad = (mac.charAt(0) == 'A' ? "B" : "A") + mac.substring(1);
		assertEquals(-1, call(C4, "HsmMACVerify4C", join(MK, join(data, "Mac=" + bad))).ret);
	}

	@Test
	void dataEncryptedDecryptsBackAndFlag7DropsThePadding() throws Exception {
		String plain = "11223344000000000000800000000000";
		// 32 hex digits are encrypted with Alg_FLAG=1. Decrypting with Alg_FLAG=2 must give them
		// back unchanged.
		String enc = call(C4, "HsmDataEncryptDecrypt4C", join(MK, "Alg_FLAG=1", "Alg_ID=0", "IvData=00", "INdata=" + plain,
				"INdataLen=32", "OutData=ENC")).body("ENC");
		String[] dec = { "Alg_ID=0", "IvData=00", "INdata=" + enc, "INdataLen=32", "OutData=DEC" };
		assertEquals(plain, call(C4, "HsmDataEncryptDecrypt4C", join(MK, join(dec, "Alg_FLAG=2"))).body("DEC"));
		// With Alg_FLAG=7, everything from the 80 marker on is dropped, so of
		// 11223344000000000000800000000000 only the 20 digits before it, zeros included, remain.
		assertEquals("11223344000000000000", call(C4, "HsmDataEncryptDecrypt4C", join(MK, join(dec, "Alg_FLAG=7"))).body("DEC"));
		assertEquals(-1, call(C4, "HsmDataEncryptDecrypt4C", join(MK, join(dec, "Alg_FLAG=2", "INdata=ZZ"))).ret);
		String log = logged(() -> {
			call(C4, "HsmDataEncryptDecrypt4C", join(MK, "Alg_FLAG=1", "Alg_ID=0", "IvData=00", "INdata=" + plain,
					"INdataLen=32", "OutData=ENC"));
			call(C4, "HsmDataEncryptDecrypt4C", join(MK, join(dec, "Alg_FLAG=7")));
		});
		// Neither the encryption nor the decryption may write the clear 11223344 to the log.
		assertFalse(log.contains("11223344"), log);
		// Here the 80 is followed by CD, which is not all zeros, so removeMacData returns the
		// block unchanged.
		assertEquals("AB80CD0000000000", HiEMClient4C.removeMacData("AB80CD0000000000"));
	}

	@Test
	void tranPinPutsThePinOffsetInPlaceOfThePin() throws Exception {
		// The middle twelve digits are the ASCII hex of 123456, the same PIN that is encrypted
		// under 258 below. After decryption, the bytes between 7878 and 7979 must be replaced by
		// that PIN's offset, with zero padding after.
		String enc = call(C4, "HsmDataEncryptDecrypt4C", join(MK, "Alg_FLAG=1", "Alg_ID=0", "IvData=00",
				"INdata=78783132333435367979", "INdataLen=20", "OutData=ENC")).body("ENC");
		AtlCall c = call(C4, "HsmDataEncryptDecryptAndTranPin4C", join(MK, "Alg_FLAG=2", "Alg_ID=0", "PINnum=6",
				"PINdeviant=2", "PVK=264", "AccNo=6222000011112222", "INdata=" + enc, "INdataLen=32", "OutData=OUT"));
		String offset = call(C4, "HsmPin", "pinType=P1", "zpk=UI", "accNo=6222000011112222", "DSTFLD=OFS",
				"pinBlockByZPK=" + SoftHsm.encText("258", "123456")).body("OFS");
		assertEquals("7878" + offset + "7979000000000000", c.body("OUT"));
		// The same data with PINnum=20 in place of 6 must fail with -1.
		assertEquals(-1, call(C4, "HsmDataEncryptDecryptAndTranPin4C", join(MK, "Alg_FLAG=2", "Alg_ID=0", "PINnum=20",
				"PINdeviant=2", "PVK=264", "AccNo=6222000011112222", "INdata=" + enc, "INdataLen=32", "OutData=OUT")).ret);
	}

	@Test
	void workingKeyComesUnderLmkAndKekWithItsCheckValue() throws Exception {
		// KEYLEN=2 and KEKLEN=2 give 32-digit keys under the LMK and under the KEK, with a
		// 16-digit check value.
		AtlCall c = call(C4, "HSMGenerateWorkingKey4C", "KEYLEN=2", "KEYTYPE=1", "KEKLEN=2",
				"KEKUNDLMK=0123456789ABCDEF0123456789ABCDEF", "CIPHERKEYUNDLMK=WK.LMK", "CIPHERKEYUNDKEK=WK.KEK",
				"CHECKVALUE=WK.CV");
		assertEquals(32, c.body("WK.LMK").length());
		assertEquals(32, c.body("WK.KEK").length());
		assertEquals(16, c.body("WK.CV").length());
	}

	@Test
	void generatedPinsVerifyOnTheChannelOfTheSameZpk() throws Exception {
		// Each row pairs a PIN type letter with an account of that kind. The digit after the
		// letter picks the job: 2 generates, 0 verifies, and 1 returns the offset.
		String[][] types = { { "L", "13800000000" }, { "P", "6222000011112222" }, { "T", "abjz1" } };
		for (String[] t : types) {
			// The PIN is generated on channel CAS and checked on SMS, so the two channels must
			// reach the same ZPK, while IPOS must be refused with 213336.
			AtlCall g = call(C4, "HsmPin", "pinType=" + t[0] + "2", "zpk=CAS", "accNo=" + t[1], "DSTFLD=OFS",
					"ECP_DSTFLD=BLK");
			String[] pin = { "accNo=" + t[1], "pinBlockByZPK=" + g.body("BLK"), "pinOffset=" + g.body("OFS") };
			assertEquals(0, call(C4, "HsmPin", join(pin, "pinType=" + t[0] + "0", "zpk=SMS")).ret);
			assertEquals(g.body("OFS"), call(C4, "HsmPin", join(pin, "pinType=" + t[0] + "1", "zpk=SMS",
					"DSTFLD=OFS")).body("OFS"));
			assertEquals("213336", assertThrows(HiException.class,
					() -> call(C4, "HsmPin", join(pin, "pinType=" + t[0] + "0", "zpk=IPOS"))).getCode());
		}
		assertEquals("41102631", HiEMClient4C.accNoConvert("ajz1"));
	}

	@Test
	void hsmPinChannelsTypesAndStk() throws Exception {
		// The offset made through channel TLR must verify as type C0 when the zpk is given as 258
		// itself.
		String block = SoftHsm.encText("258", "1234567");
		String ofs = call(C4, "HsmPin", "pinType=P1", "zpk=TLR", "accNo=1", "pinBlockByZPK=" + block, "DSTFLD=O")
				.body("O");
		assertEquals(0, call(C4, "HsmPin", "pinType=C0", "zpk=258", "accNo=1", "pinBlockByZPK=" + block,
				"pinOffset=" + ofs).ret);
		// An unknown channel returns -1, while an unknown PIN type throws 213336.
		assertEquals(-1, call(C4, "HsmPin", "pinType=P0", "zpk=NOPE", "accNo=1").ret);
		assertEquals("213336", assertThrows(HiException.class,
				() -> call(C4, "HsmPin", "pinType=Q9", "zpk=SMS", "accNo=1")).getCode());
		// For STK the block is compared with the offset as given: AB matches AB, AB against AC
		// fails, and type 1 hands the block back unchanged.
		assertEquals(0, call(C4, "HsmPin", "pinType=P0", "zpk=STK", "pinBlockByZPK=AB", "pinOffset=AB").ret);
		assertEquals(-1, call(C4, "HsmPin", "pinType=P0", "zpk=STK", "pinBlockByZPK=AB", "pinOffset=AC").ret);
		assertEquals("AB", call(C4, "HsmPin", "pinType=P1", "zpk=STK", "pinBlockByZPK=AB", "DSTFLD=O").body("O"));
	}
}
