// Stand-in for the platform's Logger: writes each line to standard error.
package com.brinofen.hilog4j;

public class Logger {
	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isDebugEnabled() {
		return true;
	}

	public void info(String text) {
		info(text, null);
	}

	public void info(String text, Throwable e) {
		System.err.println("[" + name + "] INFO " + text + (e == null ? "" : " " + e));
	}

	public void debug(String text) {
		System.err.println("[" + name + "] DEBUG " + text);
	}
}
