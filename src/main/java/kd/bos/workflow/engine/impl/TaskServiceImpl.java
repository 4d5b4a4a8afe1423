package kd.bos.workflow.engine.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskQuery;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * The task service: task handling, comments, approval records and the task centre. Reads of
 * tasks by filters go through the task entity manager.
 */
public class TaskServiceImpl extends ServiceImpl implements TaskService {

	public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void addComment(Comment comment) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void addCommentWithAttachment(Comment comment, Map<String, Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void addJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds,
			Map<String, String> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String addSign(Long taskId, AddSignInfo addSignInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String addSignByAdmin(Long processInstanceId, String activityId, AddSignInfo addSignInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String addSignClear(Long taskId, String type) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String addSignClearByAdmin(Long processInstanceId, String activityId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void adminTransferTasks(String taskIds, String userIds, ILocaleString opinion,
			boolean transferSubscribe) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void batchWithdrawProcess(String[] businessKeys, String operationName) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String completeWithCheck(Long taskId, Long userId, Map<String, Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public TaskQuery createTaskQuery() {
		return new TaskQueryImpl();
	}

	@Override
	public Map<String, Object> enterSensitiveFieldCmd(String entityId, DynamicObject[] dataEntities,
			String operationKey, Map<String, Object> variables, String category, boolean fromApi) {
		Map<String, Object> info = new HashMap<>();
		info.put("category", category);
		info.put("operationKey", operationKey);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		for (DynamicObject dataEntity : dataEntities) {
			String businessKey = String.valueOf(dataEntity.getPkValue());
			for (TaskEntity task : processEngineConfiguration.getTaskEntityManager().findByQueryFilters(
					new QFilter[] { new QFilter("businesskey", "=", businessKey) })) {
				if (ORM.create().count("wf_participant", new QFilter[] { new QFilter("taskid", "=", task.getId()),
						new QFilter("userid", "=", userId) }) > 0) {
					Map<String, Object> taskInfo = new HashMap<>();
					taskInfo.put("taskId", task.getId());
					taskInfo.put("nodeId", task.getTaskDefinitionKey());
					taskInfo.put("processInstanceId", task.getProcessInstanceId());
					info.put(businessKey, taskInfo);
				}
			}
		}
		return info;
	}

	@Override
	public void executeFodler(Long userId, Long folderId, boolean async) {
		applyTaskCenterRule(userId, folderId, "folder");
	}

	@Override
	public void executeTaskRule(Long userId, Long ruleId, boolean async) {
		applyTaskCenterRule(userId, ruleId, "taskRule");
	}

	/**
	 * Records, as a relation of the given type, each open task of the user that meets the enabled
	 * rule's condition and is not related yet.
	 */
	private void applyTaskCenterRule(Long userId, Long ruleId, String type) {
		execute(commandContext -> {
			TaskCenterRuleEntity rule = commandContext.getTaskCenterRuleEntityManager().findById(ruleId);
			if (rule == null || !"enable".equals(rule.getActivitstate())) {
				return null;
			}
			ORM orm = ORM.create();
			for (DynamicObject participant : orm.query("wf_participant", "taskid", new QFilter[] { new QFilter("userid", "=", userId) })) {
				TaskEntity task = processEngineConfiguration.getTaskEntityManager().findById(participant.getLong("taskid"));
				if (task != null && orm.count("wf_ruletaskrelation", new QFilter[] { new QFilter("taskid", "=", task.getId()),
						new QFilter("userid", "=", userId), new QFilter("type", "=", type) }) == 0
						&& ConditionUtil.hasTrueCondition(rule.getExpression(), task, ConditionUtil.getConInstKey(task.getId() + "_" + userId, type))) {
					TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, task.getId(), userId, type);
				}
			}
			return null;
		});
	}

	@Override
	public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long userId,
			boolean checkTaskParticipant) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey, String fields,
			String orderBy) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<OperationLogEntity> findOperationLogByProcInstId(Long processInstanceId,
			String fields, String orderBy) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<TaskEntity> findTasksByFilter(QFilter[] filters) {
		return execute(commandContext -> commandContext.getTaskEntityManager().findByQueryFilters(filters));
	}

	@Override
	public List<Map<String, Object>> getAddressAndPreCompute(String operation, String entityNumber,
			String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start,
			Integer limit, String starterOrSubjectFilter, String timeFilter, Object paramFilter, String beginDate,
			String endDate, String entityName) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long userId, Integer start,
			Integer limit, String starterOrSubjectFilter, String timeFilter, Object paramFilter, String beginDate,
			String endDate, String entityName) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DynamicObjectCollection getApplyTasksDataForApi(int start, int limit, String userId,
			String filterSql, List<Object> params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Long> getApproverByBusinessKey(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Long> getAutoCoorinateUsers(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String type) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, String>> getCommentForPrint(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businessKeys) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DynamicObjectCollection getHistoryTasksDataForApi(int start, int limit, String userId,
			String filterSql, String terminalType, List<Object> params, String orderBy) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getNextMandatoryNodes(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getNextUserTaskNode(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskEntity task,
			Map<String, Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<OperationLogEntity> getOperationLogByTaskId(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<OperationLogEntity> getOperationLogs(Long processInstanceId, String type) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> getPageVariables(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public IPreComputorRecord getPreComputorRecord(Long processInstanceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey,
			String bizIdentifyKeys, Map<String, Object> printParam) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entityNumber,
			String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long getProcessDataCountForApi(ProcessDataEntityQueryParams params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DynamicObjectCollection getProcessDataForApi(ProcessDataEntityQueryParams params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getProcessWindow(Long processDefinitionId, DynamicObject bill) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getProcessWindow(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<WFFlowNode> getRejectedPreNode(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getRejectInnerNodes(Long processInstanceId, String activityId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<WFRejectNodesModel> getRejectNode(Long taskId, String decisionOptionNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public TaskInfo getTask(Long taskId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long getTaskCenterDataCount(String userId, String type, Object paramFilter,
			String filterSql, List<Object> params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Integer> getTaskCountForProcessAssistant(String userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId,
			String activityId, Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DynamicObjectCollection getTasksDataForApi(int start, int limit, String userId,
			String filterSql, String terminalType, List<Object> params, String orderBy) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> getWfAssignPersons(String formId, String operationKey,
			DynamicObject dataEntity, Map<String, Object> params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String type) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, Long processInstanceId,
			Map<String, Object> auditParams) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, String entityNumber,
			boolean legacyReturn) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<IApprovalRecordGroup> queryApprovalRecordForApi(Object processInstanceId, String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void rejectToInnerNode(Long taskId, Long userId, String decisionOptionNumber,
			String auditMessage, List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void setDynParticipantVari(Long taskId, List<Map<String, String>> participants) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> suspendTaskById(List<Long> taskIds, Long userId, ILocaleString reason,
			boolean suspend) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
			Long senderUserId, ILocaleString circulationMsg) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> taskCirculation(Long taskId, List<Long> userIds,
			ILocaleString circulationMsg, Long senderUserId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString opinion, Map<String, Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString opinion, Map<String, Object> variables,
			Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String taskCoordinateRequest(Long taskId, Boolean isAdmin, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId, Boolean isPublic) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String taskCoordinateRequest(Long taskId, Boolean isAdmin, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Map<String, Object> dynInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void taskCoordinateWithdrawNewCmd(Long historicTaskId, Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void taskTransfer(Long taskId, Long transfererId, ILocaleString opinion,
			Boolean transferSubscribe, Long ownerId, Boolean checkParticipant) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void taskTransfer(Long taskId, Long transfererId, ILocaleString opinion,
			Boolean transferSubscribe, Long ownerId, Boolean checkParticipant, Map<String, Object> dynInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void unsubmitBillAndProc(String businessKey, Map<String, Object> params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String,
			Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> userIds) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void withdrawByProcessInstanceId(Long processInstanceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void withdrawProcess(String businessKey, String operationName) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void withdrawTask(Long taskId, Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void withdrawTask(Long taskId, Object operation, Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void withdrawTransferCoordinateTask(Long taskId, Long ownerId) {
		throw new UnsupportedOperationException("not written yet");
	}
}
