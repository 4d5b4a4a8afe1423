package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * One source of participants: {@code type} "person" (value: comma-separated user ids), "role"
 * (value: role number), "starter" (the process starter) or "variable" (value: the variable that
 * holds user ids).
 */
public class ParticipantModelEntityImpl {

	private String type;
	/**
	 * Its meaning depends on type: user ids, a role number or a variable name; a starter source
	 * has none.
	 */
	private String value;
	private String name;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
