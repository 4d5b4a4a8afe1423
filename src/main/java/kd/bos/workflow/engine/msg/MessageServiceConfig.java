/*
 * Plain bean describing one message channel by its number, display name and an on/off flag.
 */
package kd.bos.workflow.engine.msg;

/**
 * A message channel of the engine.
 */
public class MessageServiceConfig {

	private String number;
	private String name;
	/**
	 * A primitive, so isEnable returns false until setEnable(true) is called.
	 */
	private boolean enable;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
