/*
 * Declares the task side of the engine and keeps no state or call order of its own: each call
 * names its target by a task id, by a process instance id (often with an activity id for one
 * node), or by a business key, which in this package is the bill's id as text. Many operations
 * come as overload pairs where the longer form adds an explicit user id, a dynInfo map or a
 * variables map. Batch forms take id lists, arrays or comma-joined id strings.
 */
package kd.bos.workflow.engine;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskQuery;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * Tasks: handling (complete, transfer, coordinate, circulate, withdraw, add sign), comments,
 * approval records, operation logs and the queries of the task centre.
 */
public interface TaskService {

	void addComment(Comment comment);

	/**
	 * Takes the same Comment as addComment, plus a variables map.
	 */
	void addCommentWithAttachment(Comment comment, Map<String, Object> variables);

	/**
	 * Joint audit participants are addressed by business key and node id, not by task id;
	 * removeJointAuditParticipants takes the same pair and user ids, without the variables map.
	 */
	void addJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds,
			Map<String, String> variables);

	/**
	 * The task form; addSignByAdmin reaches a node by process instance id and activity id instead
	 * of a task id, and both return a String.
	 */
	String addSign(Long taskId, AddSignInfo addSignInfo);

	String addSignByAdmin(Long processInstanceId, String activityId, AddSignInfo addSignInfo);

	/**
	 * Clearing by task takes a type string; the admin form below takes none and addresses the node
	 * by instance and activity id.
	 */
	String addSignClear(Long taskId, String type);

	String addSignClearByAdmin(Long processInstanceId, String activityId);

	void addTrdComment(ThirdCommentInfo thirdCommentInfo);

	/**
	 * Transfers the tasks ("id,id") to the users ("id,id").
	 */
	void adminTransferTasks(String taskIds, String userIds, ILocaleString opinion, boolean transferSubscribe);

	/**
	 * Participants here are String values under String keys, unlike the Long user ids most other
	 * methods take.
	 */
	void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants);

	void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables);

	/**
	 * One operation name serves every business key in the array; withdrawProcess is the single-key
	 * form and withdrawByProcessInstanceId the form keyed by instance id.
	 */
	void batchWithdrawProcess(String[] businessKeys, String operationName);

	Map<String, List<String>> canWithdraw(DynamicObject[] objs);

	/**
	 * Same result shape as canWithdraw, but for one instance id instead of bills.
	 */
	Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId);

	String completeWithCheck(Long taskId, Long userId, Map<String, Object> variables);

	TaskQuery createTaskQuery();

	Map<String, Object> enterSensitiveFieldCmd(String entityId, DynamicObject[] dataEntities, String operationKey,
			Map<String, Object> variables, String category, boolean fromApi);

	void executeFodler(Long userId, Long folderId, boolean async);

	void executeTaskRule(Long userId, Long ruleId, boolean async);

	Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long userId,
			boolean checkTaskParticipant);

	/**
	 * The business-key form of findOperationLogByProcInstId; both take the selected fields and the
	 * order as plain strings.
	 */
	List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey, String fields, String orderBy);

	List<OperationLogEntity> findOperationLogByProcInstId(Long processInstanceId, String fields, String orderBy);

	List<TaskEntity> findTasksByFilter(QFilter[] filters);

	List<Map<String, Object>> getAddressAndPreCompute(String operation, String entityNumber, String businessKey);

	List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey);

	/**
	 * Takes the same filter arguments as getApplyedTaskForProcessAssistant; this form returns a
	 * DynamicObjectCollection, that one plain maps.
	 */
	DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, Object paramFilter, String beginDate, String endDate,
			String entityName);

	List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, Object paramFilter, String beginDate, String endDate,
			String entityName);

	/**
	 * Paged by int start and limit; filterSql comes with a separate List<Object> params, and the
	 * to-do and history forms also take terminalType and orderBy.
	 */
	DynamicObjectCollection getApplyTasksDataForApi(int start, int limit, String userId, String filterSql,
			List<Object> params);

	List<WFDecisionOption> getApprovalDecisionOptions(Long taskId);

	List<Long> getApproverByBusinessKey(String businessKey);

	/**
	 * Batch form of getApproverByBusinessKey, returning the lists under String keys.
	 */
	Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys);

	List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type);

	List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId);

	List<Long> getAutoCoorinateUsers(Long taskId);

	BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String type);

	Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber);

	List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams params);

	List<Map<String, String>> getCommentForPrint(String businessKey);

	DynamicObjectCollection getCommentsByTaskId(Long taskId);

	List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey);

	/**
	 * Batch form of the single-key lookup above, returning a list of comments per String key.
	 */
	Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businessKeys);

	DynamicObjectCollection getHistoryTasksDataForApi(int start, int limit, String userId, String filterSql,
			String terminalType, List<Object> params, String orderBy);

	Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

	List<Map<String, Object>> getNextMandatoryNodes(Long taskId);

	Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber);

	List<Map<String, Object>> getNextUserTaskNode(String businessKey);

	/**
	 * The model-level overload: the node, the task and the variables are given directly instead of
	 * a business key.
	 */
	List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskEntity task, Map<String, Object> variables);

	List<OperationLogEntity> getOperationLogByTaskId(Long taskId);

	List<OperationLogEntity> getOperationLogs(Long processInstanceId, String type);

	Map<String, Object> getPageVariables(Long taskId);

	IPreComputorRecord getPreComputorRecord(Long processInstanceId);

	Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String bizIdentifyKeys,
			Map<String, Object> printParam);

	/**
	 * The count and data calls for the API share ProcessDataEntityQueryParams, so a page and its
	 * total can be built from one params object.
	 */
	List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams params);

	Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entityNumber, String businessKey);

	Long getProcessDataCountForApi(ProcessDataEntityQueryParams params);

	DynamicObjectCollection getProcessDataForApi(ProcessDataEntityQueryParams params);

	ILocaleString getProcessSubjectByBusinessKey(String businessKey);

	/**
	 * One form takes a definition id with the bill object, the other only the business key.
	 */
	List<Map<String, Object>> getProcessWindow(Long processDefinitionId, DynamicObject bill);

	List<Map<String, Object>> getProcessWindow(String businessKey);

	List<WFFlowNode> getRejectedPreNode(Long taskId);

	/**
	 * Inner nodes are listed by instance and activity id; rejectToInnerNode then takes the chosen
	 * ids as innerNodeIds together with its task id.
	 */
	List<Map<String, Object>> getRejectInnerNodes(Long processInstanceId, String activityId);

	List<WFRejectNodesModel> getRejectNode(Long taskId, String decisionOptionNumber);

	TaskInfo getTask(Long taskId);

	Long getTaskCenterDataCount(String userId, String type, Object paramFilter, String filterSql,
			List<Object> params);

	Map<String, Integer> getTaskCountForProcessAssistant(String userId);

	Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

	Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId, Long userId);

	DynamicObjectCollection getTasksDataForApi(int start, int limit, String userId, String filterSql,
			String terminalType, List<Object> params, String orderBy);

	List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount);

	Map<String, Object> getWfAssignPersons(String formId, String operationKey, DynamicObject dataEntity,
			Map<String, Object> params);

	List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String type);

	/**
	 * The overloads differ in what they take besides the business key: an instance id with audit
	 * params, or an entity number with a legacyReturn flag; the API form takes the instance id as
	 * Object.
	 */
	List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, Long processInstanceId,
			Map<String, Object> auditParams);

	List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, String entityNumber, boolean legacyReturn);

	List<IApprovalRecordGroup> queryApprovalRecordForApi(Object processInstanceId, String businessKey);

	void rejectToInnerNode(Long taskId, Long userId, String decisionOptionNumber, String auditMessage,
			List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables);

	void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds);

	void setDynParticipantVari(Long taskId, List<Map<String, String>> participants);

	/**
	 * Suspends (or activates again) the tasks for the user.
	 */
	Map<String, Object> suspendTaskById(List<Long> taskIds, Long userId, ILocaleString reason, boolean suspend);

	/**
	 * The argument order differs from taskCirculation: here senderUserId comes before
	 * circulationMsg, there after it.
	 */
	BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId,
			ILocaleString circulationMsg);

	Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString circulationMsg,
			Long senderUserId);

	void taskCoordinateReply(Long taskId, ILocaleString opinion, Map<String, Object> variables);

	/**
	 * Same as the overload above, with the user id given explicitly.
	 */
	void taskCoordinateReply(Long taskId, ILocaleString opinion, Map<String, Object> variables, Long userId);

	String taskCoordinateRequest(Long taskId, Boolean isAdmin, List<Long> userIds, ILocaleString coordinateMsg,
			Long ownerId, Boolean isPublic);

	/**
	 * Same as the overload above, plus a dynInfo map; isAdmin and isPublic are boxed Booleans in
	 * both.
	 */
	String taskCoordinateRequest(Long taskId, Boolean isAdmin, List<Long> userIds, ILocaleString coordinateMsg,
			Long ownerId, Boolean isPublic, Map<String, Object> dynInfo);

	String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds);

	String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId);

	/**
	 * Takes the id of a historic task, while the other withdraw methods take a task id.
	 */
	void taskCoordinateWithdrawNewCmd(Long historicTaskId, Long userId);

	/**
	 * The batch form takes only instance ids and a message and returns a BatchOperateResult; the
	 * single form also takes a type and returns a map.
	 */
	BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg);

	Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type);

	/**
	 * taskId and transfererId are adjacent Long parameters, so swapped arguments still compile;
	 * the overload below only adds dynInfo.
	 */
	void taskTransfer(Long taskId, Long transfererId, ILocaleString opinion, Boolean transferSubscribe, Long ownerId,
			Boolean checkParticipant);

	void taskTransfer(Long taskId, Long transfererId, ILocaleString opinion, Boolean transferSubscribe, Long ownerId,
			Boolean checkParticipant, Map<String, Object> dynInfo);

	void unsubmitBillAndProc(String businessKey, Map<String, Object> params);

	/**
	 * Single-task form; updateBillAndCompleteForBatch takes the ids as one comma-joined string and
	 * an opinion instead of a user id.
	 */
	String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables);

	/**
	 * Agrees to the tasks ("id,id") with the opinion.
	 */
	String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String, Object> variables);

	void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> userIds);

	void updateTrdComment(ThirdCommentInfo thirdCommentInfo);

	void updateTrdRelatedProcComment(String relationValue, Comment comment);

	void withdrawByProcessInstanceId(Long processInstanceId);

	void withdrawProcess(String businessKey, String operationName);

	/**
	 * Same (taskId, ownerId) arguments as withdrawTransferCoordinateTask, but this one returns a
	 * map and that one nothing.
	 */
	Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId);

	void withdrawTask(Long taskId, Long userId);

	/**
	 * Same as withdrawTask(taskId, userId), plus an operation passed as Object.
	 */
	void withdrawTask(Long taskId, Object operation, Long userId);

	void withdrawTransferCoordinateTask(Long taskId, Long ownerId);
}
