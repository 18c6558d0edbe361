/*
 * Exercises HiEMClient's soft encryption jobs and the HsmTranslatePin components. EMSoftEnDec goes
 * to an SSO server chosen from a semicolon-separated address list. EMSoftEnDecSH and
 * EMSoftEnDecNative need no server here. Results are read back with EMSoftEnDecNative under ZPK
 * 262 or with SoftHsm.decText. Failing calls must return a code, and the logs checked must not
 * contain the PIN or its ciphertext.
 */
package com.brinofen.em.atc;

import static com.brinofen.em.atc.AtlCall.call;
import static com.brinofen.em.atc.AtlCall.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.protocol.tcp.HiSocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import stubs.SoftHsm;
import stubs.SsoServer;

/** HiEMClient and the HsmTranslatePin classes; the soft encryption's key is EM_ZPK=262 (pom.xml). */
class HiEMClientTest {
	private static final HiEMClient EM = new HiEMClient();

	@Test
	void ssoServiceEncryptsThroughTheFirstAddressUp() throws Exception {
		try (ServerSocket sso = SsoServer.start(0); ServerSocket down = new ServerSocket(0)) {
			String addr = "para.SSOSVR_ADDR=127.0.0.1:" + down.getLocalPort() + ";127.0.0.1:" + sso.getLocalPort();
			// Closing down leaves its port refusing connections, so the first address is
			// unreachable and only the second, the SSO server, answers.
			down.close();
			AtlCall c = call(EM, "EMSoftEnDec", "EnDecFlg=0", "TypFlg=1", "PinBlock=Pa55word", "DstFld=X", addr);
			assertEquals(0, c.ret);
			// Decrypting under ZPK 262 with the native path shows that the SSO route encrypted
			// under that key.
			AtlCall n = call(EM, "EMSoftEnDecNative", "EnDecFlg=1", "TypFlg=1", "PinBlock=" + c.body("X"),
					"ZPK=262", "DstFld=P");
			assertEquals("Pa55word", n.body("P"));
			// A bad block returns BAD_INPUT from the encryption as the call's code and leaves X
			// unset.
			c = call(EM, "EMSoftEnDec", "EnDecFlg=1", "TypFlg=1", "PinBlock=ZZ", "DstFld=X", addr);
			assertEquals(SoftHsm.BAD_INPUT, c.ret);
			assertEquals(null, c.body("X"));
		}
	}

	@Test
	void ssoReplyWithoutACodeFails() throws Exception {
		try (ServerSocket svr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A one-shot server reads the request and answers with RSP_MSG only and no code field.
			// EMSoftEnDec must treat that reply as a failure, -1, and write nothing.
			new Thread(() -> {
				try (Socket s = svr.accept()) {
					HiSocketUtil.read(s.getInputStream(), new ByteArrayOutputStream(), 8);
					HiSocketUtil.write(s.getOutputStream(), "body.RSP_MSG=busy\n".getBytes(), 8);
				} catch (IOException e) {
				}
			}).start();
			AtlCall c = call(EM, "EMSoftEnDec", "EnDecFlg=0", "TypFlg=1", "PinBlock=Pa55", "DstFld=X",
					"para.SSOSVR_ADDR=127.0.0.1:" + svr.getLocalPort());
			assertEquals(-1, c.ret);
			assertEquals(null, c.body("X"));
		}
	}

