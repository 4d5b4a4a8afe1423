package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ExclusiveGateway;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs process instances inside a command: starts them (a free flow with its own model, kept as the
 * instance's dynamic resource), moves the execution along the first
 * outgoing flow whose condition holds (a gateway's default flow last), creates the task of a user
 * or audit task, runs a bill node, and ends the instance at an end event.
 */
public class ProcessAgenda {

	private ProcessAgenda() {
	}

	/**
	 * Starts an instance of the definition for the bill, as the initiator the variables name
	 * ("_initiator_"), else the current user; gives its root execution.
	 */
	public static ExecutionEntity start(Long procDefId, String businessKey, String entityNumber,
			Map<String, Object> variables) {
		ProcessEngineConfigurationImpl cfg = Context.getProcessEngineConfiguration();
		ProcessDefinitionEntity definition = cfg.getProcessDefinitionEntityManager().findById(procDefId);
		DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
		// Fails before any row is written.
		if (definition == null || bill == null) {
			throw new KDBizException(ResManager.loadKDString("流程定义或单据不存在。", "ProcessAgenda_1", "bos-wf-engine"));
		}
		// A given initiator must print as a number, or parsing it as a Long fails.
		Object initiator = variables == null ? null : variables.get("_initiator_");
		Long starterId = Long.valueOf(initiator == null ? RequestContext.get().getUserId() : initiator.toString());
		ExecutionEntity execution = cfg.getExecutionEntityManager().create();
		DynamicObject obj = execution.getDynamicObject();
		// The root execution is its own instance, so end() finds both its row and the history row
		// by this id.
		obj.set("processinstanceid", execution.getId());
		obj.set("processdefinitionid", procDefId);
		obj.set("businesskey", businessKey);
		obj.set("entitynumber", entityNumber);
		obj.set("billno", TaskBehaviorUtil.getTaskBillNo(entityNumber, bill));
		obj.set("startuserid", starterId);
		obj.set("starusernameformat", WfUtils.findUserName(starterId));
		obj.set("mainorgid", TaskBehaviorUtil.getMainOrgId(entityNumber, bill));
		obj.set("processtype", definition.getType());
		cfg.getExecutionEntityManager().insert(execution);
		// Inserted with the runtime values, id included, then updated with the fields only history
		// holds.
		DynamicObject hi = copy(obj, "wf_hiprocinst");
		hi.set("processdefinitionkey", definition.getKey());
		hi.set("name", definition.getName());
		hi.set("state", "running");
		ORM.create().update(hi);
		if (variables != null) {
			for (Map.Entry<String, Object> variable : variables.entrySet()) {
				// Null and DynamicObject values are not kept as variables.
				if (variable.getValue() != null && !(variable.getValue() instanceof DynamicObject)) {
					setVariable(execution, variable.getKey(), variable.getValue());
				}
			}
		}
		// Stored under this instance before the model is loaded below by the instance id.
		if (FreeFlowUtil.isFreeFlow(variables)) {
			DynamicObject resource = ORM.create().newDynamicObject("wf_dynamicresource");
			resource.set("id", ORM.create().genLongId("wf_dynamicresource"));
			resource.set("processinstanceid", execution.getId());
			resource.set("content", FreeFlowUtil.toGraphJson((String) variables.get("freeflowmodelstr")));
			ORM.create().insert(resource);
		}
		// Only the first start event in element order is entered; with none, the instance rests on
		// no node.
		for (FlowElement element : ProcessDefinitionUtil.getProcess(procDefId, execution.getId()).getFlowElements()) {
			if (element instanceof StartEvent) {
				enter(execution, (FlowNode) element);
				break;
			}
		}
		return execution;
	}

	/**
	 * Enters a node: records its activity instance, then runs it.
	 */
	public static void enter(ExecutionEntity execution, FlowNode node) {
		DynamicObject act = ORM.create().newDynamicObject("wf_actinst");
		act.set("id", ORM.create().genLongId("wf_actinst"));
		act.set("processinstanceid", execution.getProcessInstanceId());
		act.set("executionid", execution.getId());
		act.set("processdefinitionid", execution.getProcessDefinitionId());
		act.set("activityid", node.getId());
		act.set("activityname", new LocaleString(node.getName()));
		act.set("activitytype", node.getType());
		act.set("businesskey", execution.getBusinessKey());
		act.set("entitynumber", execution.getEntityNumber());
		// Only moveTo sets enterType, and it is taken once, so the next node entered through
		// leave() does not inherit it.
		act.set("entertype", execution.getTransientVariable("enterType"));
		execution.removeTransientVariable("enterType");
		ORM.create().insert(act);
		// The history row keeps the runtime row's id, which endActivity uses to stamp its end
		// time.
		copy(act, "wf_hiactinst");
		execution.getDynamicObject().set("activityid", node.getId());
		// leave() and end() close the activity through currentactinstid, so it must name this row
		// before the node runs.
		execution.getDynamicObject().set("currentactinstid", act.getPkValue());
		Context.getProcessEngineConfiguration().getExecutionEntityManager().update(execution);
		// Other nodes pass straight through, recursing via leave() until an end event, user task
		// or bill node stops the chain.
		if (node instanceof EndEvent) {
			end(execution, "completed");
		} else if (node instanceof UserTask) {
			createTask(execution, (UserTask) node);
		} else if (node instanceof AutoTask) {
			BizFlowUtil.enterBillNode(execution, (AutoTask) node);
		} else {
			leave(execution, node);
		}
	}

	/**
	 * Leaves a node by the first outgoing flow whose condition holds, a gateway's default flow
	 * last, and enters the node it leads to.
	 */
	public static void leave(ExecutionEntity execution, FlowNode node) {
		endActivity(execution.getCurrentActInstId());
		SequenceFlow taken = takenFlow(node, execution);
		// No condition holds and the node has no default flow.
		if (taken == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点[%s]没有满足条件的后续路径。",
					"ProcessAgenda_2", "bos-wf-engine"), node.getName()));
		}
		enter(execution, (FlowNode) taken.getTargetFlowElement());
	}

	/**
	 * The first outgoing flow of the node whose condition holds in the scope, else a gateway's
	 * default flow; null when none.
	 */
	public static SequenceFlow takenFlow(FlowNode node, VariableScope scope) {
		// Only an exclusive gateway has a default flow; for any other node equals(null) is always
		// false.
		String defaultFlow = node instanceof ExclusiveGateway ? ((ExclusiveGateway) node).getDefaultFlow() : null;
		SequenceFlow taken = null;
		for (SequenceFlow flow : node.getOutgoingFlows()) {
			// The default flow's condition is never tested and it is held back, so it is taken
			// only when no other flow holds; otherwise the first holding flow in outgoing order
			// wins.
			if (flow.getId().equals(defaultFlow)) {
				taken = flow;
			} else if (ConditionUtil.hasTrueCondition(flow.getConditionExpression(), scope, flow.getId())) {
				return flow;
			}
		}
		return taken;
	}

	/**
	 * Moves the instance to the node: closes its open tasks in the given handle state, ends the
	 * current activity, then enters the node, recording how it was entered ("jump", "reject").
	 */
	public static void moveTo(ExecutionEntity execution, FlowNode node, String enterType) {
		// Every open task of the instance is closed, not only the current node's, with the enter
		// type as handle state.
		for (TaskEntity task : Context.getProcessEngineConfiguration().getTaskEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", execution.getProcessInstanceId()) })) {
			closeTask(task, enterType);
		}
		endActivity(execution.getCurrentActInstId());
		execution.setTransientVariable("enterType", enterType);
		enter(execution, node);
	}

	/**
	 * Ends the instance in the given state ("completed", "abandoned", ...): its open tasks go to
	 * history in that state, its runtime rows are removed.
	 */
	public static void end(ExecutionEntity execution, String state) {
		Long procInstId = execution.getProcessInstanceId();
		QFilter byInstance = new QFilter("processinstanceid", "=", procInstId);
		for (TaskEntity task : Context.getProcessEngineConfiguration().getTaskEntityManager()
				.findByQueryFilters(new QFilter[] { byInstance })) {
			closeTask(task, state);
		}
		endActivity(execution.getCurrentActInstId());
		ORM orm = ORM.create();
		// History rows stay, so fork entries remain countable after the end.
		orm.delete("wf_actinst", new QFilter[] { byInstance });
		orm.delete("wf_execution", new QFilter[] { byInstance });
		DynamicObject hi = orm.newDynamicObject("wf_hiprocinst");
		hi.set("id", procInstId);
		hi.set("state", state);
		hi.set("endtime", WfUtils.now());
		orm.update(hi);
	}

	/**
	 * Ends a task: its history copy takes the handle state and end time, its runtime rows go.
	 */
	public static void closeTask(TaskEntity task, String handleState) {
		DynamicObject hi = ORM.create().newDynamicObject("wf_hitaskinst");
		// The history row shares the task id through the copy made when the task was created.
		hi.set("id", task.getId());
		hi.set("handlestate", handleState);
		hi.set("endtime", WfUtils.now());
		ORM.create().update(hi);
		ORM.create().delete("wf_participant", new QFilter[] { new QFilter("taskid", "=", task.getId()) });
		Context.getProcessEngineConfiguration().getTaskEntityManager().delete(task);
	}

	/**
	 * Sets a process variable, replacing one of the same name.
	 */
	public static void setVariable(ExecutionEntity execution, String name, Object value) {
		EntityManager<VariableInstanceEntity> variables = Context.getProcessEngineConfiguration().getEntityManager("wf_variableinstance");
		List<VariableInstanceEntity> found = variables.findByQueryFilters(new QFilter[] {
				new QFilter("processinstanceid", "=", execution.getProcessInstanceId()), new QFilter("taskid", "=", null),
				new QFilter("name", "=", name) });
		// Only process-level variables (no task id) match; with several of one name, the first is
		// replaced.
		VariableInstanceEntity variable = found.isEmpty() ? variables.create() : found.get(0);
		variable.setName(name);
		variable.setProcessInstanceId(execution.getProcessInstanceId());
		variable.setExecutionId(execution.getId());
		variable.setValue(value);
		if (found.isEmpty()) {
			variables.insert(variable);
		} else {
			variables.update(variable);
		}
	}

	/**
	 * Inserts a copy of the object as a row of another entity, e.g. a task's history; gives the copy.
	 */
	public static DynamicObject copy(DynamicObject source, String entityName) {
		DynamicObject target = ORM.create().newDynamicObject(entityName);
		// Only properties the target declares and the source holds are carried over; the rest keep
		// the target's defaults.
		for (String property : target.getDataEntityType().getProperties()) {
			if (source.getValues().containsKey(property)) {
				target.set(property, source.get(property));
			}
		}
		ORM.create().insert(target);
		return target;
	}

	private static void endActivity(Long actInstId) {
		DynamicObject hi = ORM.create().newDynamicObject("wf_hiactinst");
		hi.set("id", actInstId);
		hi.set("endtime", WfUtils.now());
		ORM.create().update(hi);
		ORM.create().delete("wf_actinst", new QFilter[] { new QFilter("id", "=", actInstId) });
	}

	private static void createTask(ExecutionEntity execution, UserTask userTask) {
		CommandContext ctx = Context.getCommandContext();
		ProcessEngineConfigurationImpl cfg = ctx.getProcessEngineConfiguration();
		TaskEntity task = TaskBehaviorUtil.buildTaskEntity(execution, userTask);
		execution.setCurrentTaskOnly(task);
		// People assigned to the node (assignNextParticipant) take the place of the model's.
		Object assigned = execution.getVariable("dynParticipant_" + userTask.getId());
		// With an assignment the calculator is skipped, e.g. "1001, 1002" gives [1001, 1002].
		List<Long> userIds = assigned != null ? new ArrayList<>() : cfg.getParticipantCalculator().getNextTaskUsers(execution.getProcessDefinitionId(),
				execution.getProcessInstanceId(), userTask.getId(), execution.getBusinessKey(), execution, null, null,
				null, null);
		// Each trimmed comma-separated part must parse as a long, or the task is not created.
		for (String id : assigned == null ? new String[0] : assigned.toString().split(",")) {
			userIds.add(Long.valueOf(id.trim()));
		}
		boolean allowNone = userTask.getParticipant().isAllowNoneParticipant();
		// An empty list is allowed only where the node permits no participant.
		if (userIds.isEmpty() && !allowNone) {
			throw new KDBizException(WFErrorCode.stopProcessWhenNextPersonEmptyError());
		}
		TaskBehaviorUtil.updateParticipantVariable(task, userIds, allowNone);
		task.setSubject(TaskBehaviorUtil.getTaskSubject(userTask, task, execution.getBusinessKey(), execution.getEntityNumber()));
		// Subject and participants are set first, so the history copy below carries them with the
		// task id.
		cfg.getTaskEntityManager().insert(task);
		TaskBehaviorUtil.processVariables(userTask.getVariables(), userTask).forEach(task::setVariableLocal);
		copy(task.getDynamicObject(), "wf_hitaskinst");
		for (Long userId : userIds) {
			task.addUserIdentityLink(userId, "participant");
		}
		List<Long> coordinators = TaskBehaviorUtil.calcAutoCoordinatorIds(ctx, execution, task, userTask);
		if (coordinators != null) {
			for (Long userId : coordinators) {
				task.addUserIdentityLink(userId, "coordinate");
			}
		}
		TaskBehaviorUtil.taskDelegate(task, userIds, coordinators);
		if (userTask instanceof AuditTask) {
			TaskBehaviorUtil.calculateAuditPoint(execution, (AuditTask) userTask);
		}
		cfg.getExecutionEntityManager().update(execution);
		// Runs last, once the task, its links and delegation are in place.
		TaskBehaviorUtil.dispatchTaskAssignListener(task, userTask.getType());
	}
}
