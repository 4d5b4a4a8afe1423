/*
 * Stand-in for the platform's operations of an entity: the keys of its save, submit and audit.
 */
package kd.bos.entity.operate;

public class Operations {

	public String getSave() {
		return "save";
	}

	public String getSubmit() {
		return "submit";
	}

	public String getAudit() {
		return "audit";
	}
}
