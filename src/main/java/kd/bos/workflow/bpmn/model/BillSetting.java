package kd.bos.workflow.bpmn.model;

/**
 * The bill settings of a user task: form keys, and the bill operations validated on approval and
 * rejection.
 */
public class BillSetting {

	private String formKey;
	private String mobilFormKey;
	private String operationWhenSubmit;
	private String operationWhenReject;
	private boolean dataSignedAdd;
	private boolean dataSignedVerify;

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
}
