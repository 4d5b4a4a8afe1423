package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A node a task may be rejected to.
 */
public class WFRejectNodesModel {

	/**
	 * Plain holder; neither field is checked or defaulted.
	 */
	private String nodeId;
	private String nodeName;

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
}