	@Test
	void socketClientRejectsBadAndDownAddresses() throws Exception {
		// An address with no port part throws 231208.
		assertEquals("231208", assertThrows(HiException.class,
				() -> HiSocketClient.sendRecv("127.0.0.1", new HiMessage())).getCode());
		int port;
		// The port comes from a server that is closed at once, so nothing listens there, and the
		// exception message is exactly that address.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertEquals("127.0.0.1:" + port, assertThrows(HiException.class,
				() -> HiSocketClient.sendRecv("127.0.0.1:" + port, new HiMessage())).getMessage());
	}

	@Test
	void emclientProgramEncryptsWhatNativeReadsBack() throws Exception {
		AtlCall c = call(EM, "EMSoftEnDecSH", "EnDecFlg=0", "TypFlg=1", "PinBlock=it's me", "DstFld=X");
		assertEquals(0, c.ret);
		assertEquals("it's me", call(EM, "EMSoftEnDecNative", "EnDecFlg=1", "TypFlg=1", "PinBlock=" + c.body("X"),
				"ZPK=262", "DstFld=P").body("P"));
		String block = c.body("X");
		c = call(EM, "EMSoftEnDecSH", "EnDecFlg=1", "TypFlg=1", "PinBlock=" + block, "DstFld=X");
		assertEquals("it's me", c.body("X"));
		// The captured log must hold neither the ciphertext nor the plain text.
		String log = logged(() -> call(EM, "EMSoftEnDecSH", "EnDecFlg=1", "TypFlg=1", "PinBlock=" + block, "DstFld=X"));
		assertFalse(log.contains(block) || log.contains("it's me"), log);
		// EMSoftEnDecSH reports this undecryptable block with return code 1.
		assertEquals(1, call(EM, "EMSoftEnDecSH", "EnDecFlg=1", "TypFlg=1", "PinBlock=ZZ", "DstFld=Y").ret);
	}

	@Test
	void decCharPinDecryptsBetweenItsMarkers() throws Exception {
		String pin = SoftHsm.encText("262", "Pa55");
		// Each pair is input and expected PWD_PLAIN. Text between matching @pin1# or @pin2#
		// markers is decrypted in place, and text outside them stays. When a @pin1# has no closing
		// @pin1#, even the well-formed @pin2# pair after it stays encrypted.
		String[][] cases = { { "a@pin1#" + pin + "@pin1#b@pin2#" + pin + "@pin2#c", "aPa55bPa55c" },
				{ "a@pin2#" + pin + "@pin2#c", "aPa55c" }, { "a@pin1#" + pin + "@pin1#", "aPa55" },
				{ "plain", "plain" }, { "a@pin1#" + pin + "@pin2#" + pin + "@pin2#", "a@pin1#" + pin + "@pin2#" + pin + "@pin2#" } };
		for (String[] c : cases)
			assertEquals(c[1], call(EM, "DecCharPin", "PassWord=" + c[0], "ZPK=262").body("PWD_PLAIN"));
		assertEquals(SoftHsm.BAD_INPUT, call(EM, "DecCharPin", "PassWord=@pin1#ZZ@pin1#", "ZPK=262", "DstFld=D").ret);
		// Decrypting must not write the ciphertext to the log.
		assertFalse(logged(() -> call(EM, "DecCharPin", "PassWord=" + cases[0][0], "ZPK=262")).contains(pin));
	}

	@Test
	void pinsTranslateFromThePrivateKeyToTheZpk() throws Exception {
		String byPk = SoftHsm.encText("05", "123456");
		// The same three arguments drive three entry points. Each output must decrypt under 262 to
		// the PIN that was made under 05.
		String[] args = { "DstFld=PB", "Zpk1ByPk=" + byPk, "zpk2=262" };
		assertEquals("123456", SoftHsm.decText("262", call(EM, "HsmTranslateCharPin", args).body("PB")));
		assertEquals("123456", SoftHsm.decText("262", call(EM, "HsmTranslateNumPin", args).body("PB")));
		assertEquals("123456", SoftHsm.decText("262",
				call(new HsmTranslatePinFromZpk1ByPKToZpk2(), "execute", args).body("PB")));
		// The Num variant refuses 12ab because it contains letters, and returns BAD_INPUT.
		assertEquals(SoftHsm.BAD_INPUT, call(EM, "HsmTranslateNumPin", "DstFld=PB", "zpk2=262",
				"Zpk1ByPk=" + SoftHsm.encText("05", "12ab")).ret);
	}

	@Test
	void pinsTranslateFromOneZpkToAnother() throws Exception {
		// The PIN block starts under 262 and must come out under 258 from each of the three entry
		// points.
		String[] args = { "DstFld=PB", "zpk1=262", "zpk2=258", "pinBlock=" + SoftHsm.encText("262", "123456") };
		assertEquals("123456", SoftHsm.decText("258", call(EM, "HsmTranslatePinFromZpk1ToZpk2", args).body("PB")));
		assertEquals("123456", SoftHsm.decText("258", call(EM, "HsmTranslateCharPinFromZpk1ToZpk2", args).body("PB")));
		assertEquals("123456", SoftHsm.decText("258",
				call(new HsmTranslatePinFromZpk1ToZpk2(), "execute", args).body("PB")));
		// A block that cannot be decrypted returns BAD_INPUT.
		assertEquals(SoftHsm.BAD_INPUT, call(EM, "HsmTranslatePinFromZpk1ToZpk2", "DstFld=PB", "zpk1=262", "zpk2=258",
				"pinBlock=XYZ").ret);
	}
}
