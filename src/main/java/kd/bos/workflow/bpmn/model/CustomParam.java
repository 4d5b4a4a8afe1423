package kd.bos.workflow.bpmn.model;

/**
 * A control parameter of a node: number and value.
 */
public class CustomParam {

	private String number;
	/**
	 * Kept as text whatever it means; callers convert it themselves.
	 */
	private String value;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
