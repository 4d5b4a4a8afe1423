package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;

/**
 * A user task whose people approve or reject the bill, by one of its decision options.
 */
public class AuditTask extends UserTask {

	/**
	 * The number of each option is what a completed task names, e.g. "Consent" or "Reject" in the
	 * example. Null until set.
	 */
	private List<WFDecisionOption> decisionOptions;
	private AuditPointModel auditPointModel;
	/**
	 * False unless set, so rejection does not go back to the latest fork by default.
	 */
	private boolean dynamicReject;

	public List<WFDecisionOption> getDecisionOptions() {
		return decisionOptions;
	}

	public void setDecisionOptions(List<WFDecisionOption> decisionOptions) {
		this.decisionOptions = decisionOptions;
	}

	public AuditPointModel getAuditPointModel() {
		return auditPointModel;
	}

	public void setAuditPointModel(AuditPointModel auditPointModel) {
		this.auditPointModel = auditPointModel;
	}

	/**
	 * Whether a rejection may go back to the nodes of the latest fork.
	 */
	public boolean isDynamicReject() {
		return dynamicReject;
	}

	public void setDynamicReject(boolean dynamicReject) {
		this.dynamicReject = dynamicReject;
	}
}
