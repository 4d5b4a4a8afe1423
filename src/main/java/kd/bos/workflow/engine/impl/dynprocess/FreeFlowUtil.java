/*
 * toGraphJson turns a free flow's list of nodes into process-graph JSON: a single chain from a
 * start event through each node that has participants to an end event, with flow() creating one
 * sequence flow for each consecutive pair. isFreeFlow decides from the start variables whether
 * such a graph is wanted.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Free flows: processes whose path the starter lays out.
 */
public class FreeFlowUtil {

	private FreeFlowUtil() {
	}

	/**
	 * Whether the variables start a free flow ("dynType" = "freeflow").
	 */
	public static boolean isFreeFlow(Map<String, Object> variables) {
		return variables != null && "freeflow".equals(variables.get("dynType"));
	}

	/**
	 * The graph of a free flow (a serialized WFProcess): start, each of its nodes in order as an
	 * audit task of the node's participants (approve or reject), end.
	 */
	public static String toGraphJson(String wfProcessJson) {
		JSONObject wfProcess = JSON.parseObject(wfProcessJson);
		JSONArray elements = new JSONArray();
		elements.add(new JSONObject().fluentPut("type", "StartEvent").fluentPut("id", "start"));
		String previous = "start";
		JSONArray nodes = wfProcess.getJSONArray("elements");
		// A missing "elements" array leaves only start and end, linked by the flow "start_end".
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			// A node without a participants array is dropped from the chain: with nodes A (no
			// participants) and B, the flows are "start_B" and "B_end".
			if (node.getJSONArray("participants") == null) {
				continue;
			}
			String id = node.getString("id");
			// The participant ids are joined with commas, so [1001, 1002] becomes the value
			// "1001,1002".
			JSONObject participant = new JSONObject().fluentPut("type", "person").fluentPut("value",
					StringUtils.join(node.getJSONArray("participants").toArray(), ","));
			elements.add(new JSONObject().fluentPut("type", "AuditTask").fluentPut("id", id).fluentPut("name", node.getString("name"))
					.fluentPut("number", node.getString("number"))
					.fluentPut("participant", new JSONObject().fluentPut("participant", new JSONArray().fluentAdd(participant)))
					.fluentPut("decisionOptions", JSON.parseArray("[{\"number\":\"Consent\",\"auditType\":\"approve\",\"defaultDecision\":true},"
							+ "{\"number\":\"Reject\",\"auditType\":\"reject\"}]")));
			elements.add(flow(previous, id));
			// The chain moves on, so the next kept node, or the end event, links from this node.
			previous = id;
		}
		elements.add(new JSONObject().fluentPut("type", "EndEvent").fluentPut("id", "end"));
		elements.add(flow(previous, "end"));
		return new JSONObject().fluentPut("process", new JSONObject().fluentPut("id", wfProcess.getString("number"))
				.fluentPut("name", wfProcess.getString("name")).fluentPut("flowElements", elements)).toJSONString();
	}

	/**
	 * The flow id is the two ends joined by an underscore, for example "start_n1", so each pair in
	 * the chain gets its own id.
	 */
	private static JSONObject flow(String from, String to) {
		return new JSONObject().fluentPut("type", "SequenceFlow").fluentPut("id", from + "_" + to).fluentPut("sourceRef", from)
				.fluentPut("targetRef", to);
	}
}
