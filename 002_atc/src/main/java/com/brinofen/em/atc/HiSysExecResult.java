package com.brinofen.em.atc;

/**
 * Pairs an int return code with a result string, defaulting to 0 and empty.
 */
class HiSysExecResult {
	int ret;
	String result;

	public HiSysExecResult() {
		ret = 0;
		result = "";
	}
}
