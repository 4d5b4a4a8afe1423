/*
 * Extends IWorkflowService with access to the engine's services and with bill-level calls:
 * triggering and starting processes, task lists, completing, withdrawing, circulating and
 * add-signing tasks, process definition and scheme lookups, suspending, aborting and jumping
 * instances, and role updates. ServiceFactory hands out a single WorkflowServiceImpl for both this
 * interface and IWorkflowService, so the same object answers both names.
 */
package kd.bos.workflow.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;

/**
 * The workflow service the platform calls: the engine's services, and the process, task and
 * approval operations on bills.
 */
public interface WorkflowService extends IWorkflowService {

	/**
	 * These give the engine's five services directly, while getService below is typed by the class
	 * passed in.
	 */
	RuntimeService getRuntimeService();

	RepositoryService getRepositoryService();

	HistoryService getHistoryService();

	TaskService getTaskService();

	ManagementService getManagementService();

	<T> T getService(Class<T> clazz);

	/**
	 * Each entry is a MessageServiceConfig carrying number, name and enable flag.
	 */
	List<MessageServiceConfig> getMessageServiceConfigs();

	/**
	 * This overload takes the bills themselves; WfTestSupport.submit instead calls an overload
	 * given the bill id, operation and entity number, wrapped in TX.required() as a bill operation
	 * is.
	 */
	void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> variable);

	boolean inProcess(String businessKey);

	void updateTrdRelatedProcComment(String relationValue, Comment comment);

	/**
	 * Comment is an interface, so this is how a caller gets an instance to fill through its
	 * setters and hand to updateTrdRelatedProcComment.
	 */
	Comment createNewComment();

	/**
	 * start and limit are primitive ints here, while getApplyedProcessAssistantCollection takes
	 * Integer and so also accepts null.
	 */
	DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap,
			String orderBy);

	DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String uid, Map<String, String> sqlFilterMap);

	void startProcessInstanceByKeyAndVersion(String busId, String processKey, String version,
			Map<String, Object> variables);

	List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean legacyReturn);

	/**
	 * The per-task outcome comes back in a BatchOperateResult: successIds plus an errors map keyed
	 * by task id that keeps insertion order by default.
	 */
	BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId,
			ILocaleString circulationMsg);

	List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId);

	Object getProcessCategoryData();

	void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfigObject);

	void applyRuleToExistTask(Long userId, Long ruleId, String sence);

	DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter);

	String addSign(Long taskId, AddSignInfo addSignInfo);

	/**
	 * The record exposes the instance id and one map per predicted node; IPreComputorRecord does
	 * not type the keys of those maps.
	 */
	IPreComputorRecord getPreComputorRecord(Long procInstId);

	void addExistTaskToFold(Long userId, Long folderId, boolean async);

	/**
	 * A bill can serve as the scope through BusinessModelVariableScope, as
	 * GetNextUseableUserTaskNodeUtil does when it picks flows.
	 */
	boolean hasTrueCondition(String expression, VariableScope variableScope);

	/**
	 * decOptionNumber is a decision option's number, for example "Consent" or "Reject" in graphs
	 * built by WfTestSupport.audit.
	 */
	void completeTaskForNewPage(Long taskId, Long userId, String decOptionNumber, String auditMessage,
			Map<String, Object> variables);

	void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, List<Map<String, Object>> attch,
			Long userId);

	void withdrawTaskByBusinessKeyAndUserId(String businessKey, Long userId);

	List<String> getArchiveRouteKeys(String archiveEntity,
			List<ArchiveRouteIndexCondition> archiveRouteIndexConditions);

	Map<String, Object> withdrawTransferTask(Long taskId, Long ownerId);

	void withdrawTask(Long taskId, Long userId);

	void withdrawCoordinateTaskReply(Long historicTaskId, Long userId);

	List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber);

	Map<String, Object> getProcDefById(Long procDefId);

	void disableProcess(Long procDefId);

	void enableProcess(Long procDefId);

	Map<String, Object> getProcSchemeBySchemeId(Long schemeId);

	Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber);

	List<WFFlowElement> getProcElementsByProcDefId(Long procDefId);

	List<WFFlowElement> getProcElementsBySchemeId(Long schemeId);

	List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber);

	List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId);

	Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version);

	Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys);

	void suspendProcessInstanceByProcessInstanceId(Long processInstanceId);

	void revokeSuspendProcessInstancesByIds(Long processInstanceId);

	void abortProcessInstance(Long procInstId);

	/**
	 * The destination node id comes before the source id.
	 */
	void jumpToNode(Long procInstId, String destId, String srcId);

	/**
	 * This keeps jumpToNode's argument order and adds a localizable reason.
	 */
	void jumpToNodeWithReason(Long procInstId, String destId, String srcId, ILocaleString reason);

	WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> roles);

	/**
	 * Unlike inProcess, this takes the entity number along with the business key.
	 */
	Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);
}
