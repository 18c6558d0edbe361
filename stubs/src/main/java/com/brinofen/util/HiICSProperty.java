// Stand-in for the platform's HiICSProperty: the work dir, from the system property ics.workdir.
package com.brinofen.util;

public class HiICSProperty {
	public static String getWorkDir() {
		return System.getProperty("ics.workdir");
	}
}
