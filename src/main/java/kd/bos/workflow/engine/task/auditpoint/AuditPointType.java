package kd.bos.workflow.engine.task.auditpoint;

/**
 * How an audit point is checked: by its business rule when the task is created, or by the user.
 */
public enum AuditPointType {

	/**
	 * getNumber gives the lower-case text, e.g. "manualchecks"; name() gives "MANUALCHECKS".
	 */
	AUTOMATICCHECKS("automaticchecks"), MANUALCHECKS("manualchecks");

	private final String number;

	AuditPointType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
