/*
 * Implements the workflow task service on top of the engine's command execution. Most operations
 * that change data run inside execute(...) lambdas, so their ORM writes share one command context.
 * Handling a task (complete, reject, add-sign, transfer, coordinate, circulate, suspend, withdraw)
 * follows a common path: it edits participant rows in wf_participant and their wf_hiparticipant
 * copies, writes operation-log and handle-log entries through recordHandling, and moves the
 * execution through ProcessAgenda. Add-sign and add-sign clearing edit a per-instance JSON copy of
 * the process model kept in wf_dynamicresource. Read methods build approval records, print rows,
 * reject targets and predicted routes from comment and activity history. The task-centre lists are
 * raw SQL assembled by centreSql, mapFilter and centre.
 */
package kd.bos.workflow.engine.impl;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.runtime.GetNextUseableUserTaskNodeUtil;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskQuery;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The task service: task handling, comments, approval records and the task centre. Reads of
 * tasks by filters go through the task entity manager.
 */
public class TaskServiceImpl extends ServiceImpl implements TaskService {

	/**
	 * Prefix of the process variable ("id,id") holding the users assigned to a node ahead.
	 */
	private static final String DYN_PARTICIPANT = "dynParticipant_";
	/**
	 * Prefix of an execution variable keyed by a node id. complete() sets it, on a rejection with
	 * rejectBackToNode, to the id of the rejecting node. When the target node later approves,
	 * complete() clears it and jumps straight back to the stored node.
	 */
	private static final String REJECT_BACK = "rejectBack_";

	/**
	 * The processEngineConfiguration field that several methods read (task entity manager,
	 * participant calculator) is the one this passes to ServiceImpl.
	 */
	public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void addComment(Comment comment) {
		// With null variables the comment row gets a null attachments value.
		addCommentWithAttachment(comment, null);
	}

	@Override
	public void addCommentWithAttachment(Comment comment, Map<String, Object> variables) {
		// The task is looked up in the history table, so a comment can go on an open or an ended
		// task. An unknown id fails with the empty-value error naming "taskId".
		DynamicObject task = hiTask(comment.getTaskId());
		if (task == null) {
			throw new KDBizException(WFErrorCode.emptyErrorCode(), "taskId");
		}
		// The cast means the Comment must be a CommentEntityImpl. Its own backing row is filled
		// and inserted, so values the caller already set on it, such as message and decision, are
		// kept.
		DynamicObject row = ((CommentEntityImpl) comment).getDynamicObject();
		// procAttachInfos is stored as given; getProcessAttachmentsInfo later parses this column
		// as a JSON array of ApprovalAttachmentInfo.
		row.set("attachments", variables == null ? null : variables.get("procAttachInfos"));
		// The primary key that insertComment returns is discarded here; only addTrdComment keeps
		// it.
		execute(commandContext -> insertComment(row, task, "comment"));
	}

	/**
	 * The task, open or handled, by its history row (every task has one); null when there is none.
	 */
	private static DynamicObject hiTask(Long taskId) {
		DynamicObjectCollection rows = ORM.create().query("wf_hitaskinst", "*", new QFilter[] { new QFilter("id", "=", taskId) });
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Stores a comment of the given type on the task's node, by its user (the current user when
	 * none is set), now.
	 */
	private static Object insertComment(DynamicObject row, DynamicObject task, String type) {
		// A user already set on the row wins, so a third-party comment keeps the user id it was
		// given. Only a missing user falls back to the request's user.
		Long userId = row.getLong("userid");
		if (userId == null) {
			userId = Long.valueOf(RequestContext.get().getUserId());
			row.set("userid", userId);
		}
		// Copying the instance, bill key and entity number lets comments() and records() find the
		// comment by business key alone.
		for (String property : new String[] { "processinstanceid", "businesskey", "entitynumber" }) {
			row.set(property, task.get(property));
		}
		row.set("taskid", task.get("id"));
		// The node id comes from the task's taskdefinitionkey. records() groups lines by this id,
		// and printComments resolves it against the instance's model.
		row.set("activityid", task.get("taskdefinitionkey"));
		row.set("activityname", task.get("name"));
		row.set("username", WfUtils.findUserName(userId));
		row.set("type", type);
		// comments() and getCommentsByTaskId order by this time, with id as the tie-break.
		row.set("time", WfUtils.now());
		ORM.create().insert(row);
		// The returned key is what addTrdComment stores back into the ThirdCommentInfo, so that
		// updateTrdComment can later address the row by id.
		return row.getPkValue();
	}

