/*
 * Reports whether a role update succeeded, plus a message; success is false until set, unlike
 * ProcPublishResult, which starts at true.
 */
package kd.bos.workflow.basedata.role;

/**
 * The outcome of updating workflow roles.
 */
public class WorkflowRoleResult {

	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
