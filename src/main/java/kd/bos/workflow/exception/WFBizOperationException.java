/*
 * Business error for a failed bill operation that can also carry the operation's OperationResult,
 * attached after construction through the setter.
 */
package kd.bos.workflow.exception;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A bill operation run by the engine failed; carries the operation's result.
 */
public class WFBizOperationException extends KDBizException {

	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient, so the result is not serialized with the exception and reads back as null
	 * after deserialization.
	 */
	private transient OperationResult operationResult;

	public WFBizOperationException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}
}