	@Override
	public void addJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds,
			Map<String, String> variables) {
		// The task is found by bill and node without any participant check. When no open task sits
		// at that node, the id is null and findTask throws.
		execute(commandContext -> {
			TaskEntity task = findTask(findCurTaskByBusinessKeyAndNodeId(businessKey, nodeId, null, false));
			// Set.add is false for a user who already takes part, so duplicates in userIds and
			// existing participants get no second identity link.
			Set<Long> participants = task.getParticipants();
			for (Long userId : userIds) {
				if (participants.add(userId)) {
					task.addUserIdentityLink(userId, "participant");
				}
			}
			return null;
		});
	}

	/**
	 * The addSignType value that puts the signers' node ahead of the task's node. "addsignafter"
	 * is the only other value addSign accepts.
	 */
	private static final String ADDSIGN_BEFORE = "addsignbefore";
	/**
	 * JSON key written on each added node with its add-sign type, so addSignClear can remove only
	 * one kind.
	 */
	private static final String ADDSIGN_TYPE = "addSignType";
	/**
	 * JSON key on each added node naming the original node it was added to. addSignClear collects
	 * added nodes by this key.
	 */
	private static final String ADDSIGN_BASE = "addSignBase";
	/**
	 * Reason passed to ProcessAgenda.moveTo when an add-sign or its clearing moves the execution;
	 * it is also a handle state that UNHANDLED ignores.
	 */
	private static final String ADDSIGN_STATE = "addsign";
	/**
	 * End state of a withdrawn instance and moveTo reason of withdrawTask. As a handle state it
	 * counts as not handled in UNHANDLED.
	 */
	private static final String WITHDRAWN = "withdrawn";
	/** Handle states of ended tasks that nobody handled. */
	private static final List<String> UNHANDLED = Arrays.asList(ADDSIGN_STATE, WITHDRAWN);
	/**
	 * Participant-row type of the users who can handle the task; complete() and the participant
	 * checks rely on it.
	 */
	private static final String PARTICIPANT = "participant";
	/**
	 * Type a handler's row takes while suspendTaskById has the task suspended. Activating turns it
	 * back to PARTICIPANT.
	 */
	private static final String SUSPENDED = "suspended";
	/**
	 * Type of an open coordination request row. taskCoordinateReply turns it into COORDINATED, and
	 * taskCoordinateWithdrawNewCmd turns it back.
	 */
	private static final String COORDINATE = "coordinate";
	private static final String COORDINATED = "coordinated";
	/**
	 * Type of a circulated copy. The to-handle list in centreSql leaves these rows out.
	 */
	private static final String CIRCULATION = "circulation";
	/**
	 * Operation and handle-log type of a transfer. withdrawTansferTask finds the transfer to undo
	 * by this type.
	 */
	private static final String TRANSFER = "transfer";
	/**
	 * Key of the result maps under which the ids or users that were processed are returned.
	 */
	private static final String SUCCESS = "success";

	/**
	 * Reads through the command's entity manager, so it must run inside execute. A missing id, or
	 * a task that is no longer open, gives TASK_NOT_EXITS.
	 */
	private static TaskEntity openTaskOrFail(CommandContext commandContext, Long taskId) {
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task == null) {
			throw new KDBizException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
		}
		return task;
	}

	/**
	 * Gives null instead of failing when the request carries no user, so recordHandling may log a
	 * null owner.
	 */
	private static Long currentUserId() {
		String userId = RequestContext.get().getUserId();
		return WfUtils.isEmpty(userId) ? null : Long.valueOf(userId);
	}

	/**
	 * A one-filter array on the primary key, used for single-row lookups and deletes.
	 */
	private static QFilter[] idIs(Object id) {
		return new QFilter[] { new QFilter("id", "=", id) };
	}

	/**
	 * The task's participant rows of the user (of any with none) and of the type (of any with none).
	 */
	private static List<DynamicObject> linksOf(Long taskId, Long userId, String type) {
		// Each null argument drops its filter. For example, linksOf(t, null, "coordinate") gives
		// every coordination row of task t whatever the user. Only the open rows in wf_participant
		// are read.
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
			// Each update row carries only the id and one property. The history copy is addressed
			// with the same id as the open row.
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
		// The log copies the task's instance, definition, bill and node, so operationLogs can find
		// the entry by procinstid, businesskey or taskid.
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
		// The assignee ids are joined by commas and resolved to their names in one call; for
		// example, users 5 and 7 give "5,7".
		if (WfUtils.isNotEmptyForCollection(userIds)) {
			log.setAssigneeId(WfUtils.listToString(userIds, ","));
			log.setAssignee(TaskBehaviorUtil.getMultiNameById(log.getAssigneeId()));
		}
		log.getDynamicObject().set("opinion", opinion);
		WfOperationLogUtil.recordOperationLog(Context.getCommandContext(), log);
		// With no users, one handle row with a null assignee is written, so every operation leaves
		// at least one handle-log row.
		for (Long userId : WfUtils.isEmptyForCollection(userIds) ? Collections.singletonList((Long) null) : userIds) {
			DynamicObject handle = ORM.create().newDynamicObject("wf_taskhandlelog");
			handle.set("taskid", task.getId());
			handle.set("type", type);
			// The flag is "1" only for adminTransferTasks. withdrawTansferTask looks only at rows
			// with "0", so an admin transfer is not undone that way.
			handle.set("isadminforward", admin ? "1" : "0");
			handle.set("assigneeid", userId);
			handle.set("ownerid", ownerId);
			handle.set("opinion", opinion);
			ORM.create().insert(handle);
		}
		// The id is read after recordOperationLog has stored the entry. taskCoordinateRequest
		// returns this id as a string.
		return log.getId();
	}

	@Override
	public String addSign(Long taskId, AddSignInfo addSignInfo) {
		// The task must be open; the whole add-sign, including the model change and any execution
		// move, runs in one command.
		return execute(commandContext -> addSign(openTaskOrFail(commandContext, taskId), addSignInfo));
	}

	/**
	 * Adds a node of the signers before or after the task's node, in the instance's own model.
	 * Before the node, the task gives way to the signers' task and comes back after it. Gives the
	 * new node's id.
	 */
	private static String addSign(TaskEntity task, AddSignInfo addSignInfo) {
		// Because || short-circuits, a null addSignInfo gives a null type, so the first test
		// already fails and getUserIds is never reached. An empty signer list also fails.
		String type = addSignInfo == null ? null : addSignInfo.getAddSignType();
		boolean before = ADDSIGN_BEFORE.equals(type);
		if (!before && !"addsignafter".equals(type) || WfUtils.isEmptyForCollection(addSignInfo.getUserIds())) {
			throw new KDBizException(EngineAPIExceptionEnum.ADDSIGN_TYPE_ERROR.getDesc());
		}
		ExecutionEntity execution = task.getExecution();
		String nodeId = task.getTaskDefinitionKey();
		// The graph is the instance's own model when an earlier add-sign stored one, so repeated
		// add-signs build on each other rather than on the definition.
		JSONObject graph = graphOf(execution);
		JSONArray elements = graph.getJSONObject("process").getJSONArray("flowElements");
		JSONObject node = elementOf(elements, nodeId);
		// A deep copy made by a JSON round trip, so edits to the added node leave the original
		// node unchanged.
		JSONObject added = JSON.parseObject(node.toJSONString());
		// The bill operation on approval runs once, at the base node.
		if (added.getJSONObject("billSetting") != null) {
			// Without this, the submit-time bill operation would run again at every added node.
			added.getJSONObject("billSetting").remove("operationWhenSubmit");
		}
		// The new id is the node id plus a freshly generated long, e.g. "audit1_" followed by the
		// new number, so repeated add-signs on one node never clash.
		String addedId = nodeId + "_" + ORM.create().genLongId("wf_processdefinition");
		added.put("id", addedId);
		added.put("number", addedId);
		added.put(ADDSIGN_TYPE, type);
		// The base always points at the original node. Signing again on an added node inherits
		// that node's base, so addSignClear removes the whole chain at once.
		added.put(ADDSIGN_BASE, node.containsKey(ADDSIGN_BASE) ? node.getString(ADDSIGN_BASE) : nodeId);
		// The copied participant setting is replaced by one person-type entry listing the signers,
		// comma-joined.
		added.put("participant", JSON.parseObject("{\"participant\":[{\"type\":\"person\",\"value\":\""
				+ WfUtils.listToString(addSignInfo.getUserIds(), ",") + "\"}]}"));
		elements.add(added);
		// For an after-sign, every flow leaving the node is re-sourced from the added node, which
		// takes over the node's exits. The loop runs before the new flow below is added, so that
		// flow keeps the node as its source.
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
		// Before gives added -> node; after gives node -> added. For example, a before-sign on "A"
		// adds "A_x" with flow A_x -> A and leaves the flows into A as they were, so the execution
		// reaches A_x only through the moveTo below.
		flow.put("sourceRef", before ? addedId : nodeId);
		flow.put("targetRef", before ? nodeId : addedId);
		elements.add(flow);
		// The model is saved before the move, because the added node is looked up in the process
		// this returns.
		Process process = keepOwnModel(execution, graph);
		// Logged with the current user as owner and the signers as assignees, giving one handle
		// row per signer.
		recordHandling(task, type, currentUserId(), addSignInfo.getUserIds(), new LocaleString(addSignInfo.getMessage()), false);
		// Only a before-sign moves the execution now. An after-sign leaves the task open, and the
		// added node is reached when the node is left along its re-sourced flows.
		if (before) {
			ProcessAgenda.moveTo(execution, (FlowNode) process.getFlowElement(addedId), ADDSIGN_STATE);
		}
		return addedId;
	}

	/**
	 * The instance's model as JSON: its own when it has one, else its definition's.
	 */
	private static JSONObject graphOf(ExecutionEntity execution) {
		// An instance's own model is the wf_dynamicresource row with its instance id and no
		// activityid.
		DynamicObjectCollection own = ORM.create().query("wf_dynamicresource", "id,content", ownModelOf(execution));
		if (!own.isEmpty()) {
			return JSON.parseObject(own.get(0).getString("content"));
		}
		// Falls back to the definition's stored resource. Both get(0) calls expect the definition
		// and resource rows to exist.
		Long resourceId = ORM.create().query("wf_processdefinition", "id,resourceid", idIs(execution.getProcessDefinitionId()))
				.get(0).getLong("resourceid");
		return JSON.parseObject(ORM.create().query("wf_resource", "id,data", idIs(resourceId)).get(0).getString("data"));
	}

	/**
	 * Reading and replacing both use this filter, so after keepOwnModel the instance has a single
	 * such row.
	 */
	private static QFilter[] ownModelOf(ExecutionEntity execution) {
		return new QFilter[] { new QFilter("processinstanceid", "=", execution.getProcessInstanceId()),
				new QFilter("activityid", "=", null) };
	}

	/**
	 * Gives the first element with the id, whether node or flow. An unknown id throws
	 * NODE_NOT_EXIST.
	 */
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
		// Delete, then insert, replaces any earlier own model of the instance rather than adding a
		// second one.
		ORM.create().delete("wf_dynamicresource", ownModelOf(execution));
		DynamicObject resource = ORM.create().newDynamicObject("wf_dynamicresource");
		resource.set("processinstanceid", execution.getProcessInstanceId());
		resource.set("content", graph.toJSONString());
		ORM.create().insert(resource);
		// The callers look up the added node, or the next kept node, in the process returned here.
		return ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
	}

	@Override
	public String addSignByAdmin(Long processInstanceId, String activityId, AddSignInfo addSignInfo) {
		// The admin path uses the first open task at the node, with no check that the caller takes
		// part in it.
		return execute(commandContext -> addSign(taskAtNode(commandContext, processInstanceId, activityId), addSignInfo));
	}

	private static TaskEntity taskAtNode(CommandContext commandContext, Long processInstanceId, String activityId) {
		// With parallel tasks at one node, the first one the entity manager returns is used.
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] {
				new QFilter("processinstanceid", "=", processInstanceId), new QFilter("taskdefinitionkey", "=", activityId) });
		if (tasks.isEmpty()) {
			throw new KDBizException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
		}
		return tasks.get(0);
	}

	@Override
	public String addSignClear(Long taskId, String type) {
		// A null type clears both before- and after-nodes.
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
		// The base is an added node's addSignBase, or the node's own id. Clearing from either the
		// base node or an added one therefore finds the same set.
		String base = current.containsKey(ADDSIGN_BASE) ? current.getString(ADDSIGN_BASE) : current.getString("id");
		List<String> removed = new ArrayList<>();
		for (Object element : elements) {
			JSONObject node = (JSONObject) element;
			// Nodes without addSignBase never match, since base.equals(null) is false, so original
			// nodes are never removed.
			if (base.equals(node.getString(ADDSIGN_BASE)) && (type == null || type.equals(node.getString(ADDSIGN_TYPE)))) {
				removed.add(node.getString("id"));
			}
		}
		// An empty string means nothing was added to this base; the model is not saved and nothing
		// is logged.
		if (removed.isEmpty()) {
			return "";
		}
		// next starts at the task's node and walks the first outgoing flow while the node is one
		// being removed. For example, a task on before-node "A_x" with flow A_x -> A ends at "A".
		// If the task's node is kept, next stays its own id.
		String next = task.getTaskDefinitionKey();
		while (removed.contains(next)) {
			next = outgoing(elements, next).get(0).getString("targetRef");
		}
		// Each removed node is bridged out. Its outgoing flows take the source of its first
		// incoming flow, or are dropped when it has none. Then its incoming flows and the node
		// itself go. For example, after-sign A -> X -> B becomes A -> B, and a before-node X with
		// only X -> A simply disappears with its flow.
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
		// Saved before any move, so the next node is found in the updated model. The log has no
		// users, so one null-assignee handle row is written.
		Process process = keepOwnModel(execution, graph);
		recordHandling(task, "addsignclear", currentUserId(), null, null, false);
		// The execution moves only when the task's own node was removed; otherwise the open task
		// stays where it is.
		if (!next.equals(task.getTaskDefinitionKey())) {
			ProcessAgenda.moveTo(execution, (FlowNode) process.getFlowElement(next), ADDSIGN_STATE);
		}
		// The removed ids comma-joined, e.g. "A_1,A_2", in model order.
		return String.join(",", removed);
	}

	/**
	 * The flows whose sourceRef is the id, in the order they appear in the array.
	 */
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
		// The admin clear always removes both kinds.
		return execute(commandContext -> addSignClear(taskAtNode(commandContext, processInstanceId, activityId), null));
	}

	@Override
	public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
		// The comment goes on the given task when it exists in history. Otherwise it goes on the
		// newest history task of the bill, chosen by businesskey when given, else by instance,
		// newest createdate first with id as tie-break.
		DynamicObject task = hiTask(thirdCommentInfo.getTaskId());
		if (task == null) {
			QFilter filter = WfUtils.isNotEmpty(thirdCommentInfo.getBusinesskey())
					? new QFilter("businesskey", "=", thirdCommentInfo.getBusinesskey())
					: new QFilter("processinstanceid", "=", thirdCommentInfo.getProcessInstanceId());
			DynamicObjectCollection rows = ORM.create().query("wf_hitaskinst", "*", new QFilter[] { filter }, "createdate desc, id desc", 0, 1);
			if (rows.isEmpty()) {
				throw new KDBizException(WFErrorCode.emptyErrorCode(), "task");
			}
			task = rows.get(0);
		}
		// Only user, decision and message come from the caller; insertComment fills the task, node
		// and time and marks the row "thirdparty".
		DynamicObject row = ORM.create().newDynamicObject("wf_hicomment");
		row.set("userid", thirdCommentInfo.getUserId());
		row.set("decision", thirdCommentInfo.getDecision());
		row.set("message", thirdCommentInfo.getMessage());
		DynamicObject commentTask = task;
		// The task is copied into a final local for the lambda. The new row's key is stored back
		// so updateTrdComment can address it.
		thirdCommentInfo.setId((Long) execute(commandContext -> insertComment(row, commentTask, "thirdparty")));
	}

	@Override
	public void adminTransferTasks(String taskIds, String userIds, ILocaleString opinion,
			boolean transferSubscribe) {
		// User ids are parsed before the command starts, so a malformed id fails with
		// NumberFormatException before any task is touched.
		List<Long> users = new ArrayList<>();
		for (String userId : userIds.split(",")) {
			users.add(Long.valueOf(userId.trim()));
		}
		execute(commandContext -> {
			// All tasks are handled in the same command; a missing task throws out of it and stops
			// the loop.
			for (String taskId : taskIds.split(",")) {
				TaskEntity task = openTaskOrFail(commandContext, Long.valueOf(taskId.trim()));
				// Only the open participant-type rows are deleted. Coordination and circulation
				// rows stay, as do the history copies.
				for (DynamicObject link : linksOf(task.getId(), null, PARTICIPANT)) {
					ORM.create().delete("wf_participant", idIs(link.getPkValue()));
				}
				for (Long userId : users) {
					task.addUserIdentityLink(userId, PARTICIPANT);
				}
				// admin is true, so these handle rows carry isadminforward "1".
				recordHandling(task, TRANSFER, currentUserId(), users, opinion, true);
			}
			return null;
		});
	}

	@Override
	public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
		execute(commandContext -> {
			// Each entry becomes a variable on the task's execution. For example, key "audit2"
			// with ["5","7"] sets dynParticipant_audit2 = "5,7".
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
				// The userId is taken from each task's own variables, and only when it is a Long.
				// Otherwise complete() falls back to the request's user.
				Object userId = entry.getValue().get("userId");
				complete(entry.getKey(), userId instanceof Long ? (Long) userId : null, entry.getValue(), false, null);
			}
			return null;
		});
	}

	@Override
	public void batchWithdrawProcess(String[] businessKeys, String operationName) {
		execute(commandContext -> {
			// Every key goes through withdrawProcess inside this command. A bill that has handled
			// tasks throws and stops the loop.
			for (String businessKey : businessKeys) {
				withdrawProcess(businessKey, operationName);
			}
			return null;
		});
	}

	@Override
	public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
		// Business keys are the objects' primary keys as strings.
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
			// Each key is placed in exactly one group. For example, key "100" with no execution
			// row goes to notInProcess as "100". With an ended task whose handle state is neither
			// addsign nor withdrawn, it goes to notWithdrawCause as "100_" plus the message. A
			// group appears in the map only when it has an entry.
			Long procInstId = runningInstanceOf(businessKey);
			String group = "wfCanWithdraw";
			String entry = businessKey;
			if (procInstId == null) {
				group = "notInProcess";
			} else if (ORM.create().count("wf_hitaskinst", new QFilter[] { new QFilter("processinstanceid", "=", procInstId),
					new QFilter("endtime", "is not null", null), new QFilter("handlestate", "not in", UNHANDLED) }) > 0) {
				// This group is what makes withdrawInstance refuse; the text after the first
				// underscore is used as its error message.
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
		// The first execution row carrying the key gives the instance id; null when no execution
		// row has the key.
		return rows.isEmpty() ? null : rows.get(0).getLong("processinstanceid");
	}

	@Override
	public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId) {
		// businessKeyOf throws PROCINST_NOT_EXIST for an unknown instance, before any grouping.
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
		// Completes without saving bill data; updateBillAndComplete is the variant that saves it.
		return completeForJson(taskId, userId, variables, false);
	}

	/**
	 * Completes the task in a command; answers {"success": true}, or false with the failure as
	 * "result" (the command's changes are rolled back).
	 */
	private String completeForJson(Long taskId, Long userId, Map<String, Object> variables, boolean saveBill) {
		Map<String, Object> answer = new HashMap<>();
		try {
			// Each call runs in its own command, so in a batch one task's failure does not touch
			// the others' commands.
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
	 * termination does. Refused while the instance is suspended (its execution not active).
	 */
	private void complete(Long taskId, Long userId, Map<String, Object> variables, boolean saveBill, String rejectTo) {
		TaskEntity task = findTask(taskId);
		// The execution row's isactive flag is the suspension test; a suspended instance refuses
		// every completion path.
		if (!task.getExecution().getDynamicObject().getBoolean("isactive")) {
			throw new KDBizException(EngineAPIExceptionEnum.PROCINST_SUSPENDED.getDesc());
		}
		// The handler is the given user, else the request's user. With neither, Long.valueOf(null)
		// throws NumberFormatException.
		Long handlerId = userId == null ? Long.valueOf(RequestContext.get().getUserId()) : userId;
		// Only a user in the task's participant set may decide; a user who holds only a
		// circulation or coordination link is refused here.
		if (!task.getParticipants().contains(handlerId)) {
			throw new KDBizException(ResManager.loadKDString("当前用户不是任务的参与人。", "TaskServiceImpl_2", "bos-wf-engine"));
		}
		UserTask node = getNode(task);
		Object number = variables.get("auditNumber");
		WFDecisionOption option = null;
		if (node instanceof AuditTask) {
			// The loop keeps the last match, so among several default approving options the last
			// one wins. With an auditNumber, for example "reject1", the option with that number is
			// chosen.
			for (WFDecisionOption candidate : getDecisionOptions(node)) {
				if (number == null ? candidate.isDefaultDecision() && "approve".equals(candidate.getAuditType())
						: number.equals(candidate.getNumber())) {
					option = candidate;
				}
			}
			// Only audit nodes need an option. A plain user task completes as "approve" with no
			// option and no decision number.
			if (option == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("决策项“%s”不存在。", "TaskServiceImpl_3",
						"bos-wf-engine"), number));
			}
		}
		String auditType = option == null ? "approve" : option.getAuditType();
		Object data = variables.get("dataEntity");
		// saveBill is true only on the updateBillAndComplete paths; other data types in dataEntity
		// are ignored.
		if (saveBill && data instanceof DynamicObject) {
			// Saved as given, without the bill's save operation and its checks.
			ORM.create().update((DynamicObject) data);
		}
		// The bill operation is picked from the task's validateoperation setting by audit type and
		// category; an empty result means no bill operation runs.
		String operation = TaskBehaviorUtil.getValidateOpByAuditTypeForTask(
				task.getDynamicObject().getString("validateoperation"), auditType, task.getCategory());
		if (WfUtils.isNotEmpty(operation)) {
			OperationResult result = OperationServiceHelper.executeOperate(operation, task.getEntityNumber(),
					new DynamicObject[] { WfUtils.findBusinessObject(task.getBusinessKey(), task.getEntityNumber()) },
					OperateOption.create());
			// A failed operation aborts the completion with its first error or validation message,
			// before anything is recorded.
			if (!result.isSuccess()) {
				throw new KDBizException(result.getAllErrorOrValidateInfo().get(0).getMessage());
			}
		}
		// The decision is written before the task is closed, all in the caller's command.
		recordDecision(task, node, handlerId, variables.get("auditMessage"), option, auditType);
		ExecutionEntity execution = task.getExecution();
		// The execution is taken before the task is closed and is then used to move on.
		ProcessAgenda.closeTask(task, auditType);
		// An explicit rejectTo, from rejectToInnerNode, beats the option's configured reject
		// target.
		String target = rejectTo != null ? rejectTo : option == null ? null : option.getRejectTo();
		// A node rejected to with "rejectBackToNode" goes back to the rejecting node once approved.
		Object back = execution.getVariable(REJECT_BACK + node.getId());
		// For example, when B rejects to A with rejectBackToNode set, rejectBack_A holds "B". Once
		// A approves, the variable is cleared and the execution jumps straight to B, skipping the
		// nodes in between.
		if ("approve".equals(auditType) && rejectTo == null && back != null) {
			ProcessAgenda.setVariable(execution, REJECT_BACK + node.getId(), null);
			ProcessAgenda.moveTo(execution, (FlowNode) getElement(task, back.toString()), "jump");
		} else if ("approve".equals(auditType) && rejectTo == null) {
			// A plain approval leaves the node along its outgoing flows.
			ProcessAgenda.leave(execution, node);
		} else if (!"terminate".equals(auditType) && WfUtils.isNotEmpty(target)) {
			// A rejection with a target, or any decision passed an explicit rejectTo, moves to the
			// target. The target's rejectBack variable is set to this node, or cleared to null, so
			// an older value cannot cause a wrong jump later.
			ProcessAgenda.setVariable(execution, REJECT_BACK + target, "true".equals(String.valueOf(variables.get("rejectBackToNode"))) ? node.getId() : null);
			ProcessAgenda.moveTo(execution, (FlowNode) getElement(task, target), "reject");
		} else {
			// A termination ends the instance as "abandoned"; a rejection with no target ends it
			// as "rejected".
			ProcessAgenda.end(execution, "terminate".equals(auditType) ? "abandoned" : "rejected");
		}
	}

	/**
	 * Records the handler's comment and decision (wf_hicomment) and the handler of the task's history.
	 */
	private static void recordDecision(TaskEntity task, UserTask node, Long handlerId, Object message,
			WFDecisionOption option, String auditType) {
		ORM orm = ORM.create();
		DynamicObject comment = orm.newDynamicObject("wf_hicomment");
		// The id is generated up front rather than left to insert.
		comment.set("id", orm.genLongId("wf_hicomment"));
		comment.set("taskid", task.getId());
		comment.set("processinstanceid", task.getProcessInstanceId());
		comment.set("businesskey", task.getBusinessKey());
		comment.set("entitynumber", task.getEntityNumber());
		comment.set("activityid", node.getId());
		comment.set("activityname", new LocaleString(node.getName()));
		comment.set("userid", handlerId);
		comment.set("username", WfUtils.findUserName(handlerId));
		// Plain messages are wrapped as a LocaleString; null and ILocaleString values are stored
		// as they are.
		comment.set("message", message == null || message instanceof ILocaleString ? message : new LocaleString(message.toString()));
		comment.set("decision", option == null ? null : option.getNumber());
		comment.set("resultname", option == null ? null : new LocaleString(option.getName()));
		comment.set("result", auditType);
		// The node's type is stored as the comment type. It is none of comment, thirdparty or
		// coordinate, so the new handled-list SQL counts this comment as the user's handling.
		comment.set("type", node.getType());
		orm.insert(comment);
		// A partial row with only id and assignee updates the history task's handler, which
		// getLatestHiTaskIdByBusinessKeyAndUserId and withdrawTask read.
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
		// A null id short-circuits to the same not-found error without a lookup.
		TaskEntity task = taskId == null ? null : Context.getProcessEngineConfiguration().getTaskEntityManager().findById(taskId);
		if (task == null) {
			throw new KDBizException(ResManager.loadKDString("任务不存在，可能已被处理。", "TaskServiceImpl_1", "bos-wf-engine"));
		}
		return task;
	}

	private static UserTask getNode(TaskEntity task) {
		// The cast requires the task's node to be a UserTask, which AuditTask nodes also are.
		return (UserTask) getElement(task, task.getTaskDefinitionKey());
	}

	/**
	 * The element of the task's process model.
	 */
	private static FlowElement getElement(TaskEntity task, String elementId) {
		return ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId()).getFlowElement(elementId);
	}

	private static List<WFDecisionOption> getDecisionOptions(UserTask node) {
		// Never null: non-audit nodes and audit nodes without options both give an empty list.
		List<WFDecisionOption> options = node instanceof AuditTask ? ((AuditTask) node).getDecisionOptions() : null;
		return options == null ? new ArrayList<>() : options;
	}

	@Override
	public TaskQuery createTaskQuery() {
		// A new query object on every call; no state is shared between queries.
		return new TaskQueryImpl();
	}

	@Override
	public Map<String, Object> enterSensitiveFieldCmd(String entityId, DynamicObject[] dataEntities,
			String operationKey, Map<String, Object> variables, String category, boolean fromApi) {
		// The answer holds "category" and "operationKey" plus one entry per bill key where the
		// current user has any link to an open task.
		Map<String, Object> info = new HashMap<>();
		info.put("category", category);
		info.put("operationKey", operationKey);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		for (DynamicObject dataEntity : dataEntities) {
			String businessKey = String.valueOf(dataEntity.getPkValue());
			// A bill with several such tasks keeps the last one found, since each match overwrites
			// the key.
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
		// Folders and task rules share one path; the type string separates their relations in
		// wf_ruletaskrelation.
		applyTaskCenterRule(userId, folderId, "folder");
	}

	@Override
	public void executeTaskRule(Long userId, Long ruleId, boolean async) {
		applyTaskCenterRule(userId, ruleId, "taskRule");
	}

	/**
	 * Records, as a relation of the given type, each open task of the user that meets the enabled
	 * rule's condition and is not related by the rule yet; a "Transfer" operation transfers it to
	 * its first target.
	 */
	private void applyTaskCenterRule(Long userId, Long ruleId, String type) {
		execute(commandContext -> {
			TaskCenterRuleEntity rule = commandContext.getTaskCenterRuleEntityManager().findById(ruleId);
			// A missing or disabled rule does nothing, without an error.
			if (rule == null || !"enable".equals(rule.getActivitstate())) {
				return null;
			}
			ORM orm = ORM.create();
			// Every task where the user has any link type is tried; ids that are not open tasks
			// give null from findById and are skipped.
			for (DynamicObject participant : orm.query("wf_participant", "taskid", new QFilter[] { new QFilter("userid", "=", userId) })) {
				TaskEntity task = processEngineConfiguration.getTaskEntityManager().findById(participant.getLong("taskid"));
				// A task qualifies once per rule, type and user, and only when the rule's
				// expression is true. The condition instance key is the task id and user id, e.g.
				// "42_7".
				if (task != null && orm.count("wf_ruletaskrelation", new QFilter[] { new QFilter("taskid", "=", task.getId()),
						new QFilter("userid", "=", userId), new QFilter("type", "=", type), new QFilter("ruleid", "=", ruleId) }) == 0
						&& ConditionUtil.hasTrueCondition(rule.getExpression(), task, ConditionUtil.getConInstKey(task.getId() + "_" + userId, type))) {
					// The relation is written before the operations, so a later run skips this
					// task even if the transfer below changes it.
					TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, task.getId(), userId, type, ruleId);
					for (TaskCenterOperationMetaEntity meta : rule.getOperationMetas()) {
						// Transfer params are JSON such as {"Transfer":[{"value":"9"}]}; only the
						// first entry's value is used, as the target user id.
						Object targets = "Transfer".equals(meta.getOperationkey()) ? JSON.parseObject(meta.getOperateparams()).get("Transfer") : null;
						if (targets instanceof List && !((List<?>) targets).isEmpty()) {
							// The transfer runs with the rule's user as owner and with no
							// participant check.
							taskTransfer(task.getId(), Long.valueOf(((Map<?, ?>) ((List<?>) targets).get(0)).get("value").toString()), null, false, userId, false);
						}
					}
				}
			}
			return null;
		});
	}

	@Override
	public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long userId,
			boolean checkTaskParticipant) {
		// With the check, a SQL lookup finds the first open task at the node where the user is a
		// participant. Without it, the first open task at the node by id is taken, whoever takes
		// part.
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
		// The fields and order strings go to the query as they are.
		return operationLogs(new QFilter("businesskey", "=", businessKey), fields, orderBy);
	}

	/**
	 * The operation log entries matching the filter, with the given fields (all when none), in the
	 * given order.
	 */
	private static List<OperationLogEntity> operationLogs(QFilter filter, String fields, String orderBy) {
		List<OperationLogEntity> logs = new ArrayList<>();
		// Each row is wrapped in a log entity as it comes from the query.
		for (DynamicObject row : ORM.create().query("wf_operationlog", fields, new QFilter[] { filter }, orderBy)) {
			OperationLogEntityImpl log = new OperationLogEntityImpl();
			log.setDynamicObject(row);
			logs.add(log);
		}
		return logs;
	}

	@Override
	public List<OperationLogEntity> findOperationLogByProcInstId(Long processInstanceId,
			String fields, String orderBy) {
		return operationLogs(new QFilter("procinstid", "=", processInstanceId), fields, orderBy);
	}

	@Override
	public List<TaskEntity> findTasksByFilter(QFilter[] filters) {
		// The filters go to the task entity manager inside a command, so the result is open task
		// entities.
		return execute(commandContext -> commandContext.getTaskEntityManager().findByQueryFilters(filters));
	}

	@Override
	public List<Map<String, Object>> getAddressAndPreCompute(String operation, String entityNumber,
			String businessKey) {
		List<Map<String, Object>> addresses = new ArrayList<>();
		// Only enabled definitions bound to this entity and operation count, taken in id order.
		QFilter filter = new QFilter("entrabill", "=", entityNumber).and(new QFilter("operation", "=", operation))
				.and(new QFilter("enable", "=", "enable"));
		for (DynamicObject definition : ORM.create().query("wf_processdefinition", "id,key,name", new QFilter[] { filter }, "id")) {
			Map<String, Object> address = new HashMap<>();
			address.put("procDefId", definition.getLong("id"));
			address.put("procDefKey", definition.getString("key"));
			address.put("name", text(definition.get("name")));
			// Each definition gets the route predicted from the bill's current data, read by its
			// key.
			address.put("nodes", getProcessWindow(definition.getLong("id"), WfUtils.findBusinessObject(businessKey, entityNumber)));
			addresses.add(address);
		}
		return addresses;
	}

	@Override
	public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey) {
		// Coordination replies are included here; every other approval-record call leaves them
		// out.
		return records(businessKey, null, true);
	}

	/**
	 * The approval record of the bill (of one instance when given): a group of lines per node
	 * visited, in order, each line a comment's user, decision and opinion; then the open tasks, a
	 * line per participant without a result.
	 */
	private static List<IApprovalRecordGroup> records(String businessKey, Long procInstId, boolean inclCoordinate) {
		List<IApprovalRecordGroup> groups = new ArrayList<>();
		RecordGroup group = null;
		for (DynamicObject row : comments(businessKey, procInstId, inclCoordinate)) {
			// A new group starts whenever the node changes in time order, so revisiting a node
			// gives a new group. For example, comments at A, A, B, A give groups A(2), B(1), A(1).
			if (group == null || !Objects.equals(group.activityId, row.getString("activityid"))) {
				group = new RecordGroup(row.getString("activityid"), text(row.get("activityname")));
				groups.add(group);
			}
			// The decision name in the current language is shown; when there is none, the raw
			// decision number is.
			String result = text(row.get("resultname"));
			group.add(row.getLong("taskid"), text(row.get("username")), WfUtils.isEmpty(result) ? row.getString("decision") : result,
					text(row.get("message")), row.getDate("time"));
		}
		QFilter filter = new QFilter("businesskey", "=", businessKey);
		if (procInstId != null) {
			filter.and(new QFilter("processinstanceid", "=", procInstId));
		}
		// Open tasks follow the history, one group per task in creation order, even when a history
		// group for the same node came just before.
		for (DynamicObject task : ORM.create().query("wf_task", "id,name,taskdefinitionkey", new QFilter[] { filter }, "createdate, id")) {
			group = new RecordGroup(task.getString("taskdefinitionkey"), text(task.get("name")));
			for (DynamicObject link : ORM.create().query("wf_participant", "userid", new QFilter[] {
					new QFilter("taskid", "=", task.get("id")), new QFilter("type", "=", "participant") }, "id")) {
				// Each participant becomes a line without result, message or time; an unknown user
				// name shows as "null" through String.valueOf.
				group.add(task.getLong("id"), String.valueOf(WfUtils.findUserName(link.getLong("userid"))), null, null, null);
			}
			groups.add(group);
		}
		return groups;
	}

	/**
	 * The approval record lines of one node visit.
	 */
	private static class RecordGroup implements IApprovalRecordGroup {

		/**
		 * Used only by records() to tell when consecutive comments move to another node.
		 */
		private final String activityId;
		private final String activityName;
		private final List<IApprovalRecordItem> children = new ArrayList<>();

		RecordGroup(String activityId, String activityName) {
			this.activityId = activityId;
			this.activityName = activityName;
		}

		/**
		 * Each line repeats the group's node name.
		 */
		void add(Long taskId, String assignee, String result, String message, Date time) {
			ApprovalRecordItem item = new ApprovalRecordItem();
			item.setTaskId(taskId);
			item.setAssignee(assignee);
			item.setActivityName(activityName);
			item.setResult(result);
			item.setMessage(message);
			item.setTime(time);
			children.add(item);
		}

		@Override
		public String getActivityName() {
			return activityName;
		}

		@Override
		public List<IApprovalRecordItem> getChildren() {
			return children;
		}
	}

	@Override
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start,
			Integer limit, String starterOrSubjectFilter, String timeFilter, Object paramFilter, String beginDate,
			String endDate, String entityName) {
		// The same rows as getApplyedTaskForProcessAssistant, wrapped as dynamic objects.
		return collection(getApplyedTaskForProcessAssistant(userId, start, limit, starterOrSubjectFilter, timeFilter, paramFilter, beginDate, endDate, entityName));
	}

	@Override
	public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long userId, Integer start,
			Integer limit, String starterOrSubjectFilter, String timeFilter, Object paramFilter, String beginDate,
			String endDate, String entityName) {
		Map<String, String> filters = new HashMap<>();
		filters.put("subject", starterOrSubjectFilter);
		filters.put("timeFilter", timeFilter);
		filters.put("beginDate", beginDate);
		filters.put("endDate", endDate);
		filters.put("entityName", entityName);
		List<Object> params = new ArrayList<>();
		// starterOrSubjectFilter is matched as the subject. A null start or limit becomes 0, and a
		// limit of 0 returns every row.
		return centre("applyed", userId, false, mapFilter(filters, "applyed", params), params, start == null ? 0 : start, limit == null ? 0 : limit, null, false);
	}

	@Override
	public DynamicObjectCollection getApplyTasksDataForApi(int start, int limit, String userId,
			String filterSql, List<Object> params) {
		// toApply gives the running instances the user started.
		return collection(centre("toApply", Long.valueOf(userId), false, filterSql, params, start, limit, null, false));
	}

	@Override
	public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
		// Options are read inside a command from the open task's node; a task no longer open
		// throws.
		return execute(commandContext -> getDecisionOptions(getNode(findTask(taskId))));
	}

	@Override
	public List<Long> getApproverByBusinessKey(String businessKey) {
		List<Long> approvers = getApproversMapByBusinessKeys(new String[] { businessKey }).get(businessKey);
		// A bill with no open participant row gets an empty list rather than null.
		return approvers == null ? new ArrayList<>() : approvers;
	}

	@Override
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
		Map<String, List<Long>> approvers = new HashMap<>();
		List<Object> params = new ArrayList<>(Arrays.asList(businessKeys));
		// One placeholder per key, e.g. three keys give "?,?,?".
		String marks = String.join(",", Collections.nCopies(params.size(), "?"));
		for (Map<String, Object> row : DB.query("select t.fbusinesskey, p.fuserid from t_wf_participant p join t_wf_task t on t.fid = p.ftaskid"
				+ " where p.ftype = 'participant' and t.fbusinesskey in (" + marks + ") order by p.fid", params.toArray())) {
			List<Long> users = approvers.computeIfAbsent((String) row.get("fbusinesskey"), key -> new ArrayList<>());
			// Users are kept in participant-row order, and a user on two open tasks of one bill is
			// listed once.
			Long userId = ((Number) row.get("fuserid")).longValue();
			if (!users.contains(userId)) {
				users.add(userId);
			}
		}
		return approvers;
	}

	@Override
	public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
		DynamicObject task = hiTask(taskId);
		// The node is resolved in the instance's model from the history task's node id, so ended
		// tasks work too.
		FlowElement node = task == null ? null : ProcessDefinitionUtil.getProcess(null, task.getLong("processinstanceid")).getFlowElement(task.getString("taskdefinitionkey"));
		BillSetting setting = node instanceof UserTask ? ((UserTask) node).getBillSetting() : null;
		// Empty when the task is unknown, the node is not a user task, or it has no setting or
		// fields.
		return setting == null || setting.getAllowModifiedFields() == null ? new ArrayList<>() : setting.getAllowModifiedFields();
	}

	@Override
	public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId) {
		List<AuditPointResult> results = new ArrayList<>();
		// Only displayed audit points, in their sequence order.
		for (DynamicObject point : ORM.create().query("wf_auditpointinst", "id,displayname,type,checkresult", new QFilter[] {
				new QFilter("taskid", "=", taskId), new QFilter("isdisplay", "=", "1") }, "auditpointseq")) {
			AuditPointResult result = new AuditPointResult();
			result.setAuditPointId(point.getString("id"));
			result.setName(text(point.get("displayname")));
			result.setType(point.getString("type"));
			result.setCheckResult(point.getString("checkresult"));
			results.add(result);
		}
		return results;
	}

	@Override
	public List<Long> getAutoCoorinateUsers(Long taskId) {
		return execute(commandContext -> {
			List<Long> userIds = new ArrayList<>();
			for (DynamicObject link : linksOf(taskId, null, COORDINATE)) {
				// Only rows without an owner are returned; taskCoordinateRequest writes its
				// ownerId into that column.
				if (link.get("ownerid") == null) {
					userIds.add(link.getLong("userid"));
				}
			}
			return userIds;
		});
	}

	@Override
	public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String type) {
		DynamicObject task = hiTask(taskId);
		BillPageAttributeConfig config = new BillPageAttributeConfig();
		// A type starting with "mob" picks the mobile form key; any other type, or none, picks the
		// normal one.
		config.setFormKey(task.getString(type != null && type.startsWith("mob") ? "mobileformkey" : "formkey"));
		// Edit mode needs both an open task (no end time) and a node that allows modified fields.
		config.setStatus(task.get("endtime") == null && !getAuditAllowModifiedFields(taskId, type).isEmpty() ? "edit" : "view");
		return config;
	}

	@Override
	public Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber) {
		Map<String, Map<String, String>> keys = new LinkedHashMap<>();
		QFilter filter = new QFilter("entrabill", "=", entityNumber).and(new QFilter("enable", "=", "enable"));
		for (DynamicObject definition : ORM.create().query("wf_processdefinition", "id", new QFilter[] { filter }, "id")) {
			for (FlowElement node : ProcessDefinitionUtil.getProcess(definition.getLong("id"), null).getFlowElements()) {
				if (node instanceof UserTask) {
					Map<String, String> key = new HashMap<>();
					// The key is the node number, or the id when the number is empty;
					// printComments uses the same rule.
					key.put("bizIdentifyKey", WfUtils.isEmpty(node.getNumber()) ? node.getId() : node.getNumber());
					key.put("activityName", node.getName());
					// The first node seen for a key wins, across definitions in id order, and the
					// linked map keeps that order.
					keys.putIfAbsent(key.get("bizIdentifyKey"), key);
				}
			}
		}
		return keys.values();
	}

	@Override
	public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams params) {
		// "handled" reads ended history tasks and history participants; any other type reads open
		// tasks and their participants.
		boolean handled = "handled".equals(params.getType());
		List<Object> values = new ArrayList<>();
		values.add(params.getEntityNumber());
		values.addAll(params.getUserIds());
		// The entity number comes first, then one placeholder per user, e.g. two users give "?,
		// ?".
		String marks = String.join(", ", Collections.nCopies(params.getUserIds().size(), "?"));
		List<Object> keys = new ArrayList<>();
		// With no users no query runs and the list is empty.
		if (!marks.isEmpty()) {
			for (Map<String, Object> row : DB.query("select distinct a.fbusinesskey from " + (handled ? "t_wf_hitaskinst a inner join t_wf_hiparticipant"
					: "t_wf_task a inner join t_wf_participant") + " p on p.ftaskid = a.fid where a.fentitynumber = ? and p.fuserid in (" + marks + ")"
					+ (handled ? " and a.fendtime is not null" : ""), values.toArray())) {
				keys.add(row.get("fbusinesskey"));
			}
		}
		return keys;
	}

	@Override
	public List<Map<String, String>> getCommentForPrint(String businessKey) {
		return printComments(businessKey, null);
	}

	/**
	 * The bill's comments as print rows with the fields of the approval record meta and the key of
	 * their node (its number, else its id); only those of the given node keys when some are given.
	 */
	private static List<Map<String, String>> printComments(String businessKey, Set<String> keys) {
		List<Map<String, String>> rows = new ArrayList<>();
		// Coordination comments are left out; every other comment of the bill is a candidate row.
		for (DynamicObject comment : comments(businessKey, null, false)) {
			FlowElement node = ProcessDefinitionUtil.getProcess(null, comment.getLong("processinstanceid")).getFlowElement(comment.getString("activityid"));
			// The key is the node's number, or the comment's node id when the node is gone or has
			// no number.
			String key = node == null || WfUtils.isEmpty(node.getNumber()) ? comment.getString("activityid") : node.getNumber();
			// With a key set, comments of other nodes are skipped; with null, every comment is
			// printed.
			if (keys != null && !keys.contains(key)) {
				continue;
			}
			Map<String, String> row = new HashMap<>();
			row.put("bizIdentifyKey", key);
			row.put("assignee", text(comment.get("username")));
			row.put("activityName", text(comment.get("activityname")));
			String result = text(comment.get("resultname"));
			row.put("resultName", WfUtils.isEmpty(result) ? comment.getString("decision") : result);
			row.put("message", text(comment.get("message")));
			// A new formatter per row; the time is written in the fixed pattern shown, whatever
			// the locale.
			row.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(comment.getDate("time")));
			rows.add(row);
		}
		return rows;
	}

	@Override
	public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
		// Every comment type on the task, coordination included, in time order.
		return ORM.create().query("wf_hicomment", "*", new QFilter[] { new QFilter("taskid", "=", taskId) }, "time, id");
	}

	@Override
	public List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey) {
		List<Comment> last = new ArrayList<>();
		String node = null;
		for (DynamicObject row : comments(businessKey, null, false)) {
			// The list is cleared each time the node changes, so only the last run of consecutive
			// comments stays. For example, comments at A, A, B, B give the two B comments.
			if (!Objects.equals(node, row.getString("activityid"))) {
				last.clear();
				node = row.getString("activityid");
			}
			CommentEntityImpl comment = new CommentEntityImpl();
			comment.setDynamicObject(row);
			last.add(comment);
		}
		return last;
	}

	/**
	 * The bill's comments in time order, of one instance when it is given, with or without those
	 * of coordination.
	 */
	private static DynamicObjectCollection comments(String businessKey, Long procInstId, boolean inclCoordinate) {
		QFilter filter = new QFilter("businesskey", "=", businessKey);
		if (procInstId != null) {
			filter.and(new QFilter("processinstanceid", "=", procInstId));
		}
		if (!inclCoordinate) {
			// A null type has to be matched on its own, because a SQL "!=" test does not match
			// null.
			filter.and(new QFilter("type", "=", null).or(new QFilter("type", "!=", "coordinate")));
		}
		return ORM.create().query("wf_hicomment", "*", new QFilter[] { filter }, "time, id");
	}

	/**
	 * A stored text in the current language; multi-language texts are stored as JSON.
	 */
	private static String text(Object value) {
		// Null stays null; otherwise the text in the current language.
		LocaleString text = WfUtils.toLocaleString(value);
		return text == null ? null : text.toString();
	}

	@Override
	public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businessKeys) {
		Map<String, List<Comment>> comments = new HashMap<>();
		for (String businessKey : businessKeys) {
			// Each key runs its own comment query.
			comments.put(businessKey, getGetLastNodesCommentsByBusinesskey(businessKey));
		}
		return comments;
	}

	@Override
	public DynamicObjectCollection getHistoryTasksDataForApi(int start, int limit, String userId,
			String filterSql, String terminalType, List<Object> params, String orderBy) {
		// Uses the old handled SQL, where the history task's assignee must be the user.
		return collection(centre("handled", Long.valueOf(userId), false, filterSql, params, start, limit, orderBy, false));
	}

	@Override
	public Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		// The most recently ended history task where the user is the recorded assignee.
		DynamicObjectCollection rows = ORM.create().query("wf_hitaskinst", "id", new QFilter[] {
				new QFilter("businesskey", "=", businessKey), new QFilter("assigneeid", "=", userId),
				new QFilter("endtime", "is not null", null) }, "endtime desc", 0, 1);
		return rows.isEmpty() ? null : rows.get(0).getLong("id");
	}

	@Override
	public List<Map<String, Object>> getNextMandatoryNodes(Long taskId) {
		return execute(commandContext -> {
			TaskEntity task = findTask(taskId);
			List<Map<String, Object>> nodes = new ArrayList<>();
			// A next node is mandatory when its setting does not allow an empty participant list
			// and the calculator finds nobody for it, so the handler has to pick someone.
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
				// The number of a non-approving option gives no next nodes. An unknown or null
				// number is treated as an approval.
				if (option.getNumber().equals(auditNumber) && !"approve".equals(option.getAuditType())) {
					return nodes;
				}
			}
			ExecutionEntity execution = task.getExecution();
			for (UserTask next : GetNextUseableUserTaskNodeUtil.getNextUserTasks(node, execution)) {
				Map<String, List<Long>> userAndScope = new HashMap<>();
				userAndScope.put("users", getNextUsers(execution, next));
				// "users" are the ones the next task would get; "scope" is everyone the node's
				// participant setting allows.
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
		// The first open task of the bill is used; no variables are set.
		return tasks.isEmpty() ? new ArrayList<>() : execute(commandContext -> getNextUserTaskNode(getNode(tasks.get(0)), tasks.get(0), null));
	}

	@Override
	public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskEntity task,
			Map<String, Object> variables) {
		return execute(commandContext -> {
			ExecutionEntity execution = task.getExecution();
			if (variables != null) {
				// The variables become transient on the execution, so flow conditions on the way
				// to the next nodes can read them.
				variables.forEach(execution::setTransientVariable);
			}
			List<Map<String, Object>> nodes = new ArrayList<>();
			for (UserTask next : GetNextUseableUserTaskNodeUtil.getNextUserTasks(userTask, execution)) {
				Map<String, Object> node = new HashMap<>();
				node.put("nextNode", next);
				// Participants are returned as bos_user rows with id and name.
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
		// The trailing null arguments leave every optional part of the calculation unset.
		return Context.getProcessEngineConfiguration().getParticipantCalculator().getNextTaskUsers(
				execution.getProcessDefinitionId(), execution.getProcessInstanceId(), next.getId(),
				execution.getBusinessKey(), execution, null, null, null, null);
	}

	@Override
	public List<OperationLogEntity> getOperationLogByTaskId(Long taskId) {
		// Every entry for the task, in creation order.
		return operationLogs(new QFilter("taskid", "=", taskId), null, "createdate, id");
	}

	@Override
	public List<OperationLogEntity> getOperationLogs(Long processInstanceId, String type) {
		QFilter filter = new QFilter("procinstid", "=", processInstanceId);
		if (WfUtils.isNotEmpty(type)) {
			// Without a type, every entry for the instance is returned.
			filter.and(new QFilter("type", "=", type));
		}
		return operationLogs(filter, null, "createdate, id");
	}

	@Override
	public Map<String, Object> getPageVariables(Long taskId) {
		Map<String, Object> variables = new HashMap<>();
		DynamicObject task = hiTask(taskId);
		if (task != null) {
			EntityManager<VariableInstanceEntity> manager = processEngineConfiguration.getEntityManager("wf_variableinstance");
			// Instance-level variables (no task id) and those of this task are read together, by
			// id.
			for (VariableInstanceEntity variable : manager.findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", task.get("processinstanceid")),
					new QFilter("taskid", "=", null).or(new QFilter("taskid", "=", taskId)) }, "id")) {
				// Rows are read in id order, so when two share a name the later-created value
				// wins.
				variables.put(variable.getName(), variable.getValue());
			}
		}
		return variables;
	}

	@Override
	public IPreComputorRecord getPreComputorRecord(Long processInstanceId) {
		return execute(commandContext -> {
			List<Map<String, Object>> nodes = new ArrayList<>();
			// Only user and audit activities are listed, in start order: "current" while without
			// an end time, else "passed".
			for (DynamicObject act : ORM.create().query("wf_hiactinst", "activityid,activityname,activitytype,endtime", new QFilter[] {
					new QFilter("processinstanceid", "=", processInstanceId), new QFilter("activitytype", "in", new String[] { "UserTask", "AuditTask" }) }, "starttime, id")) {
				nodes.add(node(act.getString("activityid"), text(act.get("activityname")), act.get("endtime") == null ? "current" : "passed", null));
			}
			ExecutionEntity execution = processEngineConfiguration.getExecutionEntityManager().findById(processInstanceId);
			Process process = ProcessDefinitionUtil.getProcess(null, processInstanceId);
			// With no running execution, only the history part is returned.
			FlowNode current = execution == null ? null : (FlowNode) process.getFlowElement(execution.getActivityId());
			Set<String> seen = new HashSet<>();
			// The route follows the first outgoing flow whose condition is true from the current
			// node. The seen set stops a cycle, and a node with no true flow ends the route.
			while (current != null && seen.add(current.getId())) {
				FlowNode next = null;
				for (SequenceFlow flow : current.getOutgoingFlows()) {
					if (ConditionUtil.hasTrueCondition(flow.getConditionExpression(), execution, flow.getId())) {
						next = (FlowNode) flow.getTargetFlowElement();
						break;
					}
				}
				current = next;
				// Gateways and other nodes are walked through but not listed; only user tasks are
				// added as predicted, with their calculated participants.
				if (next instanceof UserTask) {
					nodes.add(node(next.getId(), next.getName(), "predicted", processEngineConfiguration.getParticipantCalculator().getNextTaskUsers(
							execution.getProcessDefinitionId(), processInstanceId, next.getId(), execution.getBusinessKey(), execution, null, null, null, null)));
				}
			}
			// The record only exposes the id and node list built above.
			return new IPreComputorRecord() {
				@Override
				public Long getProcessInstanceId() {
					return processInstanceId;
				}

				@Override
				public List<Map<String, Object>> getNodes() {
					return nodes;
				}
			};
		});
	}

	/**
	 * A node of a predicted route: its id, name, state ("passed", "current", "predicted") and, for a
	 * predicted one, its participants.
	 */
	private static Map<String, Object> node(String activityId, String activityName, String state, List<Long> participants) {
		Map<String, Object> node = new HashMap<>();
		node.put("activityId", activityId);
		node.put("activityName", activityName);
		node.put("state", state);
		node.put("participants", participants);
		return node;
	}

	@Override
	public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey,
			String bizIdentifyKeys, Map<String, Object> printParam) {
		// The keys are split on commas without trimming, so "A, B" gives "A" and " B".
		return printComments(businessKey, new HashSet<>(Arrays.asList(bizIdentifyKeys.split(","))));
	}

	@Override
	public List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams params) {
		List<Object> values = new ArrayList<>();
		// The process-assistant lists use the new SQL path, where handled tasks are found through
		// decision comments.
		return centre(params.getType(), params.getUserId(), true, mapFilter(params.getSqlFilterMap(), params.getType(), values), values,
				params.getStart(), params.getLimit(), params.getOrderBy(), false);
	}

	@Override
	public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entityNumber,
			String businessKey) {
		Map<String, List<ApprovalAttachmentInfo>> attachments = new LinkedHashMap<>();
		for (DynamicObject comment : comments(businessKey, null, true)) {
			if (WfUtils.isNotEmpty(comment.getString("attachments"))) {
				// Attachments are grouped by task id as a string, merged across that task's
				// comments in time order, coordination replies included.
				attachments.computeIfAbsent(comment.getString("taskid"), k -> new ArrayList<>())
						.addAll(JSON.parseArray(comment.getString("attachments"), ApprovalAttachmentInfo.class));
			}
		}
		return attachments;
	}

	@Override
	public Long getProcessDataCountForApi(ProcessDataEntityQueryParams params) {
		List<Object> values = new ArrayList<>();
		// Same filters as the list, counted over the whole result without paging.
		return count(centre(params.getType(), params.getUserId(), true, mapFilter(params.getSqlFilterMap(), params.getType(), values), values, 0, 0, null, true));
	}

	@Override
	public DynamicObjectCollection getProcessDataForApi(ProcessDataEntityQueryParams params) {
		return collection(getProcessAssistantData(params));
	}

	/**
	 * A multi-language text column as the text of its first language.
	 */
	private static String plain(String column) {
		// Takes the value of the first key when the column holds a JSON object: {"a":"X","b":"Y"}
		// gives X. A value that does not match, such as plain text, comes back unchanged.
		return "regexp_replace(" + column + ", '^\\{\"[^\"]*\":\"([^\"]*)\".*$', '$1')";
	}

	/**
	 * The texts of the tasks in plain text, alias b of the task lists.
	 */
	private static final String TASK_TEXTS = "(select fid, " + plain("fsubject") + " fsubject, " + plain("fentityname")
			+ " fentityname from t_wf_hitaskinst)";

	/**
	 * The texts of the process instances in plain text, alias b of the apply lists: the subject of
	 * its tasks and the name of its bill type (from its definition, else from its tasks).
	 */
	private static final String PROC_TEXTS = "(select p.fid, " + plain("(select max(t.fsubject) from t_wf_hitaskinst t where t.fprocessinstanceid = p.fid)")
			+ " fsubject, " + plain("coalesce(d.fentrabillname, (select max(t.fentityname) from t_wf_hitaskinst t where t.fprocessinstanceid = p.fid))")
			+ " fentrabillname from t_wf_hiprocinst p left join t_wf_processdefinition d on d.fid = p.fprocessdefinitionid)";

	/**
	 * The select of a task-centre list of the user (the one parameter), a the task or process
	 * instance, b its texts: "toHandle" the open tasks the user takes part in, "handled" the ended
	 * tasks the user handled (on the new path those with the user's decision comment), "applyed"
	 * the instances the user started, "toApply" those of them still running.
	 */
	private static String centreSql(String type, boolean newSql) {
		// Shared task-list columns. mapFilter's fragments rely on the aliases a (task) and b
		// (texts).
		String task = "a.fid, a.fname, b.fsubject, b.fentityname, a.fbillno, a.fbusinesskey, a.fentitynumber, a.fprocessinstanceid, a.ftaskdefinitionkey, a.fcreatedate";
		if ("toHandle".equals(type)) {
			// Any link type except circulation counts, so coordination and suspended rows also
			// show the task.
			return task + " from t_wf_task a inner join " + TASK_TEXTS + " b on b.fid = a.fid where exists (select 1 from t_wf_participant p where p.ftaskid = a.fid and p.fuserid = ? and p.ftype <> 'circulation')";
		}
		if ("handled".equals(type)) {
			// On the new path, a comment of any other type, or with no type, marks the task as
			// handled by the user.
			return task + ", a.fendtime from t_wf_hitaskinst a inner join " + TASK_TEXTS + " b on b.fid = a.fid where a.fendtime is not null and "
					+ (newSql ? "exists (select 1 from t_wf_hicomment c where c.ftaskid = a.fid and c.fuserid = ? and coalesce(c.ftype, '') not in ('comment', 'thirdparty', 'coordinate'))"
							: "a.fassigneeid = ?");
		}
		if ("toApply".equals(type) || "applyed".equals(type)) {
			// Instance columns are renamed to match the task lists: the start time becomes
			// fcreatedate and the bill type name fentityname. The default order and the row keys
			// therefore work for all types.
			return "a.fid, b.fsubject, b.fentrabillname fentityname, a.fbillno, a.fbusinesskey, a.fentitynumber, a.fstate, a.fstarttime fcreatedate, a.fendtime from t_wf_hiprocinst a inner join "
					+ PROC_TEXTS + " b on b.fid = a.fid where a.fstartuserid = ?" + ("toApply".equals(type) ? " and a.fstate = 'running'" : "");
		}
		// Any other type fails with the empty-value error naming "type".
		throw new KDBizException(WFErrorCode.emptyErrorCode(), "type");
	}

	/**
	 * A page (start row, limit rows; all when limit is not positive) of a task-centre list with the
	 * extra filter, or its count; rows by property name, newest first unless ordered by a property.
	 */
	private static List<Map<String, Object>> centre(String type, Long userId, boolean newSql, String filterSql, List<Object> params,
			int start, int limit, String orderBy, boolean count) {
		List<Object> values = new ArrayList<>();
		// The user id is the first parameter, because each type's SQL has its user placeholder
		// before the extra filter's placeholders.
		values.add(userId);
		values.addAll(params == null ? Collections.emptyList() : params);
		// filterSql is appended right after the type's where clause, so it must start with its own
		// " and ".
		String sql = "(select " + centreSql(type, newSql) + (filterSql == null ? "" : filterSql) + ") x";
		if (count) {
			// The count keeps the extra filter but skips order and paging.
			sql = "select count(1) fcount from " + sql;
		} else {
			// A custom order is accepted only as one word with an optional asc or desc, and gets
			// the "x.f" prefix: "createdate asc" becomes "x.fcreatedate asc". Anything else falls
			// back to newest first. Start 20 with limit 10 adds "limit 10 offset 20".
			sql = "select * from " + sql + " order by " + (orderBy != null && orderBy.trim().matches("\\w+( (asc|desc))?") ? "x.f" + orderBy.trim()
					: "x.fcreatedate desc, x.fid desc") + (limit > 0 ? " limit " + limit + " offset " + Math.max(start, 0) : "");
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : DB.query(sql, values.toArray())) {
			Map<String, Object> map = new LinkedHashMap<>();
			// The first letter of each column is cut and the rest lower-cased: "FBILLNO" becomes
			// "billno", and the count column becomes "count".
			row.forEach((column, value) -> map.put(column.substring(1).toLowerCase(Locale.ROOT), value));
			rows.add(map);
		}
		return rows;
	}

	private static Long count(List<Map<String, Object>> rows) {
		// The count query returns one row, read under the cut-down "count" key.
		return ((Number) rows.get(0).get("count")).longValue();
	}

	private static DynamicObjectCollection collection(List<Map<String, Object>> rows) {
		DynamicObjectCollection objects = new DynamicObjectCollection();
		for (Map<String, Object> row : rows) {
			// The objects have no entity type; the values are set by the same property names.
			DynamicObject obj = new DynamicObject(null);
			row.forEach(obj::set);
			objects.add(obj);
		}
		return objects;
	}

	/**
	 * The named filters as the task-centre fragments, their values added to params: subject (or
	 * starterOrSubjectFilter) anywhere in the subject, billno exactly, entityName (or entrabillname)
	 * at the start of the entity name (of the bill type name on the apply lists), and for timeFilter
	 * "timecustom" the days beginDate to endDate (yyyy-MM-dd).
	 */
	private static String mapFilter(Map<String, String> filters, String type, List<Object> params) {
		StringBuilder sql = new StringBuilder();
		// Without filters no fragment is added and params is left unchanged.
		if (filters == null) {
			return "";
		}
		// The apply lists (types containing "apply") filter on the instance's bill type name and
		// start time instead of the task's.
		boolean apply = type.toLowerCase(Locale.ROOT).contains("apply");
		// "subject" wins over "starterOrSubjectFilter" when both are given.
		String subject = WfUtils.isNotEmpty(filters.get("subject")) ? filters.get("subject") : filters.get("starterOrSubjectFilter");
		if (WfUtils.isNotEmpty(subject)) {
			// A contains match: "abc" is passed as "%abc%".
			sql.append(" and ( b.fsubject like ? ) ");
			params.add("%" + subject + "%");
		}
		if (WfUtils.isNotEmpty(filters.get("billno"))) {
			sql.append(" and ( a.fbillno = ? ) ");
			params.add(filters.get("billno"));
		}
		String entityName = WfUtils.isNotEmpty(filters.get("entityName")) ? filters.get("entityName") : filters.get("entrabillname");
		if (WfUtils.isNotEmpty(entityName)) {
			sql.append(apply ? " and ( b.FENTRABILLNAME like ? ) " : " and ( b.fentityName like ? ) ");
			// A prefix match: "Pur" is passed as "Pur%".
			params.add(entityName + "%");
		}
		// Dates are applied only when timeFilter is "timecustom".
		if ("timecustom".equals(filters.get("timeFilter"))) {
			String column = apply ? "a.fstarttime" : "a.fcreatedate";
			if (WfUtils.isNotEmpty(filters.get("beginDate"))) {
				sql.append(" and ").append(column).append(" >= ?");
				// java.sql.Date.valueOf throws IllegalArgumentException for text not in yyyy-MM-dd
				// form.
				params.add(java.sql.Date.valueOf(filters.get("beginDate")));
			}
			if (WfUtils.isNotEmpty(filters.get("endDate"))) {
				sql.append(" and ").append(column).append(" < ?");
				// The end day is moved one day on and compared with "<", so everything on the end
				// day itself is included.
				params.add(java.sql.Date.valueOf(LocalDate.parse(filters.get("endDate")).plusDays(1)));
			}
		}
		return sql.toString();
	}

	@Override
	public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
		// The subject of the bill's newest history task, or null when it has none.
		DynamicObjectCollection tasks = ORM.create().query("wf_hitaskinst", "id,subject", new QFilter[] {
				new QFilter("businesskey", "=", businessKey) }, "createdate desc, id desc", 0, 1);
		return tasks.isEmpty() ? null : WfUtils.toLocaleString(tasks.get(0).get("subject"));
	}

	@Override
	public List<Map<String, Object>> getProcessWindow(Long processDefinitionId, DynamicObject bill) {
		List<Map<String, Object>> nodes = new ArrayList<>();
		List<FlowNode> route = new ArrayList<>();
		// The route starts from every start event of the definition.
		for (FlowElement element : ProcessDefinitionUtil.getProcess(processDefinitionId, null).getFlowElements()) {
			if (element instanceof StartEvent) {
				route.add((FlowNode) element);
			}
		}
		// The user tasks the bill's route passes by the flow conditions on its data, with their participants.
		BusinessModelVariableScope scope = new BusinessModelVariableScope(bill);
		// route grows while it is walked by index, so each newly found user task is expanded in
		// its turn, breadth first. The contains check keeps a node from being listed or expanded
		// twice.
		for (int i = 0; i < route.size(); i++) {
			for (UserTask next : GetNextUseableUserTaskNodeUtil.getNextUserTasks(route.get(i), scope)) {
				if (!route.contains(next)) {
					route.add(next);
					// Start events are not listed; each user task is listed once, in discovery
					// order, with the users its setting gives for the bill.
					nodes.add(node(next.getId(), next.getName(), "predicted", processEngineConfiguration.getParticipantCalculator().getUserIds(
							GetNextUseableUserTaskNodeUtil.getBusinessKeyFromBillModel(bill), null, next.getParticipant().getParticipant())));
				}
			}
		}
		return nodes;
	}

	@Override
	public List<Map<String, Object>> getProcessWindow(String businessKey) {
		List<Map<String, Object>> nodes = new ArrayList<>();
		// Only the newest instance of the bill is shown.
		DynamicObjectCollection instances = ORM.create().query("wf_hiprocinst", "id", new QFilter[] {
				new QFilter("businesskey", "=", businessKey) }, "starttime desc, id desc", 0, 1);
		if (!instances.isEmpty()) {
			// Every activity of that instance in start order, with no participants.
			for (DynamicObject act : ORM.create().query("wf_hiactinst", "activityid,activityname,activitytype,endtime", new QFilter[] {
					new QFilter("processinstanceid", "=", instances.get(0).get("id")) }, "starttime, id")) {
				nodes.add(node(act.getString("activityid"), text(act.get("activityname")), act.get("endtime") == null ? "current" : "passed", null));
			}
		}
		return nodes;
	}

	@Override
	public List<WFFlowNode> getRejectedPreNode(Long taskId) {
		return execute(commandContext -> {
			TaskEntity task = findTask(taskId);
			List<WFFlowNode> nodes = new ArrayList<>();
			QFilter byInstance = new QFilter("processinstanceid", "=", task.getProcessInstanceId());
			// How the current node was last entered; only an entry by "reject" yields a node.
			DynamicObjectCollection acts = ORM.create().query("wf_actinst", "entertype", new QFilter[] { byInstance,
					new QFilter("activityid", "=", task.getTaskDefinitionKey()) });
			// The newest rejecting history task of the instance supplies the node and handler to
			// send back to.
			DynamicObjectCollection rejecters = ORM.create().query("wf_hitaskinst", "taskdefinitionkey,assigneeid",
					new QFilter[] { byInstance, new QFilter("handlestate", "=", "reject") }, "endtime desc", 0, 1);
			if (!acts.isEmpty() && "reject".equals(acts.get(0).getString("entertype")) && !rejecters.isEmpty()) {
				FlowElement rejecter = getElement(task, rejecters.get(0).getString("taskdefinitionkey"));
				WFFlowNode node = new WFFlowNode();
				node.setId(rejecter.getId());
				node.setNumber(rejecter.getNumber());
				node.setName(rejecter.getName());
				node.setType(rejecter.getType());
				// The single participant is that task's recorded assignee, in a mutable list.
				node.setParticipants(new ArrayList<>(Collections.singletonList(rejecters.get(0).getLong("assigneeid"))));
				nodes.add(node);
			}
			return nodes;
		});
	}

	@Override
	public List<Map<String, Object>> getRejectInnerNodes(Long processInstanceId, String activityId) {
		List<Map<String, Object>> nodes = new ArrayList<>();
		// Each passed upstream node becomes a plain id and name map.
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
			// By default, any passed node upstream of the current one is a target.
			List<UserTask> targets = getPassedNodes(task.getProcessInstanceId(), node.getId());
			for (WFDecisionOption option : getDecisionOptions(node)) {
				// An option with this number and a reject target narrows the targets to that one
				// node; the last such option wins.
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
	 * The user tasks the instance has passed that lead to the given one on the flows, in the order
	 * first entered, but the given one.
	 */
	private static List<UserTask> getPassedNodes(Long processInstanceId, String activityId) {
		Process process = null;
		List<UserTask> nodes = new ArrayList<>();
		// History activities in id order give the "first entered" order.
		for (DynamicObject act : ORM.create().query("wf_hiactinst", "processdefinitionid,activityid",
				new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) }, "id")) {
			// The model is loaded once, from the first row's definition with the instance's own
			// model.
			if (process == null) {
				process = ProcessDefinitionUtil.getProcess(act.getLong("processdefinitionid"), processInstanceId);
			}
			FlowElement element = process.getFlowElement(act.getString("activityid"));
			// A node is kept once, only when it is not the given node and flows lead from it to
			// the given node, so downstream nodes are left out.
			if (element instanceof UserTask && !element.getId().equals(activityId) && !nodes.contains(element)
					&& leadsTo((FlowNode) element, activityId, new HashSet<>())) {
				nodes.add((UserTask) element);
			}
		}
		return nodes;
	}

	/**
	 * Whether the flows lead from the node to the element of the given id.
	 */
	private static boolean leadsTo(FlowNode node, String id, Set<String> seen) {
		// A depth-first search over outgoing flows.
		for (SequenceFlow flow : node.getOutgoingFlows()) {
			FlowElement target = flow.getTargetFlowElement();
			// The target id is checked before the seen set, so a direct hit counts even on a node
			// already visited. Non-node targets are not followed, and the seen set ends cycles.
			if (id.equals(target.getId()) || seen.add(target.getId()) && target instanceof FlowNode && leadsTo((FlowNode) target, id, seen)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public TaskInfo getTask(Long taskId) {
		// Read inside a command through the task entity manager, so only open tasks are found.
		return execute(commandContext -> commandContext.getTaskEntityManager().findById(taskId));
	}

	@Override
	public Long getTaskCenterDataCount(String userId, String type, Object paramFilter,
			String filterSql, List<Object> params) {
		// Uses the old SQL path, with no paging or order.
		return count(centre(type, Long.valueOf(userId), false, filterSql, params, 0, 0, null, true));
	}

	@Override
	public Map<String, Integer> getTaskCountForProcessAssistant(String userId) {
		Map<String, Integer> counts = new HashMap<>();
		// Each count runs without extra filters. The new handled SQL is used only when the
		// configuration allows it and the hi-comment update is complete.
		for (String type : new String[] { "toHandle", "handled", "applyed" }) {
			counts.put(type, count(centre(type, Long.valueOf(userId), !WfConfigurationUtil.isNotQueryByNewSql() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete(), null, null, 0, 0, null, true)).intValue());
		}
		return counts;
	}

	@Override
	public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		// The open task of the bill with the lowest id where the user is a participant.
		return findTaskIdOfUser("t.fbusinesskey = ?", businessKey, null, userId);
	}

	@Override
	public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId,
			String activityId, Long userId) {
		// Matched by instance and node as well as by the user.
		return findTaskIdOfUser("t.fprocessinstanceid = ? and t.ftaskdefinitionkey = ?", processInstanceId, activityId, userId);
	}

	/**
	 * The first open task matching the condition (one or two values) of which the user is a
	 * participant, or null.
	 */
	private static Long findTaskIdOfUser(String condition, Object first, Object second, Long userId) {
		// The parameter order follows the placeholders: condition values first, then the user. A
		// one-value condition passes null as second, which selects the two-element array.
		Object[] params = second == null ? new Object[] { first, userId } : new Object[] { first, second, userId };
		// Only "participant" rows count; coordination and circulation links do not.
		List<Map<String, Object>> rows = DB.query("select t.fid from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid where "
				+ condition + " and p.fuserid = ? and p.ftype = 'participant' order by t.fid", params);
		return rows.isEmpty() ? null : ((Number) rows.get(0).get("fid")).longValue();
	}

	@Override
	public DynamicObjectCollection getTasksDataForApi(int start, int limit, String userId,
			String filterSql, String terminalType, List<Object> params, String orderBy) {
		// The to-handle list on the old path, with the caller's filter, paging and order.
		return collection(centre("toHandle", Long.valueOf(userId), false, filterSql, params, start, limit, orderBy, false));
	}

	@Override
	public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount) {
		// topCount is the page size from row 0; a value of 0 returns every row.
		return centre("toHandle", userId, true, null, null, 0, topCount, null, false);
	}

	@Override
	public Map<String, Object> getWfAssignPersons(String formId, String operationKey,
			DynamicObject dataEntity, Map<String, Object> params) {
		String businessKey = GetNextUseableUserTaskNodeUtil.getBusinessKeyFromBillModel(dataEntity);
		// The definition the bill would start under, for this form and operation.
		Object procDefId = ProcessEngines.getDefaultProcessEngine().getRuntimeService()
				.findFinalLatestProcessDefinitionByEntityType(dataEntity, businessKey, operationKey, formId).get("id");
		// No matching definition gives null instead of a map.
		if (procDefId == null) {
			return null;
		}
		// The first predicted user task in route order gives the node and its users.
		Map<String, Object> first = getProcessWindow(((Number) procDefId).longValue(), dataEntity).get(0);
		Map<String, Object> persons = new HashMap<>();
		persons.put("nodeId", first.get("activityId"));
		persons.put("nodeName", first.get("activityName"));
		persons.put("users", first.get("participants"));
		return persons;
	}

	@Override
	public List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String type) {
		Map<Object, Map<String, Object>> entities = new LinkedHashMap<>();
		// Every row of the list is read without paging, newest first.
		for (Map<String, Object> row : centre(type, userId, !WfConfigurationUtil.isNotQueryByNewSql() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete(), null, null, 0, 0, null, false)) {
			Map<String, Object> entity = new HashMap<>();
			entity.put("entityNumber", row.get("entitynumber"));
			entity.put("entityName", row.get("entityname"));
			// One entry per entity number; the first row seen supplies the name.
			entities.putIfAbsent(row.get("entitynumber"), entity);
		}
		return new ArrayList<>(entities.values());
	}

	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, Long processInstanceId,
			Map<String, Object> auditParams) {
		// Coordination replies are left out of this record, as in the other two overloads below.
		return records(businessKey, processInstanceId, false);
	}

	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, String entityNumber,
			boolean legacyReturn) {
		return records(businessKey, null, false);
	}

	@Override
	public List<IApprovalRecordGroup> queryApprovalRecordForApi(Object processInstanceId, String businessKey) {
		// The id is accepted as any object whose text is a number, such as a Long or a String.
		return records(businessKey, processInstanceId == null ? null : Long.valueOf(processInstanceId.toString()), false);
	}

	@Override
	public void rejectToInnerNode(Long taskId, Long userId, String decisionOptionNumber,
			String auditMessage, List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables) {
		// The caller's map is copied, so the added keys do not leak back to it.
		Map<String, Object> vars = variables == null ? new HashMap<>() : new HashMap<>(variables);
		vars.put("auditNumber", decisionOptionNumber);
		vars.put("auditMessage", auditMessage);
		// skipPath becomes rejectBackToNode, so once the target approves it jumps straight back to
		// this node.
		if (skipPath) {
			vars.put("rejectBackToNode", "true");
		}
		execute(commandContext -> {
			// Only the first inner node id is used as the reject target.
			complete(taskId, userId, vars, false, innerNodeIds.get(0));
			return null;
		});
	}

	@Override
	public void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds) {
		execute(commandContext -> {
			// The open task at the node must exist; its participant rows for the users are
			// removed.
			QFilter[] filters = { new QFilter("taskid", "=", findTask(findCurTaskByBusinessKeyAndNodeId(businessKey, nodeId, null, false)).getId()),
					new QFilter("userid", "in", userIds), new QFilter("type", "=", "participant") };
			// The same filters delete the open rows and their history copies.
			ORM.create().delete("wf_participant", filters);
			ORM.create().delete("wf_hiparticipant", filters);
			return null;
		});
	}

	@Override
	public void setDynParticipantVari(Long taskId, List<Map<String, String>> participants) {
		// Only the "id" value of each entry is used, as a string.
		List<String> userIds = new ArrayList<>();
		for (Map<String, String> participant : participants) {
			userIds.add(participant.get("id"));
		}
		Map<String, List<String>> assigned = new HashMap<>();
		execute(commandContext -> {
			TaskEntity task = findTask(taskId);
			// Every next node reachable from the task's node gets the same user list.
			for (UserTask next : GetNextUseableUserTaskNodeUtil.getNextUserTasks(getNode(task), task.getExecution())) {
				assigned.put(next.getId(), userIds);
			}
			return null;
		});
		// The assignment runs in a second command through assignNextParticipant, after the next
		// nodes are known.
		assignNextParticipant(taskId, assigned);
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
				// The log records the given user as owner and the reason as opinion.
				recordHandling(task, suspend ? "suspend" : "activate", userId, null, reason, false);
				done.add(taskId);
			}
			Map<String, Object> result = new HashMap<>();
			// The result lists every id; a missing task throws instead, stopping the loop.
			result.put(SUCCESS, done);
			return result;
		});
	}

	@Override
	public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
			Long senderUserId, ILocaleString circulationMsg) {
		BatchOperateResult result = new BatchOperateResult();
		for (Long taskId : taskIds) {
			// Each task runs in its own command, so one failure neither stops nor touches the
			// others.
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
				// A user who already has a circulation row is skipped, so circulating twice adds
				// no duplicate.
				if (linksOf(taskId, userId, CIRCULATION).isEmpty()) {
					task.addUserIdentityLink(userId, CIRCULATION);
					added.add(userId);
				}
			}
			// Only the newly added users are logged. When none were added, one null-assignee
			// handle row is still written.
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
			// The user must hold an open coordination request on the task.
			List<DynamicObject> links = linksOf(taskId, userId, COORDINATE);
			if (links.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("你没有该任务待回复的协办。", "TaskServiceImpl_62", "bos-wf-engine"));
			}
			// The request rows turn into "coordinated", in both the open and history tables.
			updateLinks(links, "type", COORDINATED);
			DynamicObject comment = ORM.create().newDynamicObject("wf_hicomment");
			comment.set("userid", userId);
			comment.set("message", opinion);
			comment.set("attachments", variables == null ? null : variables.get("procAttachInfos"));
			// The reply is stored as a comment of type coordinate on the history task, with any
			// attachments.
			insertComment(comment, hiTask(taskId), COORDINATE);
			// The requester comes from the first request row; the reply is logged as going to
			// them.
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
		// The user list is checked before the command starts.
		if (WfUtils.isEmptyForCollection(userIds)) {
			throw new KDBizException(String.format(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getDesc(), "userIds"));
		}
		return execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, taskId);
			// Non-admin requests need the owner to hold a participant row on the task.
			if (!Boolean.TRUE.equals(isAdmin)) {
				participantOrFail(taskId, ownerId);
			}
			for (Long userId : userIds) {
				// Each new coordination link gets the requester as owner, in both tables.
				// getAutoCoorinateUsers treats rows with an owner as manually requested.
				updateLinks(Collections.singletonList(task.addUserIdentityLink(userId, COORDINATE).getDynamicObject()), "ownerid", ownerId);
			}
			// The operation log id is returned as text.
			return String.valueOf(recordHandling(task, COORDINATE, ownerId, userIds, coordinateMsg, false));
		});
	}

	private static void participantOrFail(Long taskId, Long userId) {
		// Only a participant-type row counts; coordination or circulation links do not.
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
				// Every coordination row of each coordinator is checked.
				for (DynamicObject link : linksOf(taskId, coordinaterId, COORDINATE)) {
					// With a user, only requests that user made are withdrawn; with null, all of
					// them are.
					if (userId == null || userId.equals(link.getLong("ownerid"))) {
						ORM.create().delete("wf_participant", idIs(link.getPkValue()));
						withdrawn.add(coordinaterId);
					}
				}
			}
			// Nothing to withdraw is answered with a message rather than an exception, and nothing
			// is logged.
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
			// The task must still be open, and the user must have a replied coordination on it.
			List<DynamicObject> links = linksOf(historicTaskId, userId, COORDINATED);
			if (links.isEmpty()) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("没有可撤回的协办回复。", "TaskServiceImpl_66", "bos-wf-engine"));
			}
			// The rows go back to "coordinate", so the request is open again.
			updateLinks(links, "type", COORDINATE);
			// Every coordination comment the user left on the task is deleted.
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
			// Each instance runs its own command with type "submit".
			Map<String, Object> reminded = taskReminders(processInstanceId, reminderMsg, "submit");
			// An instance without open tasks has no success key, and its message is recorded as
			// the error.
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
			// No open task gives a message and no log entries.
			if (tasks.isEmpty()) {
				result.put("message", ResManager.loadKDString("流程没有待处理的任务。", "TaskServiceImpl_67", "bos-wf-engine"));
				return result;
			}
			List<Long> taskIds = new ArrayList<>();
			for (TaskEntity task : tasks) {
				// Each open task gets a reminder entry addressed to all of its participants.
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
			// The owner's own links on the task, of any type.
			List<DynamicObject> own = linksOf(taskId, ownerId, null);
			// An owner with no link fails only when a check is asked for, since participantOrFail
			// then finds no row.
			if (own.isEmpty() && Boolean.TRUE.equals(checkParticipant)) {
				participantOrFail(taskId, ownerId);
			}
			// The new user must not already have any link to the task.
			if (!linksOf(taskId, transfererId, null).isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("转交人已是该任务的处理人。", "TaskServiceImpl_68", "bos-wf-engine"));
			}
			// The new user inherits the owner's link type: transferring a coordination gives a
			// coordination, and with no owner link the type is participant.
			String type = own.isEmpty() ? PARTICIPANT : own.get(0).getString("type");
			// Only the owner's open rows are deleted.
			for (DynamicObject link : own) {
				ORM.create().delete("wf_participant", idIs(link.getPkValue()));
			}
			// The new link records the owner, in both tables.
			updateLinks(Collections.singletonList(task.addUserIdentityLink(transfererId, type).getDynamicObject()), "ownerid", ownerId);
			// Logged as a non-admin transfer, so withdrawTansferTask can find and undo it.
			recordHandling(task, TRANSFER, ownerId, Collections.singletonList(transfererId), opinion, false);
			return null;
		});
	}

	@Override
	public void unsubmitBillAndProc(String businessKey, Map<String, Object> params) {
		execute(commandContext -> {
			// "abandon" ends the instance as abandoned; any other or missing withdrawType ends it
			// as withdrawn.
			String entityNumber = withdrawInstance(businessKey,
					params != null && "abandon".equals(params.get("withdrawType")) ? "abandoned" : WITHDRAWN);
			// The bill's unsubmit operation runs only when the bill was in a process.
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
		// canWithdraw's grouping decides: no process means nothing to do, and handled tasks make
		// it refuse.
		Map<String, List<String>> groups = canWithdraw(Collections.singletonList(businessKey));
		if (groups.containsKey("notInProcess")) {
			return null;
		}
		if (groups.containsKey("notWithdrawCause")) {
			String entry = groups.get("notWithdrawCause").get(0);
			// The cause is the text after the first underscore, e.g. "100_" plus a message gives
			// the message.
			throw new KDException(WFErrorCode.canNotWithdraw(), entry.substring(entry.indexOf('_') + 1));
		}
		// The execution comes from the running instance of the key.
		ExecutionEntity execution = Context.getCommandContext().getExecutionEntityManager().findById(runningInstanceOf(businessKey));
		for (TaskEntity task : Context.getCommandContext().getTaskEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("processinstanceid", "=", execution.getId()) })) {
			// Every open task gets a withdraw entry before the instance ends.
			recordHandling(task, "withdraw", currentUserId(), null, null, false);
		}
		// The execution ends in the given state.
		ProcessAgenda.end(execution, state);
		return execution.getEntityNumber();
	}

	@Override
	public String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables) {
		return completeForJson(taskId, userId, variables, true);
	}

	@Override
	public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String,
			Object> variables) {
		// The userId in the variables is used only when it is a Long; otherwise each completion
		// uses the request's user.
		Object userId = variables.get("userId");
		Map<String, Object> vars = new HashMap<>(variables);
		vars.put("auditMessage", opinion);
		List<String> failures = new ArrayList<>();
		for (String taskId : taskIds.split(",")) {
			// Each task completes in its own command with its bill data saved, so failed tasks do
			// not undo the ones that passed.
			JSONObject answer = JSON.parseObject(completeForJson(Long.valueOf(taskId.trim()),
					userId instanceof Long ? (Long) userId : null, vars, true));
			// A failure is kept as "id: message", and the list is joined by "; ", e.g. "12: ...;
			// 15: ...".
			if (!answer.getBooleanValue("success")) {
				failures.add(taskId.trim() + ": " + answer.getString("result"));
			}
		}
		Map<String, Object> answer = new HashMap<>();
		// success is true only when every task completed.
		answer.put("success", failures.isEmpty());
		answer.put("message", String.join("; ", failures));
		return SerializationUtils.toJsonString(answer);
	}

	@Override
	public void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> userIds) {
		execute(commandContext -> {
			TaskEntity task = findTask(taskInfo.getId());
			// The task must be open. Only a TaskEntity argument is written back; other TaskInfo
			// kinds update just the participants.
			if (taskInfo instanceof TaskEntity) {
				commandContext.getTaskEntityManager().update((TaskEntity) taskInfo);
			}
			// The participants are replaced afterwards, in the same command.
			setParticipants(task, userIds);
			return null;
		});
	}

	/**
	 * Replaces the task's participants by the users.
	 */
	private static void setParticipants(TaskEntity task, Collection<Long> userIds) {
		// Only participant-type rows are removed, open and history alike.
		QFilter[] filters = { new QFilter("taskid", "=", task.getId()), new QFilter("type", "=", "participant") };
		ORM.create().delete("wf_participant", filters);
		ORM.create().delete("wf_hiparticipant", filters);
		// A LinkedHashSet drops duplicates while keeping the first order: [5, 7, 5] adds 5 then 7.
		for (Long userId : new LinkedHashSet<>(userIds)) {
			task.addUserIdentityLink(userId, "participant");
		}
	}

	@Override
	public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
		// Without an id there is no row to address.
		if (thirdCommentInfo.getId() == null) {
			throw new KDBizException(WFErrorCode.emptyErrorCode(), "id");
		}
		// coalesce keeps the stored value when the new one is null, so a caller can update just
		// the message or just the decision.
		DB.execute("update t_wf_hicomment set fmessage = coalesce(?, fmessage), fdecision = coalesce(?, fdecision) where fid = ?",
				new Object[] { thirdCommentInfo.getMessage(), thirdCommentInfo.getDecision(), thirdCommentInfo.getId() });
	}

	@Override
	public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
		// Every third-party comment stored under that business key is updated at once.
		DB.execute("update t_wf_hicomment set fmessage = coalesce(?, fmessage), fdecision = coalesce(?, fdecision) where fbusinesskey = ? and ftype = 'thirdparty'",
				new Object[] { comment.getMessage(), comment.getDecision(), relationValue });
	}

	@Override
	public void withdrawByProcessInstanceId(Long processInstanceId) {
		execute(commandContext -> {
			// With no withdrawType, the instance ends as withdrawn and the bill is unsubmitted.
			unsubmitBillAndProc(businessKeyOf(processInstanceId), new HashMap<>());
			return null;
		});
	}

	@Override
	public void withdrawProcess(String businessKey, String operationName) {
		// Ends the instance without the bill's unsubmit operation.
		execute(commandContext -> withdrawInstance(businessKey, WITHDRAWN));
	}

	@Override
	public Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId) {
		return execute(commandContext -> {
			TaskEntity task = openTaskOrFail(commandContext, taskId);
			// Only non-admin transfer handle rows of the task.
			QFilter[] byTransfer = { new QFilter("taskid", "=", taskId), new QFilter("type", "=", TRANSFER),
					new QFilter("isadminforward", "=", "0") };
			// The first such row names the user the task was transferred to.
			Long transfererId = ORM.create().query("wf_taskhandlelog", "id,assigneeid", byTransfer).get(0).getLong("assigneeid");
			List<DynamicObject> links = linksOf(taskId, transfererId, null);
			for (DynamicObject link : links) {
				ORM.create().delete("wf_participant", idIs(link.getPkValue()));
			}
			// The owner gets back the link type the first removed row had.
			task.addUserIdentityLink(ownerId, links.get(0).getString("type"));
			// Every non-admin transfer handle row of the task is deleted.
			ORM.create().delete("wf_taskhandlelog", byTransfer);
			// The undo is logged with the owner and the user it was taken from.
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
			// The history row gives the instance, node, handler and end time.
			DynamicObjectCollection his = ORM.create().query("wf_hitaskinst", "id,processinstanceid,taskdefinitionkey,assigneeid,endtime", idIs(taskId));
			DynamicObject hi = his.isEmpty() ? null : his.get(0);
			// The task must have ended and, when a user is given, been handled by that user.
			if (hi == null || hi.get("endtime") == null || userId != null && !userId.equals(hi.getLong("assigneeid"))) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("你没有处理过该任务。", "TaskServiceImpl_69", "bos-wf-engine"));
			}
			// The instance must still have open tasks, and no task ended later with a real
			// handling; add-sign and withdrawal states do not count.
			QFilter byInstance = new QFilter("processinstanceid", "=", hi.getLong("processinstanceid"));
			List<TaskEntity> open = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] { byInstance });
			if (open.isEmpty() || ORM.create().count("wf_hitaskinst", new QFilter[] { byInstance,
					new QFilter("endtime", ">", hi.get("endtime")), new QFilter("handlestate", "not in", UNHANDLED) }) > 0) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("流程已结束或后续任务已处理。", "TaskServiceImpl_610", "bos-wf-engine"));
			}
			// Every open task of the instance gets a withdraw entry.
			for (TaskEntity task : open) {
				recordHandling(task, "withdraw", userId, null, null, false);
			}
			// The first open task's execution is moved back to the withdrawn task's node.
			ExecutionEntity execution = open.get(0).getExecution();
			ProcessAgenda.moveTo(execution, (FlowNode) ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId())
					.getFlowElement(hi.getString("taskdefinitionkey")), WITHDRAWN);
			return null;
		});
	}

	@Override
	public void withdrawTransferCoordinateTask(Long taskId, Long ownerId) {
		// Undone the same way as a plain transfer.
		withdrawTansferTask(taskId, ownerId);
	}
}
