/*
 * Engine-fault exception that, unlike WFBizException, extends KDException directly; both
 * constructors pass the ErrorCode and its message arguments up, and one also passes a cause.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * An error of the engine itself.
 */
public class WFEngineException extends KDException {

	private static final long serialVersionUID = 1L;

	public WFEngineException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public WFEngineException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
}
