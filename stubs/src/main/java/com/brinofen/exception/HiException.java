// Stand-in for the platform's HiException: an error code, a message and a cause.
package com.brinofen.exception;

public class HiException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String code;

	public HiException(String code, String message) {
		this(code, message, null);
	}

	public HiException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public HiException(String message) {
		this(null, message, null);
	}

	// a wrapped HiException keeps its code and message
	public HiException(Throwable cause) {
		this(cause instanceof HiException ? ((HiException) cause).getCode() : null,
				cause instanceof HiException ? cause.getMessage() : String.valueOf(cause), cause);
	}

	public String getCode() {
		return code;
	}
}
