/*
 * Turns process model JSON into a BpmnModel and back. fromJson detaches the flowElements array
 * from the process object, binds the rest to Process, builds each element through the TYPES
 * registry keyed by its type string, and then lets link wire the flows to their nodes. toJson
 * serializes the main process under a process key. TYPES is filled once in the static initializer
 * and afterwards only read. safeGetPropertyValue reads a bean property of an element by name.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ExclusiveGateway;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

/**
 * Reads and writes the process model JSON (resource type "graph_json"):
 * {"process": {"id", "name", ..., "flowElements": [{"type": "StartEvent", "id": ..}, ..]}}. Each
 * element's "type" selects its model class.
 */
public class GraphCodecUtils {

	private static final String PROCESS = "process";
	private static final String FLOW_ELEMENTS = "flowElements";
	/**
	 * Keyed by simple class name; for example, "AuditTask" maps to AuditTask.class, which is the
	 * type string the example's audit() writes.
	 */
	private static final Map<String, Class<? extends FlowElement>> TYPES = new HashMap<>();

	static {
		for (Class<? extends FlowElement> type : List.of(StartEvent.class, EndEvent.class, ExclusiveGateway.class,
				SequenceFlow.class, UserTask.class, AuditTask.class, BillTask.class,
				YunzhijiaTask.class, AutoTask.class)) {
			TYPES.put(type.getSimpleName(), type);
		}
		// An extra alias, so SSCApprove elements also load as AuditTask.
		TYPES.put("SSCApprove", AuditTask.class);
	}

	private GraphCodecUtils() {
	}

	/**
	 * The model the JSON holds, with flows and nodes linked; null for empty text.
	 */
	public static BpmnModel fromJson(String json) {
		// Null or blank text yields null rather than an exception, so callers must check the
		// result.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		JSONObject processJson = JSON.parseObject(json).getJSONObject(PROCESS);
		if (processJson == null) {
			throw new KDBizException(ResManager.loadKDString("流程模型缺少process。", "GraphCodecUtils_1", "bos-wf-engine"));
		}
		// Removing the array keeps it out of the Process binding; the typed elements built below
		// replace it.
		JSONArray elementsJson = (JSONArray) processJson.remove(FLOW_ELEMENTS);
		Process process = processJson.toJavaObject(Process.class);
		List<FlowElement> elements = new ArrayList<>();
		if (elementsJson != null) {
			for (int i = 0; i < elementsJson.size(); i++) {
				JSONObject elementJson = elementsJson.getJSONObject(i);
				// A missing or unknown type finds no class and raises an error naming the
				// element's id and type.
				Class<? extends FlowElement> type = TYPES.get(elementJson.getString("type"));
				if (type == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("流程元素[%1$s]的类型[%2$s]未知。",
							"GraphCodecUtils_2", "bos-wf-engine"), elementJson.getString("id"), elementJson.getString("type")));
				}
				// Binding to the concrete class lets subtype fields such as decisionOptions on an
				// AuditTask fill in.
				elements.add(elementJson.toJavaObject(type));
			}
		}
		process.setFlowElements(elements);
		// Must follow setFlowElements, since link resolves each ref through the process's element
		// list.
		link(process);
		BpmnModel model = new BpmnModel();
		model.setMainProcess(process);
		return model;
	}

	public static String toJson(BpmnModel model) {
		JSONObject root = new JSONObject();
		root.put(PROCESS, model.getMainProcess());
		return root.toJSONString();
	}

	/**
	 * The element's bean property of that name (nested "a.b" allowed); null when it has none.
	 */
	public static Object safeGetPropertyValue(FlowElement element, String propertyName) {
		// A null element or a property with no readable getter gives null instead of an error.
		if (element == null || !PropertyUtils.isReadable(element, propertyName)) {
			return null;
		}
		try {
			return PropertyUtils.getProperty(element, propertyName);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets each flow's source and target elements and each node's incoming and outgoing flows.
	 */
	private static void link(Process process) {
		for (FlowElement element : process.getFlowElements()) {
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				// For the example's start_manager flow, the source is the element with id start
				// and the target the one with id manager; each side adds the flow to its own list
				// only when it is a FlowNode.
				FlowElement source = process.getFlowElement(flow.getSourceRef());
				FlowElement target = process.getFlowElement(flow.getTargetRef());
				flow.setSourceFlowElement(source);
				flow.setTargetFlowElement(target);
				if (source instanceof FlowNode) {
					((FlowNode) source).getOutgoingFlows().add(flow);
				}
				if (target instanceof FlowNode) {
					((FlowNode) target).getIncomingFlows().add(flow);
				}
			}
		}
	}
}
