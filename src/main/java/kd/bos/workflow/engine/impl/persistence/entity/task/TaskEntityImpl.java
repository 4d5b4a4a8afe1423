/*
 * Reads and writes a task's stored properties and reaches its related data. The execution and the
 * participant links are fetched through managers from Context on first use and cached, while the
 * process instance and the parent task are queried on each call. Variables resolve in layers: the
 * transient map, then this task's stored variables, then the execution's getVariable. Because a
 * new link is appended to the cached list, getParticipants sees it without a reload. All loaders
 * and writers need a process engine configuration in Context.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityImpl;

/**
 * A task, stored in t_wf_task. Its execution and links are loaded once when first asked for;
 * transient variables live only in memory, task variables in t_wf_variableinstance.
 */
public class TaskEntityImpl extends AbstractEntity implements TaskEntity {

	/**
	 * Static, so one variable manager is shared by every task object; setVariableLocal and
	 * getVariable use it.
	 */
	private static final EntityManagerImpl<VariableInstanceEntity> VARIABLES = new EntityManagerImpl<>(
			"wf_variableinstance", VariableInstanceEntityImpl::new);

	/**
	 * Filled only by setTransientVariablesLocal; this class never stores or clears it.
	 */
	private final Map<String, Object> transientVariablesLocal = new HashMap<>();
	private ExecutionEntity execution;
	/**
	 * Null until the first getIdentityLinks call. After that, the same list is returned and
	 * extended by addUserIdentityLink.
	 */
	private List<IdentityLinkEntity> identityLinks;

	public TaskEntityImpl() {
		super("wf_task");
	}

	@Override
	public ExecutionEntity getExecution() {
		Long executionId = getLong("executionid");
		// Only a null id skips the query; unlike the loaders in ExecutionEntityImpl, 0 is not
		// treated as absent. An execution given through setExecution wins over the stored id.
		if (execution == null && executionId != null) {
			execution = Context.getProcessEngineConfiguration().getExecutionEntityManager().findById(executionId);
		}
		return execution;
	}

	@Override
	public void setExecution(ExecutionEntity execution) {
		// Replaces only the cached object; "executionid" is left as it was, so the stored link
		// changes only through setExecutionId.
		this.execution = execution;
	}

	@Override
	public ExecutionEntity getProcessInstance() {
		ExecutionEntity taskExecution = getExecution();
		// Prefers the execution's own navigation, which returns the execution itself when it is
		// the root. Without an execution, it queries by the stored process instance id.
		if (taskExecution != null) {
			return taskExecution.getProcessInstance();
		}
		return Context.getProcessEngineConfiguration().getExecutionEntityManager().findById(getProcessInstanceId());
	}

	@Override
	public TaskEntity getParentTaskInstance() {
		// Queries on every call; the result is not cached.
		return Context.getProcessEngineConfiguration().getTaskEntityManager().findById(getParentTaskId());
	}

