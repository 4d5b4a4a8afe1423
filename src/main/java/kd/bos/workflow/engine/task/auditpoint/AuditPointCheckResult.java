package kd.bos.workflow.engine.task.auditpoint;

/**
 * The check result of an audit point.
 */
public enum AuditPointCheckResult {

	/**
	 * getNumber gives the lower-case text; name() gives the upper-case constant.
	 */
	APPROVE("approve"), FAILED("failed"), UNCONFIRMED("unconfirmed");

	private final String number;

	AuditPointCheckResult(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
