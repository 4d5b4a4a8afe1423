package kd.bos.workflow.api.model;

/**
 * A kind of node a process of a given type may contain.
 */
public class ProcessNode {

	/**
	 * type identifies the node kind; name is the text users see.
	 */
	private String type;
	private String name;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
