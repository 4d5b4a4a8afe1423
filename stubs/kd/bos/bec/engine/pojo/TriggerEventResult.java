/*
 * Stand-in for the platform's outcome of triggering an event: type "success" or "fail", a
 * description and the error, if any.
 */
package kd.bos.bec.engine.pojo;

public class TriggerEventResult {

	private String type;
	private String desc;
	private Throwable throwable;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
