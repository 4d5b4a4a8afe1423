package kd.bos.workflow.nocode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * No-code flows are stored as workflow JSON; their editor works on a simpler shape: {"id", "name",
 * ..., "nodes": [{"id", "name", "type", ...}], "flows": [{"id", "sourceRef", "targetRef", ...}]}.
 */
public class NoCodeFlowUtil {

	private NoCodeFlowUtil() {
	}

	/**
	 * The no-code shape of workflow JSON {"process": {..., "flowElements": [..]}}: the process's own
	 * properties, its sequence flows as "flows" and its other elements as "nodes".
	 */
	public static JSONObject convertWorkflowJsonToNoCodeJson(JSONObject workflowJson) {
		// workflowJson must not be null; without a "process" the result holds only empty nodes and
		// flows.
		JSONObject process = workflowJson.getJSONObject("process");
		JSONObject result = new JSONObject();
		JSONArray nodes = new JSONArray();
		JSONArray flows = new JSONArray();
		if (process != null) {
			// Copies the process's own keys into result.
			result.putAll(process);
			// Removed from the copy only, so the input process keeps its flowElements.
			JSONArray elements = (JSONArray) result.remove("flowElements");
			if (elements != null) {
				for (int i = 0; i < elements.size(); i++) {
					// Only the exact type "SequenceFlow" goes to flows; any other or missing type
					// counts as a node.
					JSONObject element = elements.getJSONObject(i);
					("SequenceFlow".equals(element.getString("type")) ? flows : nodes).add(element);
				}
			}
		}
		// Put after the copy, so a process key named "nodes" or "flows" is overwritten.
		result.put("nodes", nodes);
		result.put("flows", flows);
		return result;
	}
}
