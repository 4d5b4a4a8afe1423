/*
 * Stand-in for the platform's error code: a code and a message pattern. Two error codes are equal when
 * their codes are.
 */
package kd.bos.exception;

public class ErrorCode {

	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ErrorCode && String.valueOf(code).equals(String.valueOf(((ErrorCode) obj).code));
	}

	@Override
	public int hashCode() {
		return String.valueOf(code).hashCode();
	}
}
