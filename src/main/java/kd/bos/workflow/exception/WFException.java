package kd.bos.workflow.exception;

/**
 * A workflow error with a plain message.
 */
public class WFException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked and without an error code, unlike the KD exceptions in this package.
	 */
	public WFException(String message) {
		super(message);
	}
}
