/*
 * Checks that native decryption appends its result after the buffer's existing content, and that
 * encryption and bad input agree with SoftHsm's encText and BAD_INPUT.
 */
package com.brinofen.em.so;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import stubs.SoftHsm;

class HiEMClientNativeTest {
	@Test
	void resultIsTrimmedAndAppendedToTheBuffer() throws Exception {
		StringBuffer buf = new StringBuffer("x:");
		assertEquals(0, HiEMClientNative.getInstance().EMSoftEnDecNative("258", "1", "1",
				SoftHsm.encText("258", "pass word"), buf));
		assertEquals("x:pass word", buf.toString());
		// The buffer is cleared so that the encrypted text can be compared whole.
		buf.setLength(0);
		assertEquals(0, HiEMClientNative.getInstance().EMSoftEnDecNative("258", "0", "1", "pass word", buf));
		assertEquals(SoftHsm.encText("258", "pass word"), buf.toString());
		assertEquals(SoftHsm.BAD_INPUT, HiEMClientNative.getInstance().EMSoftEnDecNative("258", "1", "1", "Z", buf));
	}
}
