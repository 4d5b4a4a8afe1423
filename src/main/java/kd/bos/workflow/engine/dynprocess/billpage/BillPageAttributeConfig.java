package kd.bos.workflow.engine.dynprocess.billpage;

/**
 * How a task shows its bill: the form to open and its status (view or edit).
 */
public class BillPageAttributeConfig {

	private String formKey;
	/**
	 * Either view or edit; nothing here checks the value.
	 */
	private String status;

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
