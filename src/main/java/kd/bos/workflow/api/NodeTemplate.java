package kd.bos.workflow.api;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A reusable node configuration: its number, name, node type and the node's properties as JSON.
 */
public class NodeTemplate {

	private String number;
	private ILocaleString name;
	private String type;
	/**
	 * The node's properties as an unparsed JSON string; type tells how to read them.
	 */
	private String data;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public ILocaleString getName() {
		return name;
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
