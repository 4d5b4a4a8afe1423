package kd.bos.workflow.bpmn.model;

/**
 * Whether a user task's bill is circulated to readers.
 */
public class CirculateModel {

	/**
	 * False until set, so circulation is off by default.
	 */
	private boolean circulateWhenMatch;

	public boolean isCirculateWhenMatch() {
		return circulateWhenMatch;
	}

	public void setCirculateWhenMatch(boolean circulateWhenMatch) {
		this.circulateWhenMatch = circulateWhenMatch;
	}
}
