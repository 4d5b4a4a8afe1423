/*
 * Mutable bean that holds one audit point's id, name, type and check result as plain strings
 * filled through setters.
 */
package kd.bos.workflow.engine.task;

/**
 * The check result of one audit point of a task.
 */
public class AuditPointResult {

	private String auditPointId;
	private String name;
	/**
	 * Any string is kept, because nothing here ties it to AuditPointType's numbers.
	 */
	private String type;
	/**
	 * This is not checked against AuditPointCheckResult's numbers either, such as "approve" or
	 * "failed".
	 */
	private String checkResult;

	public String getAuditPointId() {
		return auditPointId;
	}

	public void setAuditPointId(String auditPointId) {
		this.auditPointId = auditPointId;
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

	public String getCheckResult() {
		return checkResult;
	}

	public void setCheckResult(String checkResult) {
		this.checkResult = checkResult;
	}
}
