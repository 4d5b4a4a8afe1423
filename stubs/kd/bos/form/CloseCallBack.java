/*
 * Stand-in for the platform's close callback of a form: the class to call back when the form closes
 * and the action it is told.
 */
package kd.bos.form;

public class CloseCallBack {

	private final String className;
	private final String actionId;

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
