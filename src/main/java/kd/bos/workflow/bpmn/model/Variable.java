package kd.bos.workflow.bpmn.model;

/**
 * A variable a node sets, with its default value.
 */
public class Variable {

	private String name;
	/**
	 * Any type, and null until set, so a variable may have no default.
	 */
	private Object defaultValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
