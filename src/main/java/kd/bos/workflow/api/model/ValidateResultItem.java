/*
 * One validation finding that locates a problem by node id, node name and property and gives its
 * message; ProcPublishResult collects these in its validateResult list.
 */
package kd.bos.workflow.api.model;

/**
 * One finding of the process model validation.
 */
public class ValidateResultItem {

	private String nodeId;
	private String nodeName;
	private String property;
	private String message;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
