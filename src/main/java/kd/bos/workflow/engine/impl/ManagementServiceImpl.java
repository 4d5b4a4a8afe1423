/*
 * Administers running process instances and workflow roles: ending or moving instances through
 * ProcessAgenda, switching instances between running and suspended, writing role rows with their
 * user entries, and checking whether an API operation may go ahead. Every write runs inside
 * execute, which hands the work a command context. Instance state changes go through setState,
 * which updates both the history row and the active flag of the instance's executions;
 * setStateByUserId adds the user's task-centre rules on top.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;

/**
 * The management service: administration of running process instances and workflow roles.
 */
public class ManagementServiceImpl extends ServiceImpl implements ManagementService {

	public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void abandonProcessInstance(long processInstanceId, ILocaleString reason) {
		// The instance ends with the fixed cause "abandoned"; an id with no execution is skipped
		// without error.
		execute(commandContext -> {
			ExecutionEntity execution = processEngineConfiguration.getExecutionEntityManager().findById(processInstanceId);
			if (execution != null) {
				ProcessAgenda.end(execution, "abandoned");
			}
			return null;
		});
	}

	@Override
	public void abandonProInstance(Long processInstanceId) {
		abandonProcessInstance(processInstanceId, null);
	}

	@Override
	public void activateProcessInstanceAndRuleByUserId(Long userId) {
		// Resumes the suspended instances in which the user participates and enables the user's
		// task-centre rules; the mirror of suspendProcessInstanceAndRuleByUserId.
		setStateByUserId(userId, "suspended", "running", "enable");
	}

