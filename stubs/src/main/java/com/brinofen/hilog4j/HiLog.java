// Stand-in for the platform's HiLog: hands out loggers by message or by name.
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {
	public static Logger getLogger(HiMessage msg) {
		return new Logger("TRC");
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static void logSysError(String text, Throwable e) {
		System.err.println("[SYS] ERROR " + text + " " + e);
	}
}
