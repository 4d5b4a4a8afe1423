package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskQuery;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;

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

	private static final String ADDSIGN_BEFORE = "addsignbefore";
	private static final String ADDSIGN_TYPE = "addSignType";
	private static final String ADDSIGN_BASE = "addSignBase";
	private static final String ADDSIGN_STATE = "addsign";
	private static final String WITHDRAWN = "withdrawn";
	/** Handle states of ended tasks that nobody handled. */
	private static final List<String> UNHANDLED = Arrays.asList(ADDSIGN_STATE, WITHDRAWN);
	private static final String PARTICIPANT = "participant";
	private static final String SUSPENDED = "suspended";
	private static final String COORDINATE = "coordinate";
	private static final String COORDINATED = "coordinated";
	private static final String CIRCULATION = "circulation";
	private static final String TRANSFER = "transfer";
	private static final String SUCCESS = "success";

	private static TaskEntity openTaskOrFail(CommandContext commandContext, Long taskId) {
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task == null) {
			throw new KDBizException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
		}
		return task;
	}

	private static Long currentUserId() {
		String userId = RequestContext.get().getUserId();
		return WfUtils.isEmpty(userId) ? null : Long.valueOf(userId);
	}

	private static QFilter[] idIs(Object id) {
		return new QFilter[] { new QFilter("id", "=", id) };
	}

	/**
	 * The task's participant rows of the user (of any with none) and of the type (of any with none).
	 */
	private static List<DynamicObject> linksOf(Long taskId, Long userId, String type) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("taskid", "=", taskId));
		if (userId != null) {
			filters.add(new QFilter("userid", "=", userId));
		}
		if (type != null) {
			filters.add(new QFilter("type", "=", type));
		}
		return ORM.create().query("wf_participant", "id,userid,type,ownerid", filters.toArray(new QFilter[0]));
	}

	/**
	 * Sets the property of the participant rows and of their history copies.
	 */
	private static void updateLinks(List<DynamicObject> links, String property, Object value) {
		for (DynamicObject link : links) {
			for (String entity : new String[] { "wf_participant", "wf_hiparticipant" }) {
				DynamicObject row = ORM.create().newDynamicObject(entity);
				row.set("id", link.getPkValue());
				row.set(property, value);
				ORM.create().update(row);
			}
		}
	}

	/**
	 * Records an operation on the task: an operation-log entry, and a task handle-log entry for
	 * each user it went to (one without a user when none); gives the operation log's id.
	 */
	private static Long recordHandling(TaskEntity task, String type, Long ownerId, List<Long> userIds,
			ILocaleString opinion, boolean admin) {
		OperationLogEntity log = new OperationLogEntityImpl();
		log.setType(type);
		log.setTaskId(task.getId());
		log.setProcInstId(task.getProcessInstanceId());
		log.setProcDefId(task.getProcessDefinitionId());
		log.setBusinessKey(task.getBusinessKey());
		log.setBillNo(task.getBillNo());
		log.setActivityId(task.getTaskDefinitionKey());
		log.setActivityName(task.getName());
		log.setOwnerId(ownerId);
		log.setOwner(WfUtils.findUserName(ownerId));
		if (WfUtils.isNotEmptyForCollection(userIds)) {
			log.setAssigneeId(WfUtils.listToString(userIds, ","));
			log.setAssignee(TaskBehaviorUtil.getMultiNameById(log.getAssigneeId()));
		}
		log.getDynamicObject().set("opinion", opinion);
		WfOperationLogUtil.recordOperationLog(Context.getCommandContext(), log);
		for (Long userId : WfUtils.isEmptyForCollection(userIds) ? Collections.singletonList((Long) null) : userIds) {
			DynamicObject handle = ORM.create().newDynamicObject("wf_taskhandlelog");
			handle.set("taskid", task.getId());
			handle.set("type", type);
			handle.set("isadminforward", admin ? "1" : "0");
			handle.set("assigneeid", userId);
			handle.set("ownerid", ownerId);
			handle.set("opinion", opinion);
			ORM.create().insert(handle);
		}
		return log.getId();
	}

	@Override
	public String addSign(Long taskId, AddSignInfo addSignInfo) {
		return execute(commandContext -> addSign(openTaskOrFail(commandContext, taskId), addSignInfo));
	}

	/**
	 * Adds a node of the signers before or after the task's node, in the instance's own model.
	 * Before the node, the task gives way to the signers' task and comes back after it. Gives the
	 * new node's id.
	 */
	private static String addSign(TaskEntity task, AddSignInfo addSignInfo) {
		String type = addSignInfo == null ? null : addSignInfo.getAddSignType();
		boolean before = ADDSIGN_BEFORE.equals(type);
		if (!before && !"addsignafter".equals(type) || WfUtils.isEmptyForCollection(addSignInfo.getUserIds())) {
			throw new KDBizException(EngineAPIExceptionEnum.ADDSIGN_TYPE_ERROR.getDesc());
		}
		ExecutionEntity execution = task.getExecution();
		String nodeId = task.getTaskDefinitionKey();
		JSONObject graph = graphOf(execution);
		JSONArray elements = graph.getJSONObject("process").getJSONArray("flowElements");
		JSONObject node = elementOf(elements, nodeId);
		JSONObject added = JSON.parseObject(node.toJSONString());
		String addedId = nodeId + "_" + ORM.create().genLongId("wf_processdefinition");
		added.put("id", addedId);
		added.put("number", addedId);
		added.put(ADDSIGN_TYPE, type);
		added.put(ADDSIGN_BASE, node.containsKey(ADDSIGN_BASE) ? node.getString(ADDSIGN_BASE) : nodeId);
		added.put("participant", JSON.parseObject("{\"participant\":[{\"type\":\"person\",\"value\":\""
				+ WfUtils.listToString(addSignInfo.getUserIds(), ",") + "\"}]}"));
		elements.add(added);
		if (!before) {
			for (Object element : elements) {
				if (nodeId.equals(((JSONObject) element).getString("sourceRef"))) {
					((JSONObject) element).put("sourceRef", addedId);
				}
			}
		}
		JSONObject flow = new JSONObject();
		flow.put("type", "SequenceFlow");
		flow.put("id", addedId + "_flow");
		flow.put("sourceRef", before ? addedId : nodeId);
		flow.put("targetRef", before ? nodeId : addedId);
		elements.add(flow);
		Process process = keepOwnModel(execution, graph);
		recordHandling(task, type, currentUserId(), addSignInfo.getUserIds(), new LocaleString(addSignInfo.getMessage()), false);
		if (before) {
			ProcessAgenda.moveTo(execution, (FlowNode) process.getFlowElement(addedId), ADDSIGN_STATE);
		}
		return addedId;
	}

	/**
	 * The instance's model as JSON: its own when it has one, else its definition's.
	 */
	private static JSONObject graphOf(ExecutionEntity execution) {
		DynamicObjectCollection own = ORM.create().query("wf_dynamicresource", "id,content", ownModelOf(execution));
		if (!own.isEmpty()) {
			return JSON.parseObject(own.get(0).getString("content"));
		}
		Long resourceId = ORM.create().query("wf_processdefinition", "id,resourceid", idIs(execution.getProcessDefinitionId()))
				.get(0).getLong("resourceid");
		return JSON.parseObject(ORM.create().query("wf_resource", "id,data", idIs(resourceId)).get(0).getString("data"));
	}

	private static QFilter[] ownModelOf(ExecutionEntity execution) {
		return new QFilter[] { new QFilter("processinstanceid", "=", execution.getProcessInstanceId()),
				new QFilter("activityid", "=", null) };
	}

	private static JSONObject elementOf(JSONArray elements, String id) {
		for (Object element : elements) {
			if (id.equals(((JSONObject) element).getString("id"))) {
				return (JSONObject) element;
			}
		}
		throw new KDBizException(EngineAPIExceptionEnum.NODE_NOT_EXIST.getDesc());
	}

	/**
	 * Keeps the graph as the instance's own model; gives its process.
	 */
	private static Process keepOwnModel(ExecutionEntity execution, JSONObject graph) {
		ORM.create().delete("wf_dynamicresource", ownModelOf(execution));
		DynamicObject resource = ORM.create().newDynamicObject("wf_dynamicresource");
		resource.set("processinstanceid", execution.getProcessInstanceId());
		resource.set("content", graph.toJSONString());
		ORM.create().insert(resource);
		return ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
	}

	@Override
	public String addSignByAdmin(Long processInstanceId, String activityId, AddSignInfo addSignInfo) {
		return execute(commandContext -> addSign(taskAtNode(commandContext, processInstanceId, activityId), addSignInfo));
	}

	private static TaskEntity taskAtNode(CommandContext commandContext, Long processInstanceId, String activityId) {
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] {
				new QFilter("processinstanceid", "=", processInstanceId), new QFilter("taskdefinitionkey", "=", activityId) });
		if (tasks.isEmpty()) {
			throw new KDBizException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
		}
		return tasks.get(0);
	}

	@Override
	public String addSignClear(Long taskId, String type) {
		return execute(commandContext -> addSignClear(openTaskOrFail(commandContext, taskId), type));
	}

	/**
	 * Removes the nodes added by add-signs (of the type; of both with none) to the task's node;
	 * a task on a removed node ends and the instance goes on to the next node kept. Gives the
	 * removed nodes' ids.
	 */
	private static String addSignClear(TaskEntity task, String type) {
		ExecutionEntity execution = task.getExecution();
		JSONObject graph = graphOf(execution);
		JSONArray elements = graph.getJSONObject("process").getJSONArray("flowElements");
		JSONObject current = elementOf(elements, task.getTaskDefinitionKey());
		String base = current.containsKey(ADDSIGN_BASE) ? current.getString(ADDSIGN_BASE) : current.getString("id");
		List<String> removed = new ArrayList<>();
		for (Object element : elements) {
			JSONObject node = (JSONObject) element;
			if (base.equals(node.getString(ADDSIGN_BASE)) && (type == null || type.equals(node.getString(ADDSIGN_TYPE)))) {
				removed.add(node.getString("id"));
			}
		}
		if (removed.isEmpty()) {
			return "";
		}
		String next = task.getTaskDefinitionKey();
		while (removed.contains(next)) {
			next = outgoing(elements, next).get(0).getString("targetRef");
		}
		for (String id : removed) {
			List<JSONObject> incoming = new ArrayList<>();
			for (Object element : elements) {
				if (id.equals(((JSONObject) element).getString("targetRef"))) {
					incoming.add((JSONObject) element);
				}
			}
			for (JSONObject flow : outgoing(elements, id)) {
				if (incoming.isEmpty()) {
					elements.remove(flow);
				} else {
					flow.put("sourceRef", incoming.get(0).getString("sourceRef"));
				}
			}
			elements.removeAll(incoming);
			elements.remove(elementOf(elements, id));
		}
		Process process = keepOwnModel(execution, graph);
		recordHandling(task, "addsignclear", currentUserId(), null, null, false);
		if (!next.equals(task.getTaskDefinitionKey())) {
			ProcessAgenda.moveTo(execution, (FlowNode) process.getFlowElement(next), ADDSIGN_STATE);
		}
		return String.join(",", removed);
	}

	private static List<JSONObject> outgoing(JSONArray elements, String id) {
		List<JSONObject> flows = new ArrayList<>();
		for (Object element : elements) {
			if (id.equals(((JSONObject) element).getString("sourceRef"))) {
				flows.add((JSONObject) element);
			}
		}
		return flows;
	}

	@Override
	public String addSignClearByAdmin(Long processInstanceId, String activityId) {
		return execute(commandContext -> addSignClear(taskAtNode(commandContext, processInstanceId, activityId), null));
	}

	@Override
	public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void adminTransferTasks(String taskIds, String userIds, ILocaleString opinion,
			boolean transferSubscribe) {
		List<Long> users = new ArrayList<>();
		for (String userId : userIds.split(",")) {
			users.add(Long.valueOf(userId.trim()));
		}
		execute(commandContext -> {
			for (String taskId : taskIds.split(",")) {
				TaskEntity task = openTaskOrFail(commandContext, Long.valueOf(taskId.trim()));
				for (DynamicObject link : linksOf(task.getId(), null, PARTICIPANT)) {
					ORM.create().delete("wf_participant", idIs(link.getPkValue()));
				}
				for (Long userId : users) {
					task.addUserIdentityLink(userId, PARTICIPANT);
				}
				recordHandling(task, TRANSFER, currentUserId(), users, opinion, true);
			}
			return null;
		});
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
		execute(commandContext -> {
			for (String businessKey : businessKeys) {
				withdrawProcess(businessKey, operationName);
			}
			return null;
		});
	}

	@Override
	public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
		List<String> businessKeys = new ArrayList<>();
		for (DynamicObject obj : objs) {
			businessKeys.add(String.valueOf(obj.getPkValue()));
		}
		return execute(commandContext -> canWithdraw(businessKeys));
	}

	/**
	 * The bills grouped: "notInProcess", "wfCanWithdraw" (no task of the process handled yet), or
	 * "notWithdrawCause" as "key_cause".
	 */
	private static Map<String, List<String>> canWithdraw(List<String> businessKeys) {
		Map<String, List<String>> result = new HashMap<>();
		for (String businessKey : businessKeys) {
			Long procInstId = runningInstanceOf(businessKey);
			String group = "wfCanWithdraw";
			String entry = businessKey;
			if (procInstId == null) {
				group = "notInProcess";
			} else if (ORM.create().count("wf_hitaskinst", new QFilter[] { new QFilter("processinstanceid", "=", procInstId),
					new QFilter("endtime", "is not null", null), new QFilter("handlestate", "not in", UNHANDLED) }) > 0) {
				group = "notWithdrawCause";
				entry = businessKey + "_" + ResManager.loadKDString("流程已有处理过的任务，不能撤回。", "TaskServiceImpl_61", "bos-wf-engine");
			}
			result.computeIfAbsent(group, key -> new ArrayList<>()).add(entry);
		}
		return result;
	}

	private static Long runningInstanceOf(String businessKey) {
		DynamicObjectCollection rows = ORM.create().query("wf_execution", "id,processinstanceid",
				new QFilter[] { new QFilter("businesskey", "=", businessKey) });
		return rows.isEmpty() ? null : rows.get(0).getLong("processinstanceid");
	}

	@Override
	public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId) {
		return execute(commandContext -> canWithdraw(Collections.singletonList(businessKeyOf(processInstanceId))));
	}

	private static String businessKeyOf(Long processInstanceId) {
		DynamicObjectCollection rows = ORM.create().query("wf_hiprocinst", "id,businesskey", idIs(processInstanceId));
		if (rows.isEmpty()) {
			throw new KDBizException(EngineAPIExceptionEnum.PROCINST_NOT_EXIST.getDesc());
		}
		return rows.get(0).getString("businesskey");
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
		return execute(commandContext -> {
			List<Long> userIds = new ArrayList<>();
			for (DynamicObject link : linksOf(taskId, null, COORDINATE)) {
				if (link.get("ownerid") == null) {
					userIds.add(link.getLong("userid"));
				}
			}
			return userIds;
		});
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
		DynamicObjectCollection rows = ORM.create().query("wf_hitaskinst", "id", new QFilter[] {
				new QFilter("businesskey", "=", businessKey), new QFilter("assigneeid", "=", userId),
				new QFilter("endtime", "is not null", null) }, "endtime desc", 0, 1);
		return rows.isEmpty() ? null : rows.get(0).getLong("id");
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
		return execute(commandContext -> {
			List<Long> done = new ArrayList<>();
			for (Long taskId : taskIds) {
				TaskEntity task = openTaskOrFail(commandContext, taskId);
				// A suspended task's participants wait as "suspended", so none of them can handle it.
				updateLinks(linksOf(taskId, null, suspend ? PARTICIPANT : SUSPENDED), "type", suspend ? SUSPENDED : PARTICIPANT);
				recordHandling(task, suspend ? "suspend" : "activate", userId, null, reason, false);
				done.add(taskId);
			}
			Map<String, Object> result = new HashMap<>();
			result.put(SUCCESS, done);
			return result;
		});
	}

	@Override
	public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
			Long senderUserId, ILocaleString circulationMsg) {
		BatchOperateResult result = new BatchOperateResult();
		for (Long taskId : taskIds) {
			try {
				taskCirculation(taskId, circulationUserIds, circulationMsg, senderUserId);
				result.getSuccessIds().add(taskId);
			} catch (KDException e) {
				result.getErrors().put(taskId, e.getMessage());
			}
		}
		return result;
	}

	@Override
	public Map<String, Object> taskCirculation(Long taskId, List<Long> userIds,
			ILocaleString circulationMsg, Long senderUserId) {
		return execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, taskId);
			List<Long> added = new ArrayList<>();
			for (Long userId : userIds) {
				if (linksOf(taskId, userId, CIRCULATION).isEmpty()) {
					task.addUserIdentityLink(userId, CIRCULATION);
					added.add(userId);
				}
			}
			recordHandling(task, CIRCULATION, senderUserId, added, circulationMsg, false);
			Map<String, Object> result = new HashMap<>();
			result.put(SUCCESS, added);
			return result;
		});
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString opinion, Map<String, Object> variables) {
		taskCoordinateReply(taskId, opinion, variables, currentUserId());
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString opinion, Map<String, Object> variables,
			Long userId) {
		execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, taskId);
			List<DynamicObject> links = linksOf(taskId, userId, COORDINATE);
			if (links.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("你没有该任务待回复的协办。", "TaskServiceImpl_62", "bos-wf-engine"));
			}
			updateLinks(links, "type", COORDINATED);
			DynamicObject comment = ORM.create().newDynamicObject("wf_hicomment");
			comment.set("taskid", taskId);
			comment.set("processinstanceid", task.getProcessInstanceId());
			comment.set("businesskey", task.getBusinessKey());
			comment.set("entitynumber", task.getEntityNumber());
			comment.set("activityid", task.getTaskDefinitionKey());
			comment.set("activityname", task.getName());
			comment.set("userid", userId);
			comment.set("username", WfUtils.findUserName(userId));
			comment.set("message", opinion);
			comment.set("type", COORDINATE);
			ORM.create().insert(comment);
			Long ownerId = links.get(0).getLong("ownerid");
			recordHandling(task, "coordinatereply", userId, ownerId == null ? null : Collections.singletonList(ownerId), opinion, false);
			return null;
		});
	}

	@Override
	public String taskCoordinateRequest(Long taskId, Boolean isAdmin, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId, Boolean isPublic) {
		return taskCoordinateRequest(taskId, isAdmin, userIds, coordinateMsg, ownerId, isPublic, null);
	}

	@Override
	public String taskCoordinateRequest(Long taskId, Boolean isAdmin, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Map<String, Object> dynInfo) {
		if (WfUtils.isEmptyForCollection(userIds)) {
			throw new KDBizException(String.format(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getDesc(), "userIds"));
		}
		return execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, taskId);
			if (!Boolean.TRUE.equals(isAdmin)) {
				participantOrFail(taskId, ownerId);
			}
			for (Long userId : userIds) {
				updateLinks(Collections.singletonList(task.addUserIdentityLink(userId, COORDINATE).getDynamicObject()), "ownerid", ownerId);
			}
			return String.valueOf(recordHandling(task, COORDINATE, ownerId, userIds, coordinateMsg, false));
		});
	}

	private static void participantOrFail(Long taskId, Long userId) {
		if (linksOf(taskId, userId, PARTICIPANT).isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("你不是该任务的处理人。", "TaskServiceImpl_63", "bos-wf-engine"));
		}
	}

	@Override
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
		return taskCoordinateRequestWithdraw(taskId, coordinaterIds, currentUserId());
	}

	@Override
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId) {
		return execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, taskId);
			List<Long> withdrawn = new ArrayList<>();
			for (Long coordinaterId : coordinaterIds) {
				for (DynamicObject link : linksOf(taskId, coordinaterId, COORDINATE)) {
					if (userId == null || userId.equals(link.getLong("ownerid"))) {
						ORM.create().delete("wf_participant", idIs(link.getPkValue()));
						withdrawn.add(coordinaterId);
					}
				}
			}
			if (withdrawn.isEmpty()) {
				return ResManager.loadKDString("没有可撤回的协办请求。", "TaskServiceImpl_64", "bos-wf-engine");
			}
			recordHandling(task, "coordinatewithdraw", userId, withdrawn, null, false);
			return ResManager.loadKDString("协办请求已撤回。", "TaskServiceImpl_65", "bos-wf-engine");
		});
	}

	@Override
	public void taskCoordinateWithdrawNewCmd(Long historicTaskId, Long userId) {
		execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, historicTaskId);
			List<DynamicObject> links = linksOf(historicTaskId, userId, COORDINATED);
			if (links.isEmpty()) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("没有可撤回的协办回复。", "TaskServiceImpl_66", "bos-wf-engine"));
			}
			updateLinks(links, "type", COORDINATE);
			ORM.create().delete("wf_hicomment", new QFilter[] { new QFilter("taskid", "=", historicTaskId),
					new QFilter("userid", "=", userId), new QFilter("type", "=", COORDINATE) });
			recordHandling(task, "coordinatereplywithdraw", userId, null, null, false);
			return null;
		});
	}

	@Override
	public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
		BatchOperateResult result = new BatchOperateResult();
		for (Long processInstanceId : processInstanceIds) {
			Map<String, Object> reminded = taskReminders(processInstanceId, reminderMsg, "submit");
			if (reminded.containsKey(SUCCESS)) {
				result.getSuccessIds().add(processInstanceId);
			} else {
				result.getErrors().put(processInstanceId, String.valueOf(reminded.get("message")));
			}
		}
		return result;
	}

	@Override
	public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
		return execute(commandContext -> {
			Map<String, Object> result = new HashMap<>();
			List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(
					new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) });
			if (tasks.isEmpty()) {
				result.put("message", ResManager.loadKDString("流程没有待处理的任务。", "TaskServiceImpl_67", "bos-wf-engine"));
				return result;
			}
			List<Long> taskIds = new ArrayList<>();
			for (TaskEntity task : tasks) {
				recordHandling(task, "reminder", currentUserId(), new ArrayList<>(task.getParticipants()), reminderMsg, false);
				taskIds.add(task.getId());
			}
			result.put(SUCCESS, taskIds);
			return result;
		});
	}

	@Override
	public void taskTransfer(Long taskId, Long transfererId, ILocaleString opinion,
			Boolean transferSubscribe, Long ownerId, Boolean checkParticipant) {
		taskTransfer(taskId, transfererId, opinion, transferSubscribe, ownerId, checkParticipant, null);
	}

	@Override
	public void taskTransfer(Long taskId, Long transfererId, ILocaleString opinion,
			Boolean transferSubscribe, Long ownerId, Boolean checkParticipant, Map<String, Object> dynInfo) {
		execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, taskId);
			List<DynamicObject> own = linksOf(taskId, ownerId, null);
			if (own.isEmpty() && Boolean.TRUE.equals(checkParticipant)) {
				participantOrFail(taskId, ownerId);
			}
			if (!linksOf(taskId, transfererId, null).isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("转交人已是该任务的处理人。", "TaskServiceImpl_68", "bos-wf-engine"));
			}
			String type = own.isEmpty() ? PARTICIPANT : own.get(0).getString("type");
			for (DynamicObject link : own) {
				ORM.create().delete("wf_participant", idIs(link.getPkValue()));
			}
			updateLinks(Collections.singletonList(task.addUserIdentityLink(transfererId, type).getDynamicObject()), "ownerid", ownerId);
			recordHandling(task, TRANSFER, ownerId, Collections.singletonList(transfererId), opinion, false);
			return null;
		});
	}

	@Override
	public void unsubmitBillAndProc(String businessKey, Map<String, Object> params) {
		execute(commandContext -> {
			String entityNumber = withdrawInstance(businessKey,
					params != null && "abandon".equals(params.get("withdrawType")) ? "abandoned" : WITHDRAWN);
			if (entityNumber != null) {
				OperationServiceHelper.executeOperate("unsubmit", entityNumber, new Object[] { businessKey }, OperateOption.create());
			}
			return null;
		});
	}

	/**
	 * Ends the bill's running process in the state, when no task of it has been handled; gives
	 * the bill's entity number, null when the bill is in no process.
	 */
	private static String withdrawInstance(String businessKey, String state) {
		Map<String, List<String>> can = canWithdraw(Collections.singletonList(businessKey));
		if (can.containsKey("notInProcess")) {
			return null;
		}
		if (can.containsKey("notWithdrawCause")) {
			String entry = can.get("notWithdrawCause").get(0);
			throw new KDException(WFErrorCode.canNotWithdraw(), entry.substring(entry.indexOf('_') + 1));
		}
		ExecutionEntity execution = Context.getCommandContext().getExecutionEntityManager().findById(runningInstanceOf(businessKey));
		for (TaskEntity task : Context.getCommandContext().getTaskEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("processinstanceid", "=", execution.getId()) })) {
			recordHandling(task, "withdraw", currentUserId(), null, null, false);
		}
		ProcessAgenda.end(execution, state);
		return execution.getEntityNumber();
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
		execute(commandContext -> {
			unsubmitBillAndProc(businessKeyOf(processInstanceId), new HashMap<>());
			return null;
		});
	}

	@Override
	public void withdrawProcess(String businessKey, String operationName) {
		execute(commandContext -> withdrawInstance(businessKey, WITHDRAWN));
	}

	@Override
	public Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId) {
		return execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, taskId);
			QFilter[] byTransfer = { new QFilter("taskid", "=", taskId), new QFilter("type", "=", TRANSFER),
					new QFilter("isadminforward", "=", "0") };
			Long transfererId = ORM.create().query("wf_taskhandlelog", "id,assigneeid", byTransfer).get(0).getLong("assigneeid");
			List<DynamicObject> links = linksOf(taskId, transfererId, null);
			for (DynamicObject link : links) {
				ORM.create().delete("wf_participant", idIs(link.getPkValue()));
			}
			task.addUserIdentityLink(ownerId, links.get(0).getString("type"));
			ORM.create().delete("wf_taskhandlelog", byTransfer);
			recordHandling(task, "withdrawtransfer", ownerId, Collections.singletonList(transfererId), null, false);
			return new HashMap<>();
		});
	}

	@Override
	public void withdrawTask(Long taskId, Long userId) {
		withdrawTask(taskId, null, userId);
	}

	@Override
	public void withdrawTask(Long taskId, Object operation, Long userId) {
		execute(commandContext -> {
			DynamicObjectCollection his = ORM.create().query("wf_hitaskinst", "id,processinstanceid,taskdefinitionkey,assigneeid,endtime", idIs(taskId));
			DynamicObject hi = his.isEmpty() ? null : his.get(0);
			if (hi == null || hi.get("endtime") == null || userId != null && !userId.equals(hi.getLong("assigneeid"))) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("你没有处理过该任务。", "TaskServiceImpl_69", "bos-wf-engine"));
			}
			QFilter byInstance = new QFilter("processinstanceid", "=", hi.getLong("processinstanceid"));
			List<TaskEntity> open = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] { byInstance });
			if (open.isEmpty() || ORM.create().count("wf_hitaskinst", new QFilter[] { byInstance,
					new QFilter("endtime", ">", hi.get("endtime")), new QFilter("handlestate", "not in", UNHANDLED) }) > 0) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("流程已结束或后续任务已处理。", "TaskServiceImpl_610", "bos-wf-engine"));
			}
			for (TaskEntity task : open) {
				recordHandling(task, "withdraw", userId, null, null, false);
			}
			ExecutionEntity execution = open.get(0).getExecution();
			ProcessAgenda.moveTo(execution, (FlowNode) ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId())
					.getFlowElement(hi.getString("taskdefinitionkey")), WITHDRAWN);
			return null;
		});
	}

	@Override
	public void withdrawTransferCoordinateTask(Long taskId, Long ownerId) {
		withdrawTansferTask(taskId, ownerId);
	}
}
