package kd.bos.workflow.bpmn.model;

/**
 * Whether the handler of a task may choose the people of the next node.
 */
public class AllowNextPersonSettingModel {

	/**
	 * False unless set, so by default the handler does not choose the next node's people.
	 */
	private boolean allowNextPersonWhenMatch;

	public boolean isAllowNextPersonWhenMatch() {
		return allowNextPersonWhenMatch;
	}

	public void setAllowNextPersonWhenMatch(boolean allowNextPersonWhenMatch) {
		this.allowNextPersonWhenMatch = allowNextPersonWhenMatch;
	}
}
