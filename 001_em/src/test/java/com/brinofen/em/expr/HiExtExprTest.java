package com.brinofen.em.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinofen.exception.HiException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class HiExtExprTest {
	@Test
	void str2hexGivesUpperCaseHexOfOneArgument() throws Exception {
		assertEquals("4142", HiExtExpr.STR2HEX(null, new String[] { "AB" }));
		assertEquals("215110", assertThrows(HiException.class,
				() -> HiExtExpr.STR2HEX(null, new String[] { "A", "B" })).getCode());
	}

	@Test
	void mainPrintsTheHexOfItsText() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			HiExtExpr.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("res=7061792E6578616D706C65", buf.toString().trim());
	}
}
