package kd.bos.workflow.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of publishing a process model: the new definition id, or the validation findings
 * that stopped it.
 */
public class ProcPublishResult {

	/**
	 * Starts true, so a result is successful unless a finding sets it false.
	 */
	private boolean success = true;
	private Long procDefId;
	/**
	 * Starts as an empty list, so a result with no findings has an empty list.
	 */
	private List<ValidateResultItem> validateResult = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Long getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(Long procDefId) {
		this.procDefId = procDefId;
	}

	public List<ValidateResultItem> getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(List<ValidateResultItem> validateResult) {
		this.validateResult = validateResult;
	}
}
