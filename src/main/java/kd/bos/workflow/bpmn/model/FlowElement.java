package kd.bos.workflow.bpmn.model;

/**
 * An element of a process: a node or a sequence flow. {@code type} names the element's kind, by
 * default the simple name of its class.
 */
public abstract class FlowElement {

	private String id;
	private String name;
	private String number;
	/**
	 * Set while FlowElement is constructed, but getClass() gives the runtime class. So a BillTask
	 * reads "BillTask", not "FlowElement", and setType can replace it.
	 */
	private String type = getClass().getSimpleName();
	private String documentation;
	private boolean addSign;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	/**
	 * Whether the element was added to a running process by an add-sign.
	 */
	public boolean isAddSign() {
		return addSign;
	}

	public void setAddSign(boolean addSign) {
		this.addSign = addSign;
	}
}
