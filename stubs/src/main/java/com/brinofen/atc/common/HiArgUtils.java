// Stand-in for the platform's HiArgUtils: reads a required argument.
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {
	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null || value.isEmpty())
			throw new HiException("215111", "argument [" + name + "] is missing");
		return value;
	}
}
