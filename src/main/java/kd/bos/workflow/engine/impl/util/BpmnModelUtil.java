package kd.bos.workflow.engine.impl.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;

/**
 * Questions about the process model.
 */
public class BpmnModelUtil {

	private BpmnModelUtil() {
	}

	/**
	 * The key of a node's name among the process's multi-language texts.
	 */
	public static String getActivityNameMultiKey(String activityId) {
		// For example, activity "userTask1" gives "userTask1.name", the form
		// ExtractMultiLanguageWordsUtil stores.
		return activityId + ".name";
	}

	/**
	 * The number of the audit task's default decision option; null for other elements or none.
	 */
	public static String getDefaultOptionNumber(FlowElement element) {
		if (element instanceof AuditTask && ((AuditTask) element).getDecisionOptions() != null) {
			// Only the first option marked default counts.
			for (WFDecisionOption option : ((AuditTask) element).getDecisionOptions()) {
				if (option.isDefaultDecision()) {
					return option.getNumber();
				}
			}
		}
		return null;
	}

	/**
	 * The first user task reached from the start event along outgoing flows (breadth first), or null.
	 */
	public static UserTask getFirstUserTask(Process process) {
		// Every start event seeds the queue, so all starts are searched together.
		Deque<FlowElement> queue = new ArrayDeque<>();
		for (FlowElement element : process.getFlowElements()) {
			if (element instanceof StartEvent) {
				queue.add(element);
			}
		}
		// The seen set keeps loops in the graph from revisiting nodes. Start events count as seen
		// from the outset.
		Set<FlowElement> seen = new HashSet<>(queue);
		while (!queue.isEmpty()) {
			FlowElement element = queue.poll();
			// Breadth first, so the task returned is the fewest flows from a start. Ties go by
			// start event order, then outgoing flow order.
			if (element instanceof UserTask) {
				return (UserTask) element;
			}
			if (element instanceof FlowNode) {
				for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
					FlowElement target = flow.getTargetFlowElement();
					if (target != null && seen.add(target)) {
						queue.add(target);
					}
				}
			}
		}
		return null;
	}

	/**
	 * defaultName in the current language with the translations of the key that publishing copied to
	 * the process instance's deployment; null when defaultName is empty.
	 */
	public static ILocaleString getMultiLangFieldValue(Long procInstId, String multiKey, String defaultName) {
		if (defaultName == null || defaultName.isEmpty()) {
			return null;
		}
		LocaleString value = new LocaleString(defaultName);
		// When a language appears in several rows, the last row read wins.
		for (Map<String, Object> row : DB.query("select r.fdata from t_wf_resource r join t_wf_processdefinition d on d.fdeploymentid = r.fdeploymentid"
				+ " join t_wf_hiprocinst p on p.fprocessdefinitionid = d.fid where p.fid = ? and r.ftype = ?", new Object[] { procInstId, "multilang" })) {
			JSON.parseObject((String) row.get("fdata")).forEach((lang, words) -> {
				// A language without this key keeps the default text, or the text from an earlier
				// row.
				Object text = ((JSONObject) words).get(multiKey);
				if (text != null) {
					value.put(lang, text.toString());
				}
			});
		}
		return value;
	}

	/**
	 * Whether a node of that type is an audit task ("AuditTask", or its variant "SSCApprove").
	 */
	public static boolean instanceofAuditTask(String type) {
		return "AuditTask".equals(type) || "SSCApprove".equals(type);
	}
}
