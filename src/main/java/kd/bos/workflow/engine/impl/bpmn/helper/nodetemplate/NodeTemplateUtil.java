package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.model.FlowNode;

/**
 * The extension plugins that node templates add to nodes.
 */
public class NodeTemplateUtil {

	private NodeTemplateUtil() {
	}

	/**
	 * The node's extension plugins of that kind (e.g. "auditListeners"), each
	 * {"nodeTemplateNum", "pluginNumber", "kind"}. The plugins are kept on the node itself, whatever
	 * its type.
	 */
	public static List<JSONObject> getExtPluginsByType(FlowNode node, String nodeType, String kind) {
		// No plugins gives an empty list that cannot be changed.
		if (node.getExtPlugins() == null) {
			return List.of();
		}
		// Entries without a "kind" never match. kind must not be null.
		return node.getExtPlugins().stream().filter(p -> kind.equals(p.getString("kind")))
				.collect(Collectors.toList());
	}
}
