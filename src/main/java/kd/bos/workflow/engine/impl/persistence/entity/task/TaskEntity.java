package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * A to-do task of a user task or audit task node, with its participant links and variables.
 */
public interface TaskEntity extends TaskInfo, VariableScope, Entity {

	/**
	 * The execution the task runs on, loaded by its id when not set.
	 */
	ExecutionEntity getExecution();

	/**
	 * Sets the cached execution only. executionid is left as it is, so the two can differ.
	 */
	void setExecution(ExecutionEntity execution);

	/**
	 * The root execution, reached through the task's execution; without one, looked up by the
	 * process instance id.
	 */
	ExecutionEntity getProcessInstance();

	/**
	 * Looked up again on every call; the result is not kept.
	 */
	TaskEntity getParentTaskInstance();

	/**
	 * The participant links of the task, loaded once.
	 */
	List<IdentityLinkEntity> getIdentityLinks();

	/**
	 * Stores a new link of the user to the task, with its history copy, and adds it to the links.
	 */
	IdentityLinkEntity addUserIdentityLink(Long userId, String type);

	/**
	 * The users of the links of type "participant".
	 */
	Set<Long> getParticipants();

	/**
	 * Adds variables kept in memory only, found first by getVariable.
	 */
	void setTransientVariablesLocal(Map<String, Object> variables);

	/**
	 * Stores a variable of this task, replacing the one of that name.
	 */
	void setVariableLocal(String variableName, Object value);

	/**
	 * True unless the display flag is stored as false. An unset flag counts as shown.
	 */
	boolean isDisplay();

	ILocaleString getName();

	void setName(ILocaleString name);

	void setSubject(ILocaleString subject);

	void setDescription(String description);

	String getTaskDefinitionKey();

	void setTaskDefinitionKey(String taskDefinitionKey);

	Long getProcessDefinitionId();

	void setProcessDefinitionId(Long processDefinitionId);

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	/**
	 * Stores the id only. An execution already cached through setExecution is not replaced.
	 */
	void setExecutionId(Long executionId);

	/**
	 * The id that getParentTaskInstance looks up.
	 */
	Long getParentTaskId();

	void setProcessType(String processType);

	String getCategory();

	void setCategory(String category);

	String getSource();

	void setSource(String source);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	void setEntityName(ILocaleString entityName);

	void setBillType(String billType);

	String getBillNo();

	void setBillNo(String billNo);

	void setBizTraceNo(String bizTraceNo);

	void setDueDate(Date dueDate);

	void setPriority(int priority);

	void setFormKey(String formKey);

	void setMobileFormKey(String mobileFormKey);

	void setProcessingPage(String processingPage);

	void setProcessingMobilePage(String processingMobilePage);

	void setExecutionType(String executionType);

	void setHandleState(String handleState);

	void setEndType(String endType);

	void setStarterId(Long starterId);

	void setStartName(ILocaleString startName);

	void setStartNameFormat(ILocaleString startNameFormat);

	void setSenderId(String senderId);

	void setSenderName(ILocaleString senderName);

	void setSenderNameFormat(ILocaleString senderNameFormat);

	/**
	 * False hides the task from the to-do list.
	 */
	void setDisplay(boolean display);

	void setYzjGroupId(String yzjGroupId);

	void setValidateOperation(String validateOperation);

	void setControl(String control);

	void setGroupNumber(Long groupNumber);
}
