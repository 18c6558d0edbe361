/*
 * Checks STR2HEX on one and on several arguments, and checks the text that main prints.
 */
package com.brinofen.em.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinofen.em.atc.AtlCall;
import com.brinofen.exception.HiException;

import org.junit.jupiter.api.Test;

class HiExtExprTest {
	@Test
	void str2hexGivesUpperCaseHexOfOneArgument() throws Exception {
		// A and B are 0x41 and 0x42 in ASCII, so the two-character text gives four upper-case hex
		// digits.
		assertEquals("4142", HiExtExpr.STR2HEX(null, new String[] { "AB" }));
		// A second argument is not joined to the first; the call throws HiException 215110
		// instead.
		assertEquals("215110", assertThrows(HiException.class,
				() -> HiExtExpr.STR2HEX(null, new String[] { "A", "B" })).getCode());
	}

	@Test
	void mainPrintsTheHexOfItsText() throws Exception {
		assertEquals("res=7061792E6578616D706C65", AtlCall.printed(() -> HiExtExpr.main(new String[0])).trim());
	}
}
