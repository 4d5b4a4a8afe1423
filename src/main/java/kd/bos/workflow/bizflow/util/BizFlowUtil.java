package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.BotpBillCalculator;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.IBillCalculator;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.PluginBillCalculator;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Helpers of business flows (processes that pass from bill to bill).
 */
public class BizFlowUtil {

	/** Process variable of the target bills mounted on the instance, as "entity:pk". */
	private static final String TARGETS = "bizFlowTargets";

	private BizFlowUtil() {
	}

	/**
	 * Whether the target bills already found let the execution leave its bill node: there are some
	 * (in the conversion links or mounted; of the relation's target entity when it names one) and
	 * every one with a bill status is audited.
	 */
	public static boolean canCloseTask(ExecutionEntity execution, BillRelationshipModel relationship) {
		// Keyed by entity number; the sets drop a pk found both in the links and in the mounted
		// targets.
		Map<String, Set<Long>> targets = new HashMap<>();
		// The conversion links hold long pks only.
		if (EntityMetadataCache.getDataEntityType(execution.getEntityNumber()).getPrimaryKey() instanceof LongProp) {
			// The business key must parse as a long here, or Long.valueOf throws.
			BFTrackerServiceHelper.findTargetBills(execution.getEntityNumber(), new Long[] { Long.valueOf(execution.getBusinessKey()) })
					.forEach((entity, pks) -> targets.computeIfAbsent(entity, k -> new HashSet<>()).addAll(pks));
		}
		for (String target : mountedTargets(execution)) {
			// Splits at the last colon, e.g. "demo_expense:42" gives "demo_expense" and 42. A pk
			// that is not a long makes Long.valueOf throw.
			int i = target.lastIndexOf(':');
			targets.computeIfAbsent(target.substring(0, i), k -> new HashSet<>()).add(Long.valueOf(target.substring(i + 1)));
		}
		if (relationship != null && WfUtils.isNotEmpty(relationship.getTargetBillRage())) {
			// Only the relation's target entity counts; a relation with no target range keeps
			// every entity.
			targets.keySet().retainAll(Collections.singleton(relationship.getTargetBillRage()));
		}
		for (Map.Entry<String, Set<Long>> entry : targets.entrySet()) {
			// An entity with no billstatus property never holds the node. One pk whose status is
			// not 'C' keeps it open.
			if (ORM.getType(entry.getKey()).getProperties().contains("billstatus") && ORM.create().count(entry.getKey(),
					new QFilter[] { new QFilter("id", "in", entry.getValue()).and(new QFilter("billstatus", "!=", "C")) }) > 0) {
				return false;
			}
		}
		// With no targets found there is nothing to wait on, so the node stays open.
		return !targets.isEmpty();
	}

	/**
	 * Runs a bill node: converts the execution's bill into the node's bills (by the plugin of a
	 * "findByPlugin" relation, else by conversion), mounts them, and leaves when they close the node.
	 */
	public static void enterBillNode(ExecutionEntity execution, AutoTask node) {
		SequenceFlow incoming = incomingFlow(node);
		BillRelationshipModel relation = incoming == null ? null : incoming.getBillRelationshipModel();
		// Only a "findByPlugin" relation uses the plugin; no relation or any other type converts
		// through BotpBillCalculator.
		IBillCalculator calculator = relation != null && "findByPlugin".equals(relation.getRelationType())
				? new PluginBillCalculator() : new BotpBillCalculator();
		BillCalculatorResult result = calculator.convert(execution, calculator.createBillContext(execution, incoming, new HashMap<>()));
		// The targets are mounted before the leave check, so canCloseTask sees the new bills.
		result.getTargetBills().forEach((entity, pks) -> mountTargets(execution, entity, pks));
		tryLeaveBillNode(execution, node);
	}

	/**
	 * Leaves the bill node when its close condition holds (when set), else when its targets close
	 * it; gives whether it left.
	 */
	public static boolean tryLeaveBillNode(ExecutionEntity execution, AutoTask node) {
		SequenceFlow incoming = incomingFlow(node);
		ConditionalRuleEntity closeCondition = incoming == null || incoming.getBillCloseConfig() == null ? null
				: incoming.getBillCloseConfig().getBillCloseCondition();
		// A set close condition decides alone; the target check runs only without one. The
		// condition key carries the node id.
		boolean close = closeCondition != null
				? ConditionUtil.hasTrueCondition(closeCondition, execution, "bizFlow-billCloseCondition-" + node.getId())
				: canCloseTask(execution, incoming == null ? null : incoming.getBillRelationshipModel());
		if (close) {
			ProcessAgenda.leave(execution, node);
		}
		return close;
	}

	/**
	 * Adds target bills to those mounted on the execution's instance.
	 */
	public static void mountTargets(ExecutionEntity execution, String entityNumber, Collection<?> pks) {
		// This is a copy, so the change persists only through setVariable below. Duplicates are
		// skipped and the order is kept.
		List<String> targets = mountedTargets(execution);
		for (Object pk : pks) {
			String target = entityNumber + ':' + pk;
			if (!targets.contains(target)) {
				targets.add(target);
			}
		}
		ProcessAgenda.setVariable(execution, TARGETS, targets);
	}

	@SuppressWarnings("unchecked")
	private static List<String> mountedTargets(ExecutionEntity execution) {
		// Without an instance id no variable is read. A missing or non-list value counts as no
		// targets.
		Object targets = execution.getProcessInstanceId() == null ? null : execution.getVariable(TARGETS);
		return targets instanceof List ? new ArrayList<>((List<String>) targets) : new ArrayList<>();
	}

	/**
	 * The flow into the node that carries a bill relation, else its first flow.
	 */
	private static SequenceFlow incomingFlow(AutoTask node) {
		// A flow with a bill relation wins; else the first incoming flow; null when the node has
		// none.
		for (SequenceFlow flow : node.getIncomingFlows()) {
			if (flow.getBillRelationshipModel() != null) {
				return flow;
			}
		}
		return node.getIncomingFlows().isEmpty() ? null : node.getIncomingFlows().get(0);
	}
}
