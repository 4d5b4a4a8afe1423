package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.runtime.GetNextUseableUserTaskNodeUtil;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskQuery;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * The task service: task handling, comments, approval records and the task centre. Reads of
 * tasks by filters go through the task entity manager.
 */
public class TaskServiceImpl extends ServiceImpl implements TaskService {

	/**
	 * Prefix of the process variable ("id,id") holding the users assigned to a node ahead.
	 */
	private static final String DYN_PARTICIPANT = "dynParticipant_";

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
		execute(commandContext -> {
			TaskEntity task = findTask(findCurTaskByBusinessKeyAndNodeId(businessKey, nodeId, null, false));
			Set<Long> participants = task.getParticipants();
			for (Long userId : userIds) {
				if (participants.add(userId)) {
					task.addUserIdentityLink(userId, "participant");
				}
			}
			return null;
		});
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
		execute(commandContext -> {
			ExecutionEntity execution = findTask(taskId).getExecution();
			for (Map.Entry<String, List<String>> assigned : dynParticipants.entrySet()) {
				ProcessAgenda.setVariable(execution, DYN_PARTICIPANT + assigned.getKey(), String.join(",", assigned.getValue()));
			}
			return null;
		});
	}

	@Override
	public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables) {
		execute(commandContext -> {
			for (Map.Entry<Long, Map<String, Object>> entry : variables.entrySet()) {
				Object userId = entry.getValue().get("userId");
				complete(entry.getKey(), userId instanceof Long ? (Long) userId : null, entry.getValue(), false, null);
			}
			return null;
		});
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
		return completeForJson(taskId, userId, variables, false);
	}

	/**
	 * Completes the task in a command; answers {"success": true}, or false with the failure as
	 * "result" (the command's changes are rolled back).
	 */
	private String completeForJson(Long taskId, Long userId, Map<String, Object> variables, boolean saveBill) {
		Map<String, Object> answer = new HashMap<>();
		try {
			execute(commandContext -> {
				complete(taskId, userId, variables, saveBill, null);
				return null;
			});
			answer.put("success", Boolean.TRUE);
		} catch (KDException e) {
			answer.put("success", Boolean.FALSE);
			answer.put("result", e.getMessage());
		}
		return SerializationUtils.toJsonString(answer);
	}

	/**
	 * Completes the task by the decision option "auditNumber" of the variables (the default
	 * approving one when none is given), as a participant; any one participant decides for the
	 * task. Stores the bill data "dataEntity" when asked, runs the node's bill operation of the
	 * decision's audit type, records the decision, closes the task, then moves on: approval leaves
	 * the node, a rejection moves to the given node or the option's, else ends the instance, as a
	 * termination does.
	 */
	private void complete(Long taskId, Long userId, Map<String, Object> variables, boolean saveBill, String rejectTo) {
		TaskEntity task = findTask(taskId);
		Long handlerId = userId == null ? Long.valueOf(RequestContext.get().getUserId()) : userId;
		if (!task.getParticipants().contains(handlerId)) {
			throw new KDBizException(ResManager.loadKDString("当前用户不是任务的参与人。", "TaskServiceImpl_2", "bos-wf-engine"));
		}
		UserTask node = getNode(task);
		Object number = variables.get("auditNumber");
		WFDecisionOption option = null;
		if (node instanceof AuditTask) {
			for (WFDecisionOption candidate : getDecisionOptions(node)) {
				if (number == null ? candidate.isDefaultDecision() && "approve".equals(candidate.getAuditType())
						: number.equals(candidate.getNumber())) {
					option = candidate;
				}
			}
			if (option == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("决策项“%s”不存在。", "TaskServiceImpl_3",
						"bos-wf-engine"), number));
			}
		}
		String auditType = option == null ? "approve" : option.getAuditType();
		Object data = variables.get("dataEntity");
		if (saveBill && data instanceof DynamicObject) {
			// Saved as given, without the bill's save operation and its checks.
			ORM.create().update((DynamicObject) data);
		}
		String operation = TaskBehaviorUtil.getValidateOpByAuditTypeForTask(
				task.getDynamicObject().getString("validateoperation"), auditType, task.getCategory());
		// An operation left unset on one side of "submit,reject" is stored as the text "null".
		if (WfUtils.isNotEmpty(operation) && !"null".equals(operation)) {
			OperationResult result = OperationServiceHelper.executeOperate(operation, task.getEntityNumber(),
					new DynamicObject[] { WfUtils.findBusinessObject(task.getBusinessKey(), task.getEntityNumber()) },
					OperateOption.create());
			if (!result.isSuccess()) {
				throw new KDBizException(result.getAllErrorOrValidateInfo().get(0).getMessage());
			}
		}
		recordDecision(task, node, handlerId, variables.get("auditMessage"), option, auditType);
		ExecutionEntity execution = task.getExecution();
		ProcessAgenda.closeTask(task, auditType);
		String target = rejectTo != null ? rejectTo : option == null ? null : option.getRejectTo();
		if ("approve".equals(auditType) && rejectTo == null) {
			ProcessAgenda.leave(execution, node);
		} else if (!"terminate".equals(auditType) && WfUtils.isNotEmpty(target)) {
			ProcessAgenda.moveTo(execution, (FlowNode) getElement(task, target), "reject");
		} else {
			ProcessAgenda.end(execution, "terminate".equals(auditType) ? "abandoned" : "rejected");
		}
		for (TaskEntity next : Context.getProcessEngineConfiguration().getTaskEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("processinstanceid", "=", task.getProcessInstanceId()) })) {
			Object assigned = next.getVariable(DYN_PARTICIPANT + next.getTaskDefinitionKey());
			if (assigned != null) {
				List<Long> userIds = new ArrayList<>();
				for (String id : assigned.toString().split(",")) {
					userIds.add(Long.valueOf(id.trim()));
				}
				setParticipants(next, userIds);
			}
		}
	}

	/**
	 * Records the handler's comment and decision (wf_hicomment) and the handler of the task's history.
	 */
	private static void recordDecision(TaskEntity task, UserTask node, Long handlerId, Object message,
			WFDecisionOption option, String auditType) {
		ORM orm = ORM.create();
		DynamicObject comment = orm.newDynamicObject("wf_hicomment");
		comment.set("id", orm.genLongId("wf_hicomment"));
		comment.set("taskid", task.getId());
		comment.set("processinstanceid", task.getProcessInstanceId());
		comment.set("businesskey", task.getBusinessKey());
		comment.set("entitynumber", task.getEntityNumber());
		comment.set("activityid", node.getId());
		comment.set("activityname", new LocaleString(node.getName()));
		comment.set("userid", handlerId);
		comment.set("username", WfUtils.findUserName(handlerId));
		comment.set("message", message == null || message instanceof ILocaleString ? message : new LocaleString(message.toString()));
		comment.set("decision", option == null ? null : option.getNumber());
		comment.set("resultname", option == null ? null : new LocaleString(option.getName()));
		comment.set("result", auditType);
		comment.set("type", node.getType());
		orm.insert(comment);
		DynamicObject hiTask = orm.newDynamicObject("wf_hitaskinst");
		hiTask.set("id", task.getId());
		hiTask.set("assigneeid", handlerId);
		hiTask.set("assignee", WfUtils.findUserName(handlerId));
		orm.update(hiTask);
	}

	/**
	 * The open task; a KDBizException when there is none (handled already).
	 */
	private static TaskEntity findTask(Long taskId) {
		TaskEntity task = taskId == null ? null : Context.getProcessEngineConfiguration().getTaskEntityManager().findById(taskId);
		if (task == null) {
			throw new KDBizException(ResManager.loadKDString("任务不存在，可能已被处理。", "TaskServiceImpl_1", "bos-wf-engine"));
		}
		return task;
	}

	private static UserTask getNode(TaskEntity task) {
		return (UserTask) getElement(task, task.getTaskDefinitionKey());
	}

	/**
	 * The element of the task's process model.
	 */
	private static FlowElement getElement(TaskEntity task, String elementId) {
		return ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId()).getFlowElement(elementId);
	}

	private static List<WFDecisionOption> getDecisionOptions(UserTask node) {
		List<WFDecisionOption> options = node instanceof AuditTask ? ((AuditTask) node).getDecisionOptions() : null;
		return options == null ? new ArrayList<>() : options;
	}

	@Override
	public TaskQuery createTaskQuery() {
		return new TaskQueryImpl();
	}

	@Override
	public Map<String, Object> enterSensitiveFieldCmd(String entityId, DynamicObject[] dataEntities,
			String operationKey, Map<String, Object> variables, String category, boolean fromApi) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void executeFodler(Long userId, Long folderId, boolean async) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void executeTaskRule(Long userId, Long ruleId, boolean async) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long userId,
			boolean checkTaskParticipant) {
		if (checkTaskParticipant) {
			return findTaskIdOfUser("t.fbusinesskey = ? and t.ftaskdefinitionkey = ?", businessKey, nodeId, userId);
		}
		DynamicObjectCollection tasks = ORM.create().query("wf_task", "id", new QFilter[] {
				new QFilter("businesskey", "=", businessKey), new QFilter("taskdefinitionkey", "=", nodeId) }, "id");
		return tasks.isEmpty() ? null : tasks.get(0).getLong("id");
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
		return execute(commandContext -> getDecisionOptions(getNode(findTask(taskId))));
	}

	@Override
	public List<Long> getApproverByBusinessKey(String businessKey) {
		List<Long> approvers = getApproversMapByBusinessKeys(new String[] { businessKey }).get(businessKey);
		return approvers == null ? new ArrayList<>() : approvers;
	}

	@Override
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
		Map<String, List<Long>> approvers = new HashMap<>();
		List<Object> params = new ArrayList<>(Arrays.asList(businessKeys));
		String marks = String.join(",", Collections.nCopies(params.size(), "?"));
		for (Map<String, Object> row : DB.query("select t.fbusinesskey, p.fuserid from t_wf_participant p join t_wf_task t on t.fid = p.ftaskid"
				+ " where p.ftype = 'participant' and t.fbusinesskey in (" + marks + ") order by p.fid", params.toArray())) {
			List<Long> users = approvers.computeIfAbsent((String) row.get("fbusinesskey"), key -> new ArrayList<>());
			Long userId = ((Number) row.get("fuserid")).longValue();
			if (!users.contains(userId)) {
				users.add(userId);
			}
		}
		return approvers;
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
		return execute(commandContext -> {
			TaskEntity task = findTask(taskId);
			List<Map<String, Object>> nodes = new ArrayList<>();
			for (UserTask next : GetNextUseableUserTaskNodeUtil.getNextUserTasks(getNode(task), task.getExecution())) {
				if (!next.getParticipant().isAllowNoneParticipant() && getNextUsers(task.getExecution(), next).isEmpty()) {
					Map<String, Object> node = new HashMap<>();
					node.put("nodeId", next.getId());
					node.put("nodeName", next.getName());
					nodes.add(node);
				}
			}
			return nodes;
		});
	}

	@Override
	public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
		return execute(commandContext -> {
			TaskEntity task = findTask(taskId);
			UserTask node = getNode(task);
			Map<String, Map<String, List<Long>>> nodes = new LinkedHashMap<>();
			for (WFDecisionOption option : getDecisionOptions(node)) {
				if (option.getNumber().equals(auditNumber) && !"approve".equals(option.getAuditType())) {
					return nodes;
				}
			}
			ExecutionEntity execution = task.getExecution();
			for (UserTask next : GetNextUseableUserTaskNodeUtil.getNextUserTasks(node, execution)) {
				Map<String, List<Long>> userAndScope = new HashMap<>();
				userAndScope.put("users", getNextUsers(execution, next));
				userAndScope.put("scope", commandContext.getProcessEngineConfiguration().getParticipantCalculator()
						.getUserIds(execution.getBusinessKey(), execution, next.getParticipant().getParticipant()));
				nodes.put(next.getId(), userAndScope);
			}
			return nodes;
		});
	}

	@Override
	public List<Map<String, Object>> getNextUserTaskNode(String businessKey) {
		List<TaskEntity> tasks = findTasksByFilter(new QFilter[] { new QFilter("businesskey", "=", businessKey) });
		return tasks.isEmpty() ? new ArrayList<>() : execute(commandContext -> getNextUserTaskNode(getNode(tasks.get(0)), tasks.get(0), null));
	}

	@Override
	public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskEntity task,
			Map<String, Object> variables) {
		return execute(commandContext -> {
			ExecutionEntity execution = task.getExecution();
			List<Map<String, Object>> nodes = new ArrayList<>();
			for (UserTask next : GetNextUseableUserTaskNodeUtil.getNextUserTasks(userTask, execution)) {
				Map<String, Object> node = new HashMap<>();
				node.put("nextNode", next);
				node.put("users", ORM.create().query("bos_user", "id,name",
						new QFilter[] { new QFilter("id", "in", getNextUsers(execution, next)) }));
				nodes.add(node);
			}
			return nodes;
		});
	}

	/**
	 * The users the next node's task would have.
	 */
	private static List<Long> getNextUsers(ExecutionEntity execution, UserTask next) {
		return Context.getProcessEngineConfiguration().getParticipantCalculator().getNextTaskUsers(
				execution.getProcessDefinitionId(), execution.getProcessInstanceId(), next.getId(),
				execution.getBusinessKey(), execution, null, null, null, null);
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
		return execute(commandContext -> {
			TaskEntity task = findTask(taskId);
			List<WFFlowNode> nodes = new ArrayList<>();
			QFilter byInstance = new QFilter("processinstanceid", "=", task.getProcessInstanceId());
			DynamicObjectCollection acts = ORM.create().query("wf_actinst", "entertype", new QFilter[] { byInstance,
					new QFilter("activityid", "=", task.getTaskDefinitionKey()) });
			DynamicObjectCollection rejecters = ORM.create().query("wf_hitaskinst", "taskdefinitionkey,assigneeid",
					new QFilter[] { byInstance, new QFilter("handlestate", "=", "reject") }, "endtime desc", 0, 1);
			if (!acts.isEmpty() && "reject".equals(acts.get(0).getString("entertype")) && !rejecters.isEmpty()) {
				FlowElement rejecter = getElement(task, rejecters.get(0).getString("taskdefinitionkey"));
				WFFlowNode node = new WFFlowNode();
				node.setId(rejecter.getId());
				node.setNumber(rejecter.getNumber());
				node.setName(rejecter.getName());
				node.setType(rejecter.getType());
				node.setParticipants(new ArrayList<>(Collections.singletonList(rejecters.get(0).getLong("assigneeid"))));
				nodes.add(node);
			}
			return nodes;
		});
	}

	@Override
	public List<Map<String, Object>> getRejectInnerNodes(Long processInstanceId, String activityId) {
		List<Map<String, Object>> nodes = new ArrayList<>();
		for (UserTask passed : getPassedNodes(processInstanceId, activityId)) {
			Map<String, Object> node = new HashMap<>();
			node.put("nodeId", passed.getId());
			node.put("nodeName", passed.getName());
			nodes.add(node);
		}
		return nodes;
	}

	@Override
	public List<WFRejectNodesModel> getRejectNode(Long taskId, String decisionOptionNumber) {
		return execute(commandContext -> {
			TaskEntity task = findTask(taskId);
			UserTask node = getNode(task);
			List<UserTask> targets = getPassedNodes(task.getProcessInstanceId(), node.getId());
			for (WFDecisionOption option : getDecisionOptions(node)) {
				if (option.getNumber().equals(decisionOptionNumber) && WfUtils.isNotEmpty(option.getRejectTo())) {
					targets = Collections.singletonList((UserTask) getElement(task, option.getRejectTo()));
				}
			}
			List<WFRejectNodesModel> nodes = new ArrayList<>();
			for (UserTask target : targets) {
				WFRejectNodesModel model = new WFRejectNodesModel();
				model.setNodeId(target.getId());
				model.setNodeName(target.getName());
				nodes.add(model);
			}
			return nodes;
		});
	}

	/**
	 * The user tasks the instance has passed, in the order first entered, but the given one.
	 */
	private static List<UserTask> getPassedNodes(Long processInstanceId, String activityId) {
		Process process = null;
		List<UserTask> nodes = new ArrayList<>();
		for (DynamicObject act : ORM.create().query("wf_hiactinst", "processdefinitionid,activityid",
				new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) }, "id")) {
			if (process == null) {
				process = ProcessDefinitionUtil.getProcess(act.getLong("processdefinitionid"), processInstanceId);
			}
			FlowElement element = process.getFlowElement(act.getString("activityid"));
			if (element instanceof UserTask && !element.getId().equals(activityId) && !nodes.contains(element)) {
				nodes.add((UserTask) element);
			}
		}
		return nodes;
	}

	@Override
	public TaskInfo getTask(Long taskId) {
		return execute(commandContext -> commandContext.getTaskEntityManager().findById(taskId));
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
		return findTaskIdOfUser("t.fbusinesskey = ?", businessKey, null, userId);
	}

	@Override
	public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId,
			String activityId, Long userId) {
		return findTaskIdOfUser("t.fprocessinstanceid = ? and t.ftaskdefinitionkey = ?", processInstanceId, activityId, userId);
	}

	/**
	 * The first open task matching the condition (one or two values) of which the user is a
	 * participant, or null.
	 */
	private static Long findTaskIdOfUser(String condition, Object first, Object second, Long userId) {
		Object[] params = second == null ? new Object[] { first, userId } : new Object[] { first, second, userId };
		List<Map<String, Object>> rows = DB.query("select t.fid from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid where "
				+ condition + " and p.fuserid = ? and p.ftype = 'participant' order by t.fid", params);
		return rows.isEmpty() ? null : ((Number) rows.get(0).get("fid")).longValue();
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
		String businessKey = GetNextUseableUserTaskNodeUtil.getBusinessKeyFromBillModel(dataEntity);
		Object procDefId = ProcessEngines.getDefaultProcessEngine().getRuntimeService()
				.findFinalLatestProcessDefinitionByEntityType(dataEntity, businessKey, operationKey, formId).get("id");
		if (procDefId == null) {
			return null;
		}
		UserTask first = BpmnModelUtil.getFirstUserTask(ProcessDefinitionUtil.getProcess(((Number) procDefId).longValue(), null));
		Map<String, Object> persons = new HashMap<>();
		persons.put("nodeId", first.getId());
		persons.put("nodeName", first.getName());
		persons.put("users", ParticipantRangeUtil.getTaskDefinitionKeyPersons(first, businessKey,
				new BusinessModelVariableScope(dataEntity)));
		return persons;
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
		Map<String, Object> vars = variables == null ? new HashMap<>() : new HashMap<>(variables);
		vars.put("auditNumber", decisionOptionNumber);
		vars.put("auditMessage", auditMessage);
		execute(commandContext -> {
			complete(taskId, userId, vars, false, innerNodeIds.get(0));
			return null;
		});
	}

	@Override
	public void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds) {
		execute(commandContext -> {
			QFilter[] filters = { new QFilter("taskid", "=", findTask(findCurTaskByBusinessKeyAndNodeId(businessKey, nodeId, null, false)).getId()),
					new QFilter("userid", "in", userIds), new QFilter("type", "=", "participant") };
			ORM.create().delete("wf_participant", filters);
			ORM.create().delete("wf_hiparticipant", filters);
			return null;
		});
	}

	@Override
	public void setDynParticipantVari(Long taskId, List<Map<String, String>> participants) {
		List<String> userIds = new ArrayList<>();
		for (Map<String, String> participant : participants) {
			userIds.add(participant.get("id"));
		}
		Map<String, List<String>> assigned = new HashMap<>();
		execute(commandContext -> {
			TaskEntity task = findTask(taskId);
			for (UserTask next : GetNextUseableUserTaskNodeUtil.getNextUserTasks(getNode(task), task.getExecution())) {
				assigned.put(next.getId(), userIds);
			}
			return null;
		});
		assignNextParticipant(taskId, assigned);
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
		return completeForJson(taskId, userId, variables, true);
	}

	@Override
	public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String,
			Object> variables) {
		Object userId = variables.get("userId");
		Map<String, Object> vars = new HashMap<>(variables);
		vars.put("auditMessage", opinion);
		List<String> failures = new ArrayList<>();
		for (String taskId : taskIds.split(",")) {
			JSONObject answer = JSON.parseObject(completeForJson(Long.valueOf(taskId.trim()),
					userId instanceof Long ? (Long) userId : null, vars, true));
			if (!answer.getBooleanValue("success")) {
				failures.add(taskId.trim() + ": " + answer.getString("result"));
			}
		}
		Map<String, Object> answer = new HashMap<>();
		answer.put("success", failures.isEmpty());
		answer.put("message", String.join("; ", failures));
		return SerializationUtils.toJsonString(answer);
	}

	@Override
	public void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> userIds) {
		execute(commandContext -> {
			TaskEntity task = findTask(taskInfo.getId());
			if (taskInfo instanceof TaskEntity) {
				commandContext.getTaskEntityManager().update((TaskEntity) taskInfo);
			}
			setParticipants(task, userIds);
			return null;
		});
	}

	/**
	 * Replaces the task's participants by the users.
	 */
	private static void setParticipants(TaskEntity task, Collection<Long> userIds) {
		QFilter[] filters = { new QFilter("taskid", "=", task.getId()), new QFilter("type", "=", "participant") };
		ORM.create().delete("wf_participant", filters);
		ORM.create().delete("wf_hiparticipant", filters);
		for (Long userId : new LinkedHashSet<>(userIds)) {
			task.addUserIdentityLink(userId, "participant");
		}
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
