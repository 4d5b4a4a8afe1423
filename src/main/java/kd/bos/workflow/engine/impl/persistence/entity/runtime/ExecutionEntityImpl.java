/*
 * Reads an execution's stored properties and reaches its related rows. getParent,
 * getProcessInstance and getCurrentTask fetch the execution or task manager from Context on first
 * use and cache the result in a field, so later calls skip the query. getVariable checks the
 * in-memory transient map first, then stored process-level variables. setCurrentTaskOnly keeps the
 * cached task and "currenttaskid" in step. The lazy loaders need a process engine configuration in
 * Context when they first run.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * An execution, stored in t_wf_execution. Its parent, process instance and current task are loaded
 * once when first asked for; transient variables live only in memory.
 */
public class ExecutionEntityImpl extends AbstractEntity implements ExecutionEntity {

	/**
	 * Static, so one variable manager serves every execution object; only getVariable uses it.
	 */
	private static final EntityManagerImpl<VariableInstanceEntity> VARIABLES = new EntityManagerImpl<>(
			"wf_variableinstance", VariableInstanceEntityImpl::new);

	/**
	 * Kept per object and never stored, so a fresh copy loaded by id starts with an empty map.
	 */
	private final Map<String, Object> transientVariables = new HashMap<>();
	private ExecutionEntity parent;
	private ExecutionEntity processInstance;
	private TaskEntity currentTask;

	public ExecutionEntityImpl() {
		super("wf_execution");
	}

	@Override
	public Long getProcessInstanceId() {
		return getLong("processinstanceid");
	}

	@Override
	public Long getProcessDefinitionId() {
		return getLong("processdefinitionid");
	}

	@Override
	public String getBusinessKey() {
		return getString("businesskey");
	}

	@Override
	public String getActivityId() {
		return getString("activityid");
	}

	@Override
	public String getCurrentActivityId() {
		return getActivityId();
	}

	@Override
	public Long getCurrentActInstId() {
		return getLong("currentactinstid");
	}

	@Override
	public String getEntityNumber() {
		return getString("entitynumber");
	}

	@Override
	public String getBillNo() {
		return getString("billno");
	}

	@Override
	public Long getStartUserId() {
		return getLong("startuserid");
	}

	@Override
	public ILocaleString getStarUserNameFormat() {
		return getLocaleString("starusernameformat");
	}

	@Override
	public Long getMainOrgId() {
		return getLong("mainorgid");
	}

	@Override
	public String getProcessType() {
		return getString("processtype");
	}

	@Override
	public boolean isBillExecution() {
		return getBoolean("isbillexecution");
	}

	@Override
	public ExecutionEntity getParent() {
		Long parentId = getLong("parentid");
		// A parent id of null or 0 counts as no parent, so a root execution gets null. Once
		// cached, the field is not refreshed if "parentid" changes later.
		if (parent == null && parentId != null && parentId != 0L) {
			parent = Context.getProcessEngineConfiguration().getExecutionEntityManager().findById(parentId);
		}
		return parent;
	}

	@Override
	public ExecutionEntity getProcessInstance() {
		Long processInstanceId = getProcessInstanceId();
		// A null instance id, or one equal to this execution's own id, marks the root. For
		// example, execution 100 with processinstanceid 100 returns itself without a query.
		if (processInstanceId == null || processInstanceId.equals(getId())) {
			return this;
		}
		if (processInstance == null) {
			processInstance = Context.getProcessEngineConfiguration().getExecutionEntityManager()
					.findById(processInstanceId);
		}
		return processInstance;
	}

	@Override
	public FlowElement getCurrentFlowElement() {
		// The model is looked up by both definition and instance id. A null model yields a null
		// element instead of an exception.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(getProcessDefinitionId(), getProcessInstanceId());
		return bpmnModel == null ? null : bpmnModel.getFlowElement(getActivityId());
	}

	@Override
	public TaskEntity getCurrentTask() {
		Long taskId = getCurrentTaskId();
		// Same rule as getParent: a task id of null or 0 means there is no current task.
		if (currentTask == null && taskId != null && taskId != 0L) {
			currentTask = Context.getProcessEngineConfiguration().getTaskEntityManager().findById(taskId);
		}
		return currentTask;
	}

	@Override
	public Long getCurrentTaskId() {
		return getLong("currenttaskid");
	}

	@Override
	public void setCurrentTaskOnly(TaskEntity task) {
		// Sets the cache and the id together, so getCurrentTask does not later load a different
		// task by a stale id. A null task clears both.
		currentTask = task;
		set("currenttaskid", task == null ? null : task.getId());
	}

	/**
	 * A transient variable, else the stored process variable of that name.
	 */
	@Override
	public Object getVariable(String variableName) {
		if (transientVariables.containsKey(variableName)) {
			return transientVariables.get(variableName);
		}
		// The "taskid" = null filter keeps the lookup to process-level variables, so a task-local
		// variable of the same name is not returned. If several rows match, the first one wins.
		List<VariableInstanceEntity> variables = VARIABLES.findByQueryFilters(new QFilter[] {
				new QFilter("processinstanceid", "=", getProcessInstanceId()), new QFilter("taskid", "=", null),
				new QFilter("name", "=", variableName) });
		return variables.isEmpty() ? null : variables.get(0).getValue();
	}

	@Override
	public Object getTransientVariable(String variableName) {
		return transientVariables.get(variableName);
	}

	@Override
	public void setTransientVariable(String variableName, Object value) {
		transientVariables.put(variableName, value);
	}

	@Override
	public void removeTransientVariable(String variableName) {
		transientVariables.remove(variableName);
	}
}
