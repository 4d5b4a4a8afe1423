package kd.bos.workflow.domain.model;

/**
 * Fork/join facts of a node: the fork gateway it was reached from most recently.
 */
public class NodeForkJoinModel {

	/**
	 * A node id, stored in Process.getForkJoinModels() under the reached node's id.
	 */
	private String latestForkNode;

	public String getLatestForkNode() {
		return latestForkNode;
	}

	public void setLatestForkNode(String latestForkNode) {
		this.latestForkNode = latestForkNode;
	}
}
