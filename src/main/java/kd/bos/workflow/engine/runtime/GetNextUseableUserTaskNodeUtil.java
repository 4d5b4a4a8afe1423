package kd.bos.workflow.engine.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Finds the user-task nodes a bill's process would reach next.
 */
public class GetNextUseableUserTaskNodeUtil {

	private GetNextUseableUserTaskNodeUtil() {
	}

	/**
	 * The bill's business key: its primary key as text, or "" for a bill not saved yet (no key, or 0).
	 */
	public static String getBusinessKeyFromBillModel(DynamicObject bill) {
		Object pk = bill == null ? null : bill.getPkValue();
		// Example: pk 1234 gives "1234"; pk 0, a null pk or a null bill all give "".
		return pk == null || "0".equals(pk.toString()) ? "" : pk.toString();
	}

	/**
	 * The user tasks reached from the node, conditions read from the bill: one map each, the node
	 * under "nextNode".
	 */
	public static List<Map<String, Object>> getNextUseableUserTaskNode(Long processDefinitionId, String nodeId,
			DynamicObject bill) {
		// The id must name a flow node; the cast fails for any other element.
		FlowNode node = (FlowNode) ProcessDefinitionUtil.getProcess(processDefinitionId, null).getFlowElement(nodeId);
		List<Map<String, Object>> nodes = new ArrayList<>();
		// The bill serves as the variable scope, so flow conditions read its fields.
		for (UserTask next : getNextUserTasks(node, new BusinessModelVariableScope(bill))) {
			Map<String, Object> map = new HashMap<>();
			map.put("nextNode", next);
			nodes.add(map);
		}
		return nodes;
	}

	/**
	 * The user task reached from the node along the flows the engine would take in the scope,
	 * passing through nodes that are not user tasks.
	 */
	public static List<UserTask> getNextUserTasks(FlowNode node, VariableScope scope) {
		List<UserTask> nodes = new ArrayList<>();
		// Only the one flow the engine would take is followed. If no flow is taken, the list is
		// empty.
		SequenceFlow flow = ProcessAgenda.takenFlow(node, scope);
		if (flow != null) {
			FlowElement target = flow.getTargetFlowElement();
			if (target instanceof UserTask) {
				nodes.add((UserTask) target);
			} else if (!(target instanceof EndEvent)) {
				nodes.addAll(getNextUserTasks((FlowNode) target, scope));
			}
		}
		return nodes;
	}
}
