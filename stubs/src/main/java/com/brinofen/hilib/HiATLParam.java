// Stand-in for the platform's HiATLParam: the arguments that a script passes to a component, by name.
package com.brinofen.hilib;

import java.util.LinkedHashMap;

public class HiATLParam extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