	@Override
	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		// Only enabled roles (fenable '1') count; true when at least one entry row links the user
		// to a role of that number. Parameters bind in placeholder order: role number, then user
		// id.
		return DB.query("select e.fid from t_wf_roleentry e inner join t_wf_role r on e.froleid = r.fid where r.fnumber = ? and r.fenable = '1' and e.fuserid = ?",
				new Object[] { roleNumber, userId }).size() > 0;
	}

	@Override
	public void jumpToNode(Long processInstanceId, String destId, String srcId) {
		// Jumps without suspending and without a reason, so no operation log is written.
		jumpToNode(processInstanceId, destId, false, srcId, null);
	}

	@Override
	public void jumpToNode(Long processInstanceId, String destId, boolean suspended, String srcId) {
		jumpToNode(processInstanceId, destId, suspended, srcId, null);
	}

	@Override
	public void jumpToNode(Long processInstanceId, String destId, boolean suspended, String srcId,
			ILocaleString reason) {
		// The target id is looked up in the instance's own process model and cast to FlowNode, so
		// destId has to name a node; validateApi's jump check tests the same condition.
		execute(commandContext -> {
			ExecutionEntity execution = processEngineConfiguration.getExecutionEntityManager().findById(processInstanceId);
			Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), processInstanceId);
			ProcessAgenda.moveTo(execution, (FlowNode) process.getFlowElement(destId), "jump");
			// A log entry of type jump is written only when a reason is given; its owner is the
			// current request user and the reason goes into the opinion field.
			if (reason != null) {
				OperationLogEntity log = new OperationLogEntityImpl();
				log.setType("jump");
				log.setProcInstId(processInstanceId);
				log.setProcDefId(execution.getProcessDefinitionId());
				log.setBusinessKey(execution.getBusinessKey());
				log.setActivityId(destId);
				log.setOwnerId(Long.valueOf(RequestContext.get().getUserId()));
				log.getDynamicObject().set("opinion", reason);
				WfOperationLogUtil.recordOperationLog(commandContext, log);
			}
			// Suspension follows the move, so the instance first reaches the target node and is
			// then marked suspended with its executions inactive.
			if (suspended) {
				setState(processInstanceId, "suspended");
			}
			return null;
		});
	}

	@Override
	public void revokeSuspendProcessInstancesByIds(Object processInstanceIds, Long processInstanceId) {
		// Sets the instance back to running, which also flags its executions active again.
		setState(processInstanceId, "running");
	}

	@Override
	public void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString reason) {
		// Suspends the running instances in which the user participates and disables the user's
		// task-centre rules.
		setStateByUserId(userId, "running", "suspended", "disable");
	}

	@Override
	public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
		setState(processInstanceId, "suspended");
	}

	@Override
	public WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> roles) {
		// All roles are validated before anything is written: the first role with an empty number
		// or with unknown users returns at once with a message, success not set, and no role
		// saved.
		WorkflowRoleResult result = new WorkflowRoleResult();
		for (WorkflowRole role : roles) {
			if (WfUtils.isEmpty(role.getNumber())) {
				result.setMessage(ResManager.loadKDString("角色编码不能为空。", "ManagementServiceImpl_1", "bos-wf-engine"));
				return result;
			}
			List<Long> userIds = role.getUserIds() == null ? new ArrayList<>() : role.getUserIds();
			// Duplicates are dropped before comparing because each stored user is counted once:
			// ids [7, 7, 9] need 2 existing users, not 3.
			if (!userIds.isEmpty() && ORM.create().count("bos_user", new QFilter[] { new QFilter("id", "in", userIds) }) < new HashSet<>(userIds).size()) {
				result.setMessage(String.format(ResManager.loadKDString("角色[%s]的用户不存在。", "ManagementServiceImpl_2", "bos-wf-engine"), role.getNumber()));
				return result;
			}
		}
		execute(commandContext -> {
			ORM orm = ORM.create();
			for (WorkflowRole role : roles) {
				// Upsert by number: an existing role keeps its id and is updated; a new one gets a
				// generated id and is inserted, and only then is its number written.
				DynamicObjectCollection found = orm.query("wf_role", "id", new QFilter[] { new QFilter("number", "=", role.getNumber()) });
				DynamicObject row = orm.newDynamicObject("wf_role");
				row.set("id", found.isEmpty() ? orm.genLongId("wf_role") : found.get(0).getLong("id"));
				row.set("modifydate", WfUtils.now());
				if (role.getName() != null) {
					row.set("name", role.getName());
				}
				if (found.isEmpty()) {
					row.set("number", role.getNumber());
					orm.insert(row);
				} else {
					orm.update(row);
				}
				// A null user list keeps the role's current entries; an empty list removes them
				// all. A given list replaces the old entries, with seq numbered from 0 in list
				// order.
				if (role.getUserIds() != null) {
					orm.delete("wf_roleentry", new QFilter[] { new QFilter("roleid", "=", row.getPkValue()) });
					int seq = 0;
					for (Long userId : role.getUserIds()) {
						DynamicObject entry = orm.newDynamicObject("wf_roleentry");
						entry.set("id", orm.genLongId("wf_roleentry"));
						entry.set("roleid", row.getPkValue());
						entry.set("userid", userId);
						entry.set("seq", seq++);
						orm.insert(entry);
					}
				}
			}
			return null;
		});
		// Reached only when execute returns; an exception inside the role writes propagates
		// instead of yielding a result.
		result.setSuccess(true);
		return result;
	}

	/**
	 * Returns an error code when the operation may not proceed and null when it may; for jump on a
	 * suspended instance it returns the marker "suspended". For addsign the id is a task id mapped
	 * to its process instance; for every other operation it is already a process instance id.
	 */
	@Override
	public String validateApi(Long id, String operation, Object... params) {
		Long procInstId = id;
		if ("addsign".equals(operation)) {
			DynamicObjectCollection tasks = ORM.create().query("wf_task", "id,processinstanceid", new QFilter[] { new QFilter("id", "=", id) });
			if (tasks.isEmpty()) {
				return EngineAPIExceptionEnum.TASK_NOT_EXIST.getCode();
			}
			// params[0] has to be the AddSignInfo; its type must be addsignbefore or addsignafter,
			// and a missing info or type counts as a wrong type.
			String type = params.length > 0 && params[0] != null ? ((AddSignInfo) params[0]).getAddSignType() : null;
			if (!"addsignbefore".equals(type) && !"addsignafter".equals(type)) {
				return EngineAPIExceptionEnum.ADDSIGN_TYPE_ERROR.getCode();
			}
			procInstId = tasks.get(0).getLong("processinstanceid");
		}
		DynamicObjectCollection instances = ORM.create().query("wf_hiprocinst", "id,state,processdefinitionid", new QFilter[] { new QFilter("id", "=", procInstId) });
		if (instances.isEmpty()) {
			return EngineAPIExceptionEnum.PROCINST_NOT_EXIST.getCode();
		}
		String state = instances.get(0).getString("state");
		// preComputor only needs the instance to exist, so ended instances pass too.
		if ("preComputor".equals(operation)) {
			return null;
		}
		// Any state other than running or suspended counts as ended.
		if (!"running".equals(state) && !"suspended".equals(state)) {
			return EngineAPIExceptionEnum.PROCINST_ENDED.getCode();
		}
		boolean suspended = "suspended".equals(state);
		// revoke is allowed only on a suspended instance.
		if ("revoke".equals(operation)) {
			return suspended ? null : EngineAPIExceptionEnum.PROCINST_NOT_SUSPENDED.getCode();
		}
		if ("jump".equals(operation)) {
			Process process = ProcessDefinitionUtil.getProcess(instances.get(0).getLong("processdefinitionid"), procInstId);
			for (int i = 0; i < params.length; i++) {
				// params are node ids: the first may be empty, while each later one, and a
				// non-empty first, must name a FlowNode of the instance's model; e.g. ("", "n2")
				// passes when n2 is a node, and ("x") fails when x is a flow or unknown.
				if ((i > 0 || WfUtils.isNotEmpty((String) params[i])) && !(process.getFlowElement((String) params[i]) instanceof FlowNode)) {
					return EngineAPIExceptionEnum.NODE_NOT_EXIST.getCode();
				}
			}
			// A suspended instance may still jump; it gets the marker "suspended" instead of an
			// error code.
			return suspended ? "suspended" : null;
		}
		// On a suspended instance every other operation except abort is refused; on a running one
		// they all pass.
		return suspended && !"abort".equals(operation) ? EngineAPIExceptionEnum.PROCINST_SUSPENDED.getCode() : null;
	}

	/**
	 * Sets the state ("running", "suspended") of a process instance: its history row and whether its
	 * executions are active.
	 */
	private void setState(Long processInstanceId, String state) {
		// The instance row is updated from a new object carrying only id and state. Executions are
		// flagged active only for "running"; any other state, e.g. "suspended", sets isactive
		// false.
		execute(commandContext -> {
			DynamicObject instance = ORM.create().newDynamicObject("wf_hiprocinst");
			instance.set("id", processInstanceId);
			instance.set("state", state);
			ORM.create().update(instance);
			for (ExecutionEntity execution : processEngineConfiguration.getExecutionEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) })) {
				execution.getDynamicObject().set("isactive", "running".equals(state));
				processEngineConfiguration.getExecutionEntityManager().update(execution);
			}
			return null;
		});
	}

	/**
	 * Moves the instances in which the user has an open task from one state to the other, and sets
	 * the user's task-centre rules' state.
	 */
	private void setStateByUserId(Long userId, String from, String to, String ruleState) {
		execute(commandContext -> {
			List<Object> procInstIds = new ArrayList<>();
			// Every instance with a participant row for the user is collected, duplicates
			// included; the state filter then keeps only those in the from state, so an instance
			// already in the target state is left as it is.
			for (DynamicObject participant : ORM.create().query("wf_participant", "processinstanceid",
					new QFilter[] { new QFilter("userid", "=", userId) })) {
				procInstIds.add(participant.getLong("processinstanceid"));
			}
			for (DynamicObject instance : ORM.create().query("wf_hiprocinst", "id", new QFilter[] {
					new QFilter("id", "in", procInstIds), new QFilter("state", "=", from) })) {
				setState(instance.getLong("id"), to);
			}
			// The user's rules are updated by plain SQL whether or not any instance changed state.
			DB.execute("update t_wf_taskcenterrule set factivitstate = ? where fuserid = ?", new Object[] { ruleState, userId });
			return null;
		});
	}
}
