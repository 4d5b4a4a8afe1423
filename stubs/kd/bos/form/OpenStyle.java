/*
 * Stand-in for the platform's open style of a form: how it is shown (e.g. "modal", "newTab") and the
 * container it is shown in, if any.
 */
package kd.bos.form;

public class OpenStyle {

	private String showType;
	private String targetKey;

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}
}
