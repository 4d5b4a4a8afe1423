/*
 * Plain carrier of an element's id, number, name and type. RepositoryServiceImpl fills it by
 * turning a model FlowElement into JSON and reading it back, so values land here by matching
 * property names.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * An element of a process as the service hands it out.
 */
public class WFFlowElement {

	private String id;
	private String number;
	private String name;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
