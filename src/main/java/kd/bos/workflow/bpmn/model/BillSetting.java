package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

/**
 * The bill settings of a user task: form keys, and the bill operations validated on approval and
 * rejection, the bill fields an approver may change.
 */
public class BillSetting {

	private String formKey;
	private String mobilFormKey;
	/**
	 * Null until set. Both hold operation names, which are not checked here.
	 */
	private String operationWhenSubmit;
	private String operationWhenReject;
	/**
	 * Both flags are false on a new setting, such as the one UserTask's field initialiser builds.
	 */
	private boolean dataSignedAdd;
	private boolean dataSignedVerify;
	/**
	 * Null until set. Each map is one field keyed "number" and "name", e.g. {"number": "amount",
	 * "name": "Amount"}.
	 */
	private List<Map<String, String>> allowModifiedFields;

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getMobilFormKey() {
		return mobilFormKey;
	}

	public void setMobilFormKey(String mobilFormKey) {
		this.mobilFormKey = mobilFormKey;
	}

	public String getOperationWhenSubmit() {
		return operationWhenSubmit;
	}

	public void setOperationWhenSubmit(String operationWhenSubmit) {
		this.operationWhenSubmit = operationWhenSubmit;
	}

	public String getOperationWhenReject() {
		return operationWhenReject;
	}

	public void setOperationWhenReject(String operationWhenReject) {
		this.operationWhenReject = operationWhenReject;
	}

	public boolean isDataSignedAdd() {
		return dataSignedAdd;
	}

	public void setDataSignedAdd(boolean dataSignedAdd) {
		this.dataSignedAdd = dataSignedAdd;
	}

	public boolean isDataSignedVerify() {
		return dataSignedVerify;
	}

	public void setDataSignedVerify(boolean dataSignedVerify) {
		this.dataSignedVerify = dataSignedVerify;
	}

	/**
	 * The bill fields the approver may change, each with its "number" and "name".
	 */
	public List<Map<String, String>> getAllowModifiedFields() {
		return allowModifiedFields;
	}

	public void setAllowModifiedFields(List<Map<String, String>> allowModifiedFields) {
		this.allowModifiedFields = allowModifiedFields;
	}
}
