/*
 * Engine business error built from an ErrorCode and the arguments for its message placeholders;
 * the second constructor also keeps the underlying cause.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A business error raised inside the engine.
 */
public class WFBizException extends KDBizException {

	private static final long serialVersionUID = 1L;

	public WFBizException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public WFBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
}
