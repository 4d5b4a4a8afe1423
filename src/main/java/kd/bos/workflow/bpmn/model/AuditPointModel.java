/*
 * Holds a flag and the audit task's check point list, stored and returned as given; the list stays
 * null until set.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * The check points an audit task shows its handler.
 */
public class AuditPointModel {

	private boolean auditPointWhenMatch;
	private List<AuditPoint> auditPoints;

	public boolean isAuditPointWhenMatch() {
		return auditPointWhenMatch;
	}

	public void setAuditPointWhenMatch(boolean auditPointWhenMatch) {
		this.auditPointWhenMatch = auditPointWhenMatch;
	}

	public List<AuditPoint> getAuditPoints() {
		return auditPoints;
	}

	public void setAuditPoints(List<AuditPoint> auditPoints) {
		this.auditPoints = auditPoints;
	}
}
