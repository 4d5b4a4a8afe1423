package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A decision an approver may take, e.g. number "Consent" of audit type "approve". Audit tasks of
 * the model carry their options.
 */
public class WFDecisionOption {

	private String number;
	private String name;
	/**
	 * Not checked against the three values listed on its getter; any string is kept.
	 */
	private String auditType;
	/**
	 * Several options may carry this flag; nothing here keeps it to one.
	 */
	private boolean defaultDecision;
	private String rejectTo;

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

	/**
	 * "approve", "reject" or "terminate".
	 */
	public String getAuditType() {
		return auditType;
	}

	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	public boolean isDefaultDecision() {
		return defaultDecision;
	}

	public void setDefaultDecision(boolean defaultDecision) {
		this.defaultDecision = defaultDecision;
	}

	/**
	 * The id of the node a rejection by this option goes back to.
	 */
	public String getRejectTo() {
		return rejectTo;
	}

	public void setRejectTo(String rejectTo) {
		this.rejectTo = rejectTo;
	}
}
