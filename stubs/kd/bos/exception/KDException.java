/*
 * Stand-in for the platform's base exception: an error code whose message pattern is filled with the
 * arguments.
 */
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	private static String format(ErrorCode errorCode, Object... args) {
		String pattern = errorCode == null ? null : errorCode.getMessage();
		if (pattern == null) {
			return null;
		}
		try {
			return String.format(pattern, args == null ? new Object[0] : args);
		} catch (IllegalFormatException e) {
			return pattern;
		}
	}
}
