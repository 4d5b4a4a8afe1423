package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A node of a process. Its incoming and outgoing flows are linked by the codec after parsing and
 * are not serialised.
 */
public abstract class FlowNode extends FlowElement {

	/**
	 * Final with no setters, so the codec fills these lists in place. The JSON annotations below
	 * keep them out of serialisation both ways.
	 */
	private final List<SequenceFlow> incomingFlows = new ArrayList<>();
	private final List<SequenceFlow> outgoingFlows = new ArrayList<>();
	/**
	 * Null until set.
	 */
	private List<JSONObject> extPlugins;

	@JSONField(serialize = false, deserialize = false)
	public List<SequenceFlow> getIncomingFlows() {
		return incomingFlows;
	}

	@JSONField(serialize = false, deserialize = false)
	public List<SequenceFlow> getOutgoingFlows() {
		return outgoingFlows;
	}

	/**
	 * Extension plugins of the node's template: {"nodeTemplateNum", "pluginNumber", "kind"}.
	 */
	public List<JSONObject> getExtPlugins() {
		return extPlugins;
	}

	public void setExtPlugins(List<JSONObject> extPlugins) {
		this.extPlugins = extPlugins;
	}
}
