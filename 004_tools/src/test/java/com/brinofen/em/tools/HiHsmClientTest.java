/*
 * Starts the BkgServer HTTP server on a free port for the whole class and points HiHsmClient at
 * it. main must print an offset, an encrypted block, the clear value and a success code, in that
 * order. Each service must return its fields in a map. aESDecrypt must undo AES keyed by the key
 * id. The DecCharPin tool must decrypt a whole password.
 */
package com.brinofen.em.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brinofen.em.atc.AtlCall;
import com.brinofen.util.HiConvHelper;
import com.sun.net.httpserver.HttpServer;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BkgServer;
import stubs.SoftHsm;

/** HiHsmClient against the bkg service (ZPK 262, channel SMS), and tools DecCharPin. */
class HiHsmClientTest {
	private static HttpServer bkg;
	private static String port;
	private final HiHsmClient client = new HiHsmClient();

	@BeforeAll
	static void start() throws Exception {
		bkg = BkgServer.start(0);
		// The port is kept as text because the client methods take it as a String.
		port = String.valueOf(bkg.getAddress().getPort());
	}

	@AfterAll
	static void stop() {
		bkg.stop(0);
	}

	@Test
	void mainMakesAPasswordAndReadsItBack() throws Exception {
		// Set before main runs; both properties stay set for the rest of the JVM.
		System.setProperty("bkg.ip", "127.0.0.1");
		System.setProperty("bkg.port", port);
		String[] lines = AtlCall.printed(() -> HiHsmClient.main(new String[0])).trim().split("\n");
		assertEquals("000000", lines[3]);
		assertEquals(lines[2], SoftHsm.decText("262", lines[1]));
		// The printed block and offset must verify through HiEMClient4C on channel SMS, which ties
		// the tool's output to the same ZPK.
		assertEquals(0, AtlCall.call(new com.brinofen.em.atc.HiEMClient4C(), "HsmPin", "pinType=L0", "zpk=SMS",
				"accNo=13800000000", "pinBlockByZPK=" + lines[1], "pinOffset=" + lines[0]).ret);
	}

	@Test
	void servicesAnswerWithTheirFields() throws Exception {
		Map pin = client.HsmPin("127.0.0.1", port, "P2", "", "6222000011112222");
		assertEquals("000000", pin.get("MSG_CD"));
		assertEquals("213336", client.HsmPin("127.0.0.1", port, "L0", "ZZ", "1").get("MSG_CD"));
		Map dec = client.decCharPin("127.0.0.1", port, SoftHsm.encText("262", "Secret9"));
		assertEquals("Secret9", dec.get("SMS_INF"));
		// The result of translating from key 05 is fed back into decCharPin, which must read back
		// the original.
		Map tr = client.hsmTranslateCharPin("127.0.0.1", port, SoftHsm.encText("05", "Secret9"));
		assertEquals("000000", tr.get("MSG_CD"));
		assertEquals("Secret9", client.decCharPin("127.0.0.1", port, (String) tr.get("LOG_PSWD_ECAP")).get("SMS_INF"));
	}

	@Test
	void aesDecryptsUnderTheKeyId() throws Exception {
		// The expected ciphertext uses the first 16 bytes of the SHA-256 of the key id with
		// AES/ECB and PKCS5 padding, written as hex.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("KEY01".getBytes()), 16);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		assertEquals("hello aes", client.aESDecrypt("KEY01", HiConvHelper.bcd2AscStr(c.doFinal("hello aes".getBytes()))));
	}

	@Test
	void decCharPinToolDecryptsTheWholePassword() throws Exception {
		// The whole value is decrypted, so @ and the space in the plain text come back as they
		// are.
		String pw = "PassWord=" + SoftHsm.encText("262", "a@b c");
		AtlCall c = AtlCall.call(new DecCharPin(), "execute", pw, "ZPK=262");
		assertEquals("a@b c", c.body("PWD_PLAIN"));
		// substring(9) skips PassWord= and leaves the ciphertext, which must not appear in the
		// log.
		assertFalse(AtlCall.logged(() -> AtlCall.call(new DecCharPin(), "execute", pw, "ZPK=262")).contains(pw.substring(9)));
		assertEquals(SoftHsm.BAD_INPUT, AtlCall.call(new DecCharPin(), "execute", "PassWord=ZZ", "ZPK=262").ret);
	}
}