	@Override
	public List<IdentityLinkEntity> getIdentityLinks() {
		if (identityLinks == null) {
			// Loaded once in "id" order. A link added through another task object after this load
			// is not seen by this object.
			identityLinks = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("taskid", "=", getId()) }, "id");
		}
		return identityLinks;
	}

	@Override
	public IdentityLinkEntity addUserIdentityLink(Long userId, String type) {
		// Loaded before the insert. A list loaded after it could already hold the new row, and the
		// append below would then add it twice.
		List<IdentityLinkEntity> links = getIdentityLinks();
		ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration();
		IdentityLinkEntity link = configuration.getIdentityLinkEntityManager().create();
		link.setTaskId(getId());
		link.setProcessInstanceId(getProcessInstanceId());
		link.setUserId(userId);
		link.setType(type);
		// A new link always starts shown in the user's to-do list.
		link.setDisplay(Boolean.TRUE);
		configuration.getIdentityLinkEntityManager().insert(link);
		HistoricIdentityLinkEntityImpl historicLink = new HistoricIdentityLinkEntityImpl();
		// Copied after the insert, so the history row gets every value the link holds at that
		// point, id included.
		historicLink.getDynamicObject().getValues().putAll(link.getDynamicObject().getValues());
		configuration.getHistoricIdentityLinkEntityManager().insert(historicLink);
		// Appended last, so an insert that throws leaves the cached list unchanged.
		links.add(link);
		return link;
	}

	@Override
	public Set<Long> getParticipants() {
		Set<Long> participants = new HashSet<>();
		for (IdentityLinkEntity link : getIdentityLinks()) {
			// Only links typed exactly "participant" count, and the set removes repeats. For
			// example, links (7, participant), (7, participant) and (8, coordinate) give {7}.
			if ("participant".equals(link.getType())) {
				participants.add(link.getUserId());
			}
		}
		return participants;
	}

	@Override
	public void setTransientVariablesLocal(Map<String, Object> variables) {
		// Later calls add keys or overwrite existing ones; a null map makes putAll throw.
		transientVariablesLocal.putAll(variables);
	}

	@Override
	public void setVariableLocal(String variableName, Object value) {
		// Updates the value of the first row found with this name for this task, else inserts a
		// new row. An update changes only the value and type; the row keeps its other ids.
		List<VariableInstanceEntity> found = VARIABLES.findByQueryFilters(localVariableFilters(variableName));
		if (!found.isEmpty()) {
			found.get(0).setValue(value);
			VARIABLES.update(found.get(0));
			return;
		}
		VariableInstanceEntity variable = VARIABLES.create();
		variable.setName(variableName);
		variable.setTaskId(getId());
		variable.setProcessInstanceId(getProcessInstanceId());
		// Reads the raw "executionid" property instead of calling getExecution, so no execution
		// gets loaded here.
		variable.setExecutionId(getLong("executionid"));
		variable.setValue(value);
		VARIABLES.insert(variable);
	}

	/**
	 * A transient variable, else a variable of this task, else the variable of its execution.
	 */
	@Override
	public Object getVariable(String variableName) {
		// Checks containsKey rather than get, so a transient variable set to null still hides the
		// stored one and returns null.
		if (transientVariablesLocal.containsKey(variableName)) {
			return transientVariablesLocal.get(variableName);
		}
		List<VariableInstanceEntity> found = VARIABLES.findByQueryFilters(localVariableFilters(variableName));
		if (!found.isEmpty()) {
			return found.get(0).getValue();
		}
		ExecutionEntity taskExecution = getExecution();
		// With no execution, for example a null executionid, the lookup stops and returns null.
		return taskExecution == null ? null : taskExecution.getVariable(variableName);
	}

	private QFilter[] localVariableFilters(String variableName) {
		// Matches on task id and name only; setVariableLocal and getVariable share this filter, so
		// both see the same row.
		return new QFilter[] { new QFilter("taskid", "=", getId()), new QFilter("name", "=", variableName) };
	}

	/**
	 * A task shows in the to-do list unless hidden.
	 */
	@Override
	public boolean isDisplay() {
		Boolean display = getBooleanObject("isdisplay");
		// An unset (null) flag counts as shown; only an explicit false hides the task.
		return display == null || display;
	}

	@Override
	public ILocaleString getName() {
		return getLocaleString("name");
	}

	@Override
	public void setName(ILocaleString name) {
		set("name", name);
	}

	@Override
	public void setSubject(ILocaleString subject) {
		set("subject", subject);
	}

	@Override
	public void setDescription(String description) {
		set("description", description);
	}

	@Override
	public String getTaskDefinitionKey() {
		return getString("taskdefinitionkey");
	}

	@Override
	public void setTaskDefinitionKey(String taskDefinitionKey) {
		set("taskdefinitionkey", taskDefinitionKey);
	}

	@Override
	public Long getProcessDefinitionId() {
		return getLong("processdefinitionid");
	}

	@Override
	public void setProcessDefinitionId(Long processDefinitionId) {
		set("processdefinitionid", processDefinitionId);
	}

	@Override
	public Long getProcessInstanceId() {
		return getLong("processinstanceid");
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		set("processinstanceid", processInstanceId);
	}

	@Override
	public void setExecutionId(Long executionId) {
		set("executionid", executionId);
	}

	@Override
	public Long getParentTaskId() {
		return getLong("parenttaskid");
	}

	@Override
	public void setProcessType(String processType) {
		set("processtype", processType);
	}

	@Override
	public String getCategory() {
		return getString("category");
	}

	@Override
	public void setCategory(String category) {
		set("category", category);
	}

	@Override
	public String getSource() {
		return getString("source");
	}

	@Override
	public void setSource(String source) {
		set("source", source);
	}

	@Override
	public String getBusinessKey() {
		return getString("businesskey");
	}

	@Override
	public void setBusinessKey(String businessKey) {
		set("businesskey", businessKey);
	}

	@Override
	public String getEntityNumber() {
		return getString("entitynumber");
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		set("entitynumber", entityNumber);
	}

	@Override
	public void setEntityName(ILocaleString entityName) {
		set("entityname", entityName);
	}

	@Override
	public void setBillType(String billType) {
		set("billtype", billType);
	}

	@Override
	public String getBillNo() {
		return getString("billno");
	}

	@Override
	public void setBillNo(String billNo) {
		set("billno", billNo);
	}

	@Override
	public void setBizTraceNo(String bizTraceNo) {
		set("biztraceno", bizTraceNo);
	}

	@Override
	public void setDueDate(Date dueDate) {
		set("duedate", dueDate);
	}

	@Override
	public void setPriority(int priority) {
		set("priority", priority);
	}

	@Override
	public void setFormKey(String formKey) {
		set("formkey", formKey);
	}

	@Override
	public void setMobileFormKey(String mobileFormKey) {
		set("mobileformkey", mobileFormKey);
	}

	@Override
	public void setProcessingPage(String processingPage) {
		set("processingpage", processingPage);
	}

	@Override
	public void setProcessingMobilePage(String processingMobilePage) {
		set("processingmobilepage", processingMobilePage);
	}

	@Override
	public void setExecutionType(String executionType) {
		set("executiontype", executionType);
	}

	@Override
	public void setHandleState(String handleState) {
		set("handlestate", handleState);
	}

	@Override
	public void setEndType(String endType) {
		set("endtype", endType);
	}

	@Override
	public void setStarterId(Long starterId) {
		set("starterid", starterId);
	}

	@Override
	public void setStartName(ILocaleString startName) {
		set("startname", startName);
	}

	@Override
	public void setStartNameFormat(ILocaleString startNameFormat) {
		set("startnameformat", startNameFormat);
	}

	@Override
	public void setSenderId(String senderId) {
		set("senderid", senderId);
	}

	@Override
	public void setSenderName(ILocaleString senderName) {
		set("sendername", senderName);
	}

	@Override
	public void setSenderNameFormat(ILocaleString senderNameFormat) {
		set("sendernameformat", senderNameFormat);
	}

	/**
	 * Always writes a concrete true or false, so after this call isDisplay no longer sees a null
	 * flag.
	 */
	@Override
	public void setDisplay(boolean display) {
		set("isdisplay", display);
	}

	@Override
	public void setYzjGroupId(String yzjGroupId) {
		set("yzjgroupid", yzjGroupId);
	}

	@Override
	public void setValidateOperation(String validateOperation) {
		set("validateoperation", validateOperation);
	}

	@Override
	public void setControl(String control) {
		set("control", control);
	}

	@Override
	public void setGroupNumber(Long groupNumber) {
		set("groupnumber", groupNumber);
	}
}
