package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

/**
 * A node of a process, with the users who handle it.
 */
public class WFFlowNode extends WFFlowElement {

	/**
	 * Null until set; there is no empty default.
	 */
	private List<Long> participants;

	public List<Long> getParticipants() {
		return participants;
	}

	public void setParticipants(List<Long> participants) {
		this.participants = participants;
	}
}
