/*
 * Builds workflow task entities for user-task nodes and fills in what each task needs at creation:
 * name, due date, priority, bill number, participants, a JSON control string and validation
 * operations. The build methods reach the shared CommandContext and engine configuration through
 * Context, and cache the start name and bill number in the command context so repeated builds in
 * one command reuse them. For audit nodes it computes and inserts audit-point instances, and it
 * derives auto-coordinators with current handlers and transfer targets removed. Automatic
 * delegation resolves each participant's final trustee through scoped delegation settings, filters
 * out invalid trustees, then adds identity links, updates trust names and writes operation logs.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.LastAssigneeMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.GetParticipantByInstanceFirstCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.impl.util.workCalendar.WorkCalendarUtil;
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.engine.task.auditpoint.AuditPointType;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.WfTraceType;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers and keeps no per-call state of its own; shared data passes through the
 * CommandContext and the entities handed in.
 */
public class TaskBehaviorUtil {
	/**
	 * 审批操作验证设置分隔符
	 */
	public static final String SPLITFORVALIDATEOPERATION = ",";
	/**
	 * Splits a combined validation string at its single comma: group 1 is the approve part and
	 * group 4 the reject part, each a braced {...} block, a run of letters, digits and
	 * underscores, or absent. Example: "audit,unaudit" gives "audit" for $1 and "unaudit" for $4,
	 * while ",unaudit" gives an empty $1.
	 */
	private static final String REGEX = "^((\\{.+?\\})|([a-zA-Z_\\d]+))?,((\\{.+?\\})|([a-zA-Z_\\d]+))?$";
	/**
	 * Key of the Boolean outcome in the maps returned by getAuditPointRuleResult.
	 */
	private static final String ISPASSED = "isPassed";
	/**
	 * Separator inside a trust-name format; updateIdentityLink compares only the text before its
	 * last occurrence.
	 */
	private static final char TRUSTNAMEFORMATSTR = '|';
	/**
	 * Custom parameter numbers are grouped by the text before their first underscore in
	 * buildControl.
	 */
	public static final String SPLITSTR = "_";

	/**
	 * Control-JSON key under which buildControl stores the grouped custom parameters.
	 */
	public static final String EXTRAS = "extras";
	/**
	 * Control-JSON key for the set of nodeTemplateNum#pluginNumber keys of extension audit
	 * plugins.
	 */
	public static final String NODE_EXT_AUDIT_NUMS = "extNum";
	/**
	 * This key and FORCE_SIGN are control-JSON flags that handleForceSignature writes only when
	 * true.
	 */
	public static final String ALLOW_SIGN = "aS";
	public static final String FORCE_SIGN = "fS";
	public static final String TASK_CONTROL ="taskcontrol";
	protected static Log logger = LogFactory.getLog(TaskBehaviorUtil.class);

	/**
	 * 根据节点的参与人配置创建任务，计算并将参与人信息放入到任务级变量中
	 * 
	 * @param execution
	 * @param userTask
	 * @param nodeIdMapAuditNumber
	 *            节点id对审批单据的标识符（审批通过，驳回，弃审）的映射
	 * @param nodeIdMapAgreePersonId
	 *            节点id对审批通过人id的映射
	 * @param lastAssign
	 * @param nodeIdMapExecutionType
	 * @return
	 */
	public static TaskEntity buildTaskEntityWithParticipant(DelegateExecution execution, UserTask userTask,
			Map<String, String> nodeIdMapAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign,
			Map<String, String> nodeIdMapExecutionType) {
		// Builds the bare task first so the participant calculator can read its process, node and
		// business key from it.
		TaskEntity task = buildTaskEntityForNextNode(execution, userTask);
		// 是否需要抛出异常
		Object throwExceptionObj = execution.getTransientVariable("throwException");
		// Removed at once so the flag applies only to this build and not to later builds on the
		// same execution.
		execution.removeTransientVariable("throwException");
		try {
			((ExecutionEntity) execution).setCurrentTaskOnly(task);
			CommandContext commandContext = Context.getCommandContext();
			ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration()
					.getParticipantCalculator();
			List<Long> userIds = participantCalculator.getNextTaskUsers(task.getProcessDefinitionId(),
					task.getProcessInstanceId(), task.getTaskDefinitionKey(), task.getBusinessKey(), execution,
					nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
			// A node without a participant model counts as not allowing an empty participant list,
			// so an empty result then sets no variable at all.
			updateParticipantVariable(task, userIds,
					userTask != null && userTask.getParticipant() != null
							? userTask.getParticipant().isAllowNoneParticipant()
							: false);

		} catch (Exception e) {
			// Participant errors are logged and swallowed by default, so the task is still
			// returned without a currentParticipant variable; only when the flag read above parses
			// as true (Boolean.parseBoolean, ignoring case) is the exception rethrown.
			if (userTask != null) {
				logger.warn(
						String.format("节点[%s]计算参与人出错,错误信息[%s]", userTask.getName(), e.getMessage()));
			} 
			// 设置了抛出异常标识时，不忽略异常
			if(null!=throwExceptionObj && Boolean.parseBoolean(throwExceptionObj.toString())){
				throw e;
			}
		}
		
		return task;
	}

	/**
	 * 创建任务实体
	 * 
	 * @param execution
	 * @param userTask
	 * @return
	 */
	public static TaskEntity buildTaskEntity(DelegateExecution execution, UserTask userTask) {
		// Full build for the current node: unlike buildTaskEntityForNextNode it evaluates due date
		// and priority, checks for rejection, resolves sender names and validation operations, and
		// finishes with buildControl.
		CommandContext commandContext = Context.getCommandContext();
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		TaskEntity task = taskEntityManager.create();

		ExecutionEntity branchExecution = ((ExecutionEntity) execution);

		task.setExecution((ExecutionEntity) execution);
		task.setTaskDefinitionKey(userTask.getId());
		task.setProcessDefinitionId(execution.getProcessDefinitionId());
		task.setProcessInstanceId(execution.getProcessInstanceId());
		task.setExecutionId(execution.getId());
		task.setProcessType(((ExecutionEntity) execution).getProcessType());
		String activeTaskDescription = null;
		ExpireModel activeTaskDueDate = null;
		String activeTaskPriority = null;
		String activeTaskFormKey = null;
		String activeTaskMobileFormKey = null;
		String activeTaskProcessingPage = null;
		String activeTaskProcessingMobilePage = null;
		boolean activeTaskDisplay = true;

		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
		ExpressionManager expressionManager = processEngineConfiguration.getExpressionManager();
		TaskHelper taskHelper = processEngineConfiguration.getTaskHelper();
		activeTaskDescription = userTask.getDocumentation();

		activeTaskDueDate = userTask.getExpireModel();
		activeTaskPriority = userTask.getPriority();
		// getBillSetting() is dereferenced without a null check, so every user task reaching this
		// method must carry a bill setting.
		activeTaskFormKey = userTask.getBillSetting().getFormKey();
		activeTaskMobileFormKey = userTask.getBillSetting().getMobilFormKey();

		activeTaskProcessingPage = userTask.getProcessingPage();
		activeTaskProcessingMobilePage = userTask.getProcessingMobilePage();

		// Nodes hidden in the task center give tasks with display false, which also stops
		// dispatchTaskAssignListener from firing for them.
		activeTaskDisplay = !userTask.isHideTaskInCenter();

		task.setName(getTaskName(execution, userTask, expressionManager));
		task.setDescription(getTaskDescription(execution, activeTaskDescription, expressionManager));
		// Null when the node has no enabled expire setting; see getTaskDueDate for how the date is
		// derived.
		task.setDueDate(getTaskDueDate(execution, userTask, expressionManager));
		// A blank priority resolves to 0; a non-numeric expression result throws
		// WFIllegalArgumentException and aborts the whole build.
		task.setPriority(getTaskPriority(execution, expressionManager, userTask.getPriority()));

		task.setFormKey(getTaskFormKey(execution, expressionManager, activeTaskFormKey));

		String businessKey = execution.getBusinessKey();

		// Here the entity number comes from the execution, whereas buildTaskEntityForNextNode
		// takes it from the node definition.
		String entityNumber = branchExecution.getEntityNumber();
		task.setBusinessKey(businessKey);
		task.setEntityNumber(entityNumber);
		setEntityProperties(task, entityNumber, businessKey);
		task.setSource("WF");

		// The mobile form key is only set when configured, leaving the field untouched otherwise.
		if (WfUtils.isNotEmpty(activeTaskMobileFormKey)) {
			task.setMobileFormKey(
					activeTaskMobileFormKey);
		}

		task.setProcessingPage(activeTaskProcessingPage);

		task.setProcessingMobilePage(activeTaskProcessingMobilePage);

		task.setExecutionType("byHand");

		// 计算待办的状态
		task.setHandleState("willHandled");
		// When TaskHelper.isRejectTask reports this activity instance of the node as a reject
		// target, the state is overwritten with "dismissed".
		if (taskHelper.isRejectTask(execution.getProcessInstanceId(), execution.getCurrentActInstId(),
				userTask.getId())) {
			task.setHandleState("dismissed");
		}

		// 流程发起人，分支上取不到时取主流程的
		Long startUserId = branchExecution.getStartUserId();
		if (WfUtils.isEmpty(startUserId)) {
			ExecutionEntity mainExecution = branchExecution.getProcessInstance();
			if (null != mainExecution) {
				startUserId = mainExecution.getStartUserId();
			}
		}
		task.setStarterId(
				startUserId);

		task.setStartName(WfUtils.findUserName(startUserId));
		// 任务适配人员多语
		task.setStartNameFormat(branchExecution.getStarUserNameFormat());

		// The lastAssignee macro yields the sender ids as one String; sender names and formats
		// come only from the LastAssigneeMacroParserImpl variant, so any other parser leaves them
		// unset.
		try {
			// 计算上一节点处理人的id和名称
			MacroParser macroParser = processEngineConfiguration.getMacroParser("lastAssignee");
			String senderIds = (String) macroParser.parseMacro(task.getExecution());
			task.setSenderId(senderIds);

			// 任务适配多语字段
			if (macroParser instanceof LastAssigneeMacroParserImpl) {
				Map<String, ILocaleString> senderNamesMap = ((LastAssigneeMacroParserImpl) macroParser)
						.getAssigneeNameFormat(task.getExecution());
				// key = "senderNames"
				ILocaleString senderNames = senderNamesMap.get("senderNames"); 
				// key = "senderNameFormats"
				ILocaleString senderNameFormats = senderNamesMap.get("senderNameFormats");
				task.setSenderName(senderNames);
				task.setSenderNameFormat(senderNameFormats);
			}
		} finally {
			// 本次会话保存在线程中，取完之后需要清除
			commandContext.removeAttribute("lastAssignee");
		}

		task.setDisplay(activeTaskDisplay);
		task.setEndType(getTaskEndType(userTask));
		task.setCategory(userTask.getType());

		// 表单中直接配置变量赋值
		task.setTransientVariablesLocal(processVariables(userTask.getVariables(), userTask));
		// 默认初始设置为0
		task.setYzjGroupId("0");

		task.setBillNo(branchExecution.getBillNo());
		// 业务追踪号
		Object bizTraceNo = execution.getVariable("biztraceno");
		// Only a non-null trace number is copied, stringified with String.valueOf.
		if (bizTraceNo != null) {
			task.setBizTraceNo(String.valueOf(bizTraceNo));
		}
		// 设置操作验证
		if (BpmnModelUtil.instanceofAuditTask(userTask.getType())) {
			BillSetting billSetting = userTask.getBillSetting();
			if (billSetting != null) {
				String operationWhenSubmit = billSetting.getOperationWhenSubmit();
				String operationWhenReject = billSetting.getOperationWhenReject();
				// Stored as "submit,reject" even when one side is missing, e.g. submit "audit"
				// with no reject operation gives "audit,", so getValidateOpByAuditTypeForTask can
				// split it by position.
				if (WfUtils.isNotEmpty(operationWhenSubmit) || WfUtils.isNotEmpty(operationWhenReject)) {
					// 操作验证格式：通过(operationWhenSubmit)
					// + ","(TaskBehaviorUtil.SPLITFORVALIDATEOPERATION)
					// + 驳回(operationWhenReject)
					String validateOperation = StringUtils.defaultString(operationWhenSubmit) + SPLITFORVALIDATEOPERATION
							+ StringUtils.defaultString(operationWhenReject);
					task.setValidateOperation(validateOperation);
				}
			}
		}
		// Runs last because getLatestForkNodeId reads the process definition id and process
		// instance set on the task above.
		buildControl(userTask,  task);
		return task;
	}

	/**
	 * 读取待办控制参数(驳回，加签等参数)，写入控制字段，string进行存储
	 * 
	 * @param element
	 * @param task
	 */
	private static void buildControl(UserTask element, TaskEntity task) {
		// Collects the control flags in one map and serializes it as JSON into the task's control
		// field; the keys used are extras, circulate, dataSignedAdd, dataSignedVerify, extNum, aS,
		// fS, transfer and lfn.
		Map<String, Object> map = new HashMap<>();
		// 节点控制参数
		List<CustomParam> nodeCustomParams = element.getCustomParams();
		
		// 解析节点自定义参数，按编码前缀归组，任一为true则取true
		if (nodeCustomParams != null && nodeCustomParams.size() > 0) {
			Map<String, Object> controlMap = new HashMap<>();
			for (CustomParam customParam : nodeCustomParams) {
				String number = customParam.getNumber();
				// Numbers without an underscore are ignored; a number such as "_x" splits to an
				// empty first part and is skipped as well.
				if (WfUtils.isNotEmpty(number) && number.contains(SPLITSTR)) {
					String[] strArray = number.split(SPLITSTR);
					if (WfUtils.isNotEmptyForArrays(strArray)) {
						number = strArray[0];
						if (WfUtils.isNotEmpty(number)) {
							// The first value seen for a prefix is kept unless a later one is
							// "true", so true wins: reject_a=false then reject_b=true stores
							// reject -> "true", and true then false keeps "true".
							if (controlMap.get(number) == null) {
								controlMap.put(number, customParam.getValue());
							} else {
								if ("true".equals(customParam.getValue())) {
									controlMap.put(number, customParam.getValue());
								}
							}
						}
					}
				}
			}
			if (WfUtils.isNotEmptyForMap(controlMap)) {
				map.put(EXTRAS, controlMap);
			}
		}
		// 传阅参数
		if (null != element && null != element.getCirculateModel()) {
			// Stored as the string "true" or "false", unlike transfer and the data-sign flags,
			// which go in as booleans.
			map.put("circulate", String.valueOf(element.getCirculateModel().isCirculateWhenMatch()));
		}

		if (element instanceof AuditTask) {
			BillSetting billSetting = ((AuditTask) element).getBillSetting();
			// 数据签名参数
			if (null != billSetting) {
				map.put("dataSignedAdd", billSetting.isDataSignedAdd());
				map.put("dataSignedVerify", billSetting.isDataSignedVerify());
			}
			AuditTask auditTask = (AuditTask) element;
			handleAuditNodeExtInMap(auditTask, map);
			
			handleForceSignature(auditTask, map);
		}

		// 处理转交操作参数
		map.put("transfer", element.isAllowTransfer());		

		// 获取当前任务最新聚合分支网关id
		String latestForkNodeKey = getLatestForkNodeId(element, task);
		if (WfUtils.isNotEmpty(latestForkNodeKey)) {
			map.put("lfn", latestForkNodeKey);
		}
		
		// 如果map有值，则写入到task
		if (!map.isEmpty()) {
			// The map always holds at least the transfer flag written above, so each task built
			// here gets a control JSON such as {"transfer":true,"circulate":"false"}.
			task.setControl(SerializationUtils.toJsonString(map));
		}
	}
	
	/**
	 * 获取最新的分支网关节点，拼装成规则number_cycle_forkRejectKey
	 * @param element
	 * @param task
	 * @return
	 */
	private static String getLatestForkNodeId(UserTask element, TaskEntity task) {
		// Only audit nodes with dynamic reject get a fork key; every other node returns null and
		// no lfn entry is written.
		if (!(element instanceof AuditTask) || !((AuditTask) element).isDynamicReject()) {
			return null;
		}
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),
				task.getProcessInstanceId());
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		// The fork/join model is looked up by node id; a missing model or an empty latest fork
		// node yields null.
		NodeForkJoinModel model = models.get(element.getId());
		if (model != null && !WfUtils.isEmpty(model.getLatestForkNode())) {
			String forkNodeId = model.getLatestForkNode();
			// Example: a latest fork node numbered FK01 with cycle 2 from
			// ForkJoinUtils.getEnterForkCycle produces "FK01_2_forkRejectKey".
			int cycle= ForkJoinUtils.getEnterForkCycle(forkNodeId, task.getProcessInstance());
			return String.format("%s_%s_%s", process.getFlowElement(forkNodeId).getNumber(), cycle, "forkRejectKey");
		}
		return null;
	}

	private static String getExpire(Object expireObject, String timeType) {
		// Turns an expression result into "<whole number><unit>" for expireGetDueDate: Number 2.7
		// gives "2"+unit, string "12" gives "12"+unit, string "2.5" is truncated by
		// BigDecimal.longValue to "2"+unit. Any other type or text such as "3 days" gives an empty
		// string, which means no due date.
		String expire = "";
		if (expireObject instanceof Number) {
			long expireLong = ((Number) expireObject).longValue();
			expire = expireLong + timeType;
		} else if (expireObject instanceof String) {
			try {
				String str = expireObject.toString().trim();
				// A digit string too long for a long matches here but makes Long.valueOf throw;
				// the catch turns that into an empty result, and the decimal branch is not tried.
				if (str.matches("^-?\\d+$")) {
					Long expireObjectLong = Long.valueOf(str);
					expire = expireObjectLong + timeType;
				} else if (str.matches("^(-?\\d+)(\\.\\d+)?$")) {
					// 小数取整
					BigDecimal expireObjectBigDecimal = new BigDecimal(str);
					expire = expireObjectBigDecimal.longValue() + timeType;
				}
			} catch (NumberFormatException e) {
				// 无法转换时返回空
			}
		}
		return expire;
	}

	/**
	 * 为下一个节点创建任务实体，不做流程的解析计算
	 * 
	 * @param execution
	 * @param userTask
	 * @return
	 */
	public static TaskEntity buildTaskEntityForNextNode(DelegateExecution execution, UserTask userTask) {
		// Lighter build for a node about to be reached: description and form key are copied
		// without evaluation, and due date, priority, sender and control JSON are left unset, but
		// a group number and a cached bill number are added.
		CommandContext commandContext = Context.getCommandContext();
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		TaskEntity task = taskEntityManager.create();

		// The main execution supplies the start user and is passed to TaskHelper.addGroupInfo for
		// the group number.
		ExecutionEntity mainExecution = ((ExecutionEntity) execution).getProcessInstance();

		task.setExecution((ExecutionEntity) execution);
		task.setTaskDefinitionKey(userTask.getId());
		task.setProcessDefinitionId(execution.getProcessDefinitionId());
		task.setProcessInstanceId(execution.getProcessInstanceId());
		task.setExecutionId(execution.getId());

		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
		ExpressionManager expressionManager = processEngineConfiguration.getExpressionManager();
		String activeTaskDescription = null;
		String activeTaskFormKey = null;

		activeTaskDescription = userTask.getDocumentation();
		activeTaskFormKey = userTask.getBillSetting().getFormKey();

		// Add-sign nodes take their name from the dynamic resources of the current activity
		// instance rather than from the node definition.
		if (userTask.isAddSign()) {
			task.setName(getTaskName(commandContext, execution, userTask));
		} else {
			task.setName(getTaskName(execution, userTask, expressionManager));
		}
		task.setDescription(activeTaskDescription);
		task.setFormKey(activeTaskFormKey);
		task.setSource("WF");

		String businessKey = execution.getBusinessKey();
		// The entity number is taken from the node here, unlike buildTaskEntity, which uses the
		// execution's.
		String entityNumber = userTask.getEntityNumber();
		task.setBusinessKey(businessKey);
		task.setEntityNumber(entityNumber);
		setEntityProperties(task, entityNumber, businessKey);

		// 计算待办的状态，由于是下一个节点，所以不存在被剔除的情况
		task.setExecutionType("byHand");
		task.setHandleState("willHandled");
		// Audit nodes start as "willApproval"; all other nodes stay "willHandled".
		if (BpmnModelUtil.instanceofAuditTask(userTask.getType())) {
			task.setHandleState("willApproval");
		}

		task.setStarterId(mainExecution.getStartUserId());

		// 同一个线程中，通常只需要计算一次，则缓存在调度器中
		ILocaleString startName = (ILocaleString) commandContext.getResoledResult("buildTask_startName");
		// The cache key is fixed, so every task built in the same command context reuses the first
		// start name resolved.
		if (startName == null && mainExecution != null) {
			startName = WfUtils.findUserName(mainExecution.getStartUserId());
			commandContext.setResolvedResult("buildTask_startName", startName);
		}
		task.setStartName(startName);
		task.setCategory(userTask.getType());

		// 表单中直接配置变量赋值
		task.setTransientVariablesLocal(processVariables(userTask.getVariables(), userTask));
		task.setYzjGroupId("0");

		// The key combines entity and business key, e.g. "demo_bill.1001.buildTask_billno", so
		// different bills in one command do not share a cached number; an empty cached value is
		// looked up again on the next build.
		String billnoKey = entityNumber + "." + businessKey + ".buildTask_billno";
		String billno = (String) commandContext.getResoledResult(billnoKey);
		if (WfUtils.isEmpty(billno)) {
			// Prefers the bill number carried by the running job, if any, over reading the
			// business object.
			billno = TaskBehaviorUtil.getTaskBillNoWithJob(entityNumber, businessKey);
			commandContext.setResolvedResult(billnoKey, billno);
		}
		task.setBillNo(billno);

		// 设置组编号
		Long id = TaskHelper.addGroupInfo(task, mainExecution);
		task.setGroupNumber(id);

		return task;
	}

	/**
	 * 设置实体名称和单据类型
	 * 
	 * @param task
	 * @param entityNumber
	 * @param businessKey
	 */
	protected static void setEntityProperties(TaskEntity task, String entityNumber, String businessKey) {
		// Copies bill type and entity name only when present, so an empty properties map or blank
		// values leave the task's fields as they were.
		Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
		if (!entityProperties.isEmpty()) {
			String billType = (String) entityProperties.get("billType");
			if (WfUtils.isNotEmpty(billType)) {
				task.setBillType(billType);
			}

			LocaleString entityName = (LocaleString) entityProperties.get("entityName");
			if (WfUtils.isNotEmpty(entityName)) {
				task.setEntityName(entityName);
			}
		}
	}

	/**
	 * Returns the configured description unchanged; no expression is evaluated against the
	 * execution.
	 */
	public static String getTaskDescription(DelegateExecution execution, String activeTaskDescription,
			ExpressionManager expressionManager) {
		return activeTaskDescription;
	}

	/**
	 * Returns the configured form key unchanged; no expression is evaluated against the execution.
	 */
	public static String getTaskFormKey(DelegateExecution execution, ExpressionManager expressionManager,
			String activeTaskFormKey) {
		return activeTaskFormKey;
	}

	/**
	 * Bill tasks always get "pc"; other nodes use their configured end type, or "all" when none is
	 * set.
	 */
	public static String getTaskEndType(UserTask userTask) {
		if (userTask instanceof BillTask) {
			return "pc";
		} else if (WfUtils.isEmpty(userTask.getEndType())) {
			return "all";
		} else {
			return userTask.getEndType();
		}
	}

	public static int getTaskPriority(DelegateExecution execution, ExpressionManager expressionManager,
			String activeTaskPriority) {
		// 优先级为表达式取值
		int taskPriority = 0;
		// A blank priority leaves 0. Otherwise the expression is evaluated against the execution:
		// "5" gives 5, a Double 7.9 gives 7 through intValue, null keeps 0, and any other type or
		// a non-numeric string throws WFIllegalArgumentException.
		if (StringUtils.isNotEmpty(activeTaskPriority)) {
			Object priority = expressionManager.createExpression(activeTaskPriority).getValue(execution);
			if (priority != null) {
				if (priority instanceof String) {
					try {
						taskPriority = Integer.parseInt((String) priority);
					} catch (NumberFormatException e) {
						throw new WFIllegalArgumentException("Priority does not resolve to a number: " + priority, e);
					}
				} else if (priority instanceof Number) {
					taskPriority = ((Number) priority).intValue();
				} else {
					throw new WFIllegalArgumentException(
							"Priority expression does not resolve to a number: " + activeTaskPriority);
				}
			}
		}
		return taskPriority;
	}

	public static Date getTaskDueDate(DelegateExecution execution, UserTask userTask,
			ExpressionManager expressionManager) {
		Date taskDueDate = null;
		ExpireModel activeTaskDueDate = userTask.getExpireModel();
		// Only an enabled expire model with a non-empty expire time yields a date. "plugin"
		// appends the node's unit to the number returned by the TIMECONTROL extension,
		// "expression" evaluates a ${...} expression, and "fixedValue" appends the unit to the
		// stored number; any other type, or an expression not starting with ${, passes the stored
		// text on as is.
		if (activeTaskDueDate != null && activeTaskDueDate.isExpirebtn()
				&& WfUtils.isNotEmpty(activeTaskDueDate.getExpireTime())) {
			String expire = activeTaskDueDate.getExpireTime();
			String type = activeTaskDueDate.getExpireType();
			String timeType =
					activeTaskDueDate.getTimeUnit();
			String expressionType = activeTaskDueDate.getExpressionType();
			if ("plugin".equals(type)) {
				// 插件返回时限数值，单位取节点配置
				expire = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TIMECONTROL, expire, execution) + timeType;
			} else if ("expression".equals(type) && expire.startsWith("${")) {
				Object expireObject = expressionManager.createExpression(expire).getValue(execution);
				// For a list result only the first element whose text is non-empty is used; the
				// loop stops there.
				if (expireObject instanceof List) {
					List<?> expireList = (List) expireObject;
					for (int i = 0; i < expireList.size(); i++) {
						String expireSingle = String.valueOf(expireList.get(i));
						if (WfUtils.isNotEmpty(expireSingle)) {
							// Date-typed expressions return their date at once, skipping the unit,
							// the organization lookup and the work calendar.
							if (ExpressionPropUtils.isExpressionDateType(expressionType)) {
								return directGetDate(expireList.get(i));								
							} else {
								expire = getExpire(expireList.get(i), timeType);
							}							
							break;
						}
					}
				} else {
					if (ExpressionPropUtils.isExpressionDateType(expressionType)) {
						return directGetDate(expireObject);
					} else {
						expire = getExpire(expireObject, timeType);
					}											
				}
			} else if ("fixedValue".equals(type)) {
				expire = expire + timeType;
			}
			// An empty expire string, e.g. from an unparsable expression result, leaves the due
			// date null.
			if (WfUtils.isNotEmpty(expire)) {
				// The organization decides in expireGetDueDate whether the work calendar applies.
				Long orgId = getOrgUnitId(execution);
				taskDueDate = expireGetDueDate(expire, orgId);
				logger.debug(String.format("get calculate expire date is-[%s]", taskDueDate));
			}
		}
		return taskDueDate;
	}

	/**
	 * Records which extension audit listeners the node's templates configure, as a deduplicated
	 * set of keys such as "T01#P02"; nothing is written when there are none.
	 */
	private static void handleAuditNodeExtInMap(AuditTask element, Map<String, Object> map) {
		// 在节点配置中的扩展审批事件的插件
		List<JSONObject> extPluginList = NodeTemplateUtil.getExtPluginsByType(element, element.getType(),
				"auditListeners");
		// nodeTemplateNum#pluginNumber
		Set<String> collect = extPluginList.stream()
				.map(t -> buildNodeExdNumControlKey(t.getString("nodeTemplateNum"), t.getString("pluginNumber")))
				.collect(Collectors.toSet());
		if (WfUtils.isEmptyForCollection(collect)) {
			return;
		}
		map.put(NODE_EXT_AUDIT_NUMS, collect);
	}

	/**
	 * The pair's key means signing is allowed and its value means signing is forced; only true
	 * flags are put, so a missing aS or fS entry stands for false.
	 */
	private static void handleForceSignature(AuditTask auditTask, Map<String, Object> map) {
		Pair<Boolean, Boolean> signatureValue = SignatureUtils.getSignatureValue(auditTask);
		if (signatureValue.getKey()) {
			map.put(ALLOW_SIGN, Boolean.TRUE);
		}
		if (signatureValue.getValue()) {
			map.put(FORCE_SIGN, Boolean.TRUE);
		}
	}
	
	/**
	 * Joins with '#', e.g. ("T01", "P02") gives "T01#P02"; a null part becomes the text "null"
	 * through string concatenation.
	 */
	public static String buildNodeExdNumControlKey(String nodeTemplateNum, String pluginNumber) {
		return nodeTemplateNum + "#" + pluginNumber;
	}

	/**
	 * Accepts a Date as is or parses a trimmed string in yyyy-MM-dd form, giving midnight of that
	 * day in the default time zone; a parse failure is logged and any other type yields null.
	 */
	private static Date directGetDate(Object expireObject) {
		Date expireDate = null;
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			if (expireObject instanceof Date) {
				expireDate = (Date) expireObject;
			} else if (expireObject instanceof String) {
				expireDate = dateFormat.parse(expireObject.toString().trim());
			}
		} catch (ParseException ex) {
			logger.warn(WfUtils.getExceptionStacktrace(ex));
		}
		return expireDate;
	}

	private static ILocaleString getTaskName(CommandContext commandContext, DelegateExecution execution,
			UserTask userTask) {
		// Builds the add-sign node name from the dynamic resources stored for this process
		// instance and current activity instance: each resource holds a BPMN model per language,
		// and the name of the element with the node's id is taken for every supported language.
		// Later resources overwrite earlier ones for the same language; no resources give an empty
		// LocaleString.
		LocaleString taskName = new LocaleString();
		DynamicResourceEntityManager dynamicResourceEntityManager = commandContext.getProcessEngineConfiguration()
				.getDynamicResourceEntityManager();
		dynamicResourceEntityManager.findByActivityId(execution.getProcessInstanceId(),
				execution.getCurrentActivityId());
		QFilter q1 = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
		QFilter q2 = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
		List<DynamicResourceEntity> dynamicResourceEntities = dynamicResourceEntityManager
				.findByQueryFilters(new QFilter[] { q1, q2 });
		if (dynamicResourceEntities == null || dynamicResourceEntities.isEmpty()) {
			return taskName;
		}

		for (DynamicResourceEntity item : dynamicResourceEntities) {
			ILocaleString contentString = item.getContent();
			for (Lang lang : WfUtils.getSupportLangs()) {
				String key = lang.name();
				String content = contentString.get(key);
				BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
				FlowElement flowElement = dynBpmnModel.getFlowElement(userTask.getId());
				if (flowElement != null) {
					taskName.put(key, flowElement.getName());
				}
			}

		}

		return taskName;
	}

	public static ILocaleString getTaskSubject(UserTask userTask, TaskEntity task, String businessKey,
			String entityNumber) {
		// Returns null for a blank business key; otherwise the subject calculator builds the
		// subject from the node's subject models, the bill and the task.
		ILocaleString subject = null;
		if (StringUtils.isNotEmpty(businessKey.trim())) {
			BillSubjectCalculator billSubjectCalculator = Context.getCommandContext().getProcessEngineConfiguration()
					.getBillSubjectCalculator();
			List<BillSubjectModel> billSubjectModels = userTask.getSubject();
			subject = billSubjectCalculator.getSubjectByBillSubjectModel(billSubjectModels, businessKey, entityNumber,
					task);
		}
		return subject;
	}

	public static String getTaskBillNoWithJob(String entityNumber, String businessKey) {
		// A bill number in the current job's trace info wins; only when it is absent or empty is
		// the business object read through getTaskBillNo.
		String billNo = "";
		if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null) {
			billNo = WfTraceType.get().getJobInfo().getBillNo();
		}
		if (WfUtils.isNotEmpty(billNo)) {
			return billNo;
		} else {
			return getTaskBillNo(entityNumber, businessKey);
		}
	}
	/**
	 * 获取任务的单据编号，基础资料取编码，可带名称
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	public static String  getTaskBillNo(String entityNumber, String businessKey) {
		// Chooses the fields to load: number and name for base data, the bill-number field for
		// bills, and no field list for other entity types.
		MainEntityType  entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		String fields = null;
		if(entityType instanceof BasedataEntityType){
			String number = ((BasedataEntityType) entityType).getNumberProperty();
			String name = ((BasedataEntityType) entityType).getNameProperty();
			fields = number+", "+name;
		}else if(entityType instanceof BillEntityType){
			fields = ((BillEntityType) entityType).getBillNo();
		}
		DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber,
				fields);
		return getTaskBillNo(entityType, dynObj);
	}
	/**
	 * getTaskBillNo
	 * @param entityNumber
	 * @param dynObj
	 * @return
	 */
	public static String getTaskBillNo(String entityNumber,DynamicObject dynObj){
		MainEntityType  entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		return getTaskBillNo(entityType, dynObj);
	}
	
	public static String getTaskBillNo(MainEntityType  entityType,DynamicObject dynObj){
		// Base data yields its number, its name when there is no number, or "number/name" when
		// WfConfigurationUtil.isBillNoWithName() is on, e.g. "C001" or "C001/Main warehouse".
		// Bills yield their bill-number field or ""; other types, a null object or a null type
		// give "".
		if(dynObj!=null&&entityType!=null){
			if(entityType instanceof BasedataEntityType){
				//增加基础资料编码名称判断
				String baseDataNumber =  getBaseDataNumber(entityType, dynObj);
				String baseDataName = getBaseDataName(entityType, dynObj);
				StringBuilder taskBillNo = new StringBuilder();
				if(baseDataNumber!=null){
					taskBillNo = taskBillNo.append(baseDataNumber);
				}
				if(baseDataName!=null){
					if(taskBillNo.length()==0){
						taskBillNo = taskBillNo.append(baseDataName);
					}else if(WfConfigurationUtil.isBillNoWithName()){
						taskBillNo = taskBillNo.append("/").append(baseDataName);
					}
				}
				return taskBillNo==null ? "":taskBillNo.toString() ;
			}else if(entityType instanceof BillEntityType){
				String billNoNumber = ((BillEntityType) entityType).getBillNo();
				if(StringUtils.isNotBlank(billNoNumber)){
					String billNo = dynObj.getString(billNoNumber);
					return billNo==null ? "" : billNo;
				}
			}else{
				logger.debug(String.format("cannot get billno from business object,[%s],exception is has no billno", dynObj.getPkValue()));
			}
		}
		return "";
	}
	
	/**
	 * Null when the entity declares no name property or the object holds no value for it.
	 */
	private static String getBaseDataName(MainEntityType entityType, DynamicObject dynObj) {
		String name = ((BasedataEntityType) entityType).getNameProperty();
		String dynName = null;
		if(StringUtils.isNotBlank(name)){
			dynName = dynObj.getString(name);
		}
		return dynName;
	}

	/**
	 * Null when the entity declares no number property or the object holds no value for it.
	 */
	private static String getBaseDataNumber(MainEntityType entityType, DynamicObject dynObj) {
		String number = ((BasedataEntityType) entityType).getNumberProperty();
		String dynNumber = null;
		if(StringUtils.isNotBlank(number)){
			dynNumber = dynObj.getString(number);
		}
		return dynNumber;
	}
	
	/**
	* 获取当前任务所属组织id
	* @param entityNumber
	* @param dynObj
	* @return
	*/
	public static Long getMainOrgId(String entityNumber,DynamicObject dynObj ){
		// Three outcomes: null when the object is null or the entity has no main-org property, 0
		// when the org reference is empty, otherwise the org's primary key.
		if(dynObj!=null){
			MainEntityType  entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			String orgProp = entityType.getMainOrg();
			if(StringUtils.isNotBlank(orgProp)){
				DynamicObject org = dynObj.getDynamicObject(orgProp);
				// The conditional expression widens 0 to long and boxes it, so the empty case
				// returns 0L rather than null.
				return org !=null ? (Long)org.getPkValue() : 0;
			}
		}
		return null;
	}
	
	public static String getMainOrgViewId(String entityNumber,DynamicObject dynObj ){
		// Returns the org function of the main-org property, or "" when the object is null or the
		// property is not a MainOrgProp; the entity type is cast to BillEntityType, so the entity
		// must be a bill entity.
		if(dynObj!=null){
			MainEntityType  entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			String orgProp = entityType.getMainOrg();
			Object property = ((BillEntityType) entityType).getProperty(orgProp);
			if(property instanceof MainOrgProp){
				MainOrgProp orgProperty = (MainOrgProp)property;
				return orgProperty.getOrgFunc();
			}
		}
		return "";
	}

	/**
	 * 计算任务的主题
	 *
	 * 
	 * @param userTask
	 * @param task
	 */
	@Deprecated
	public static void calcTaskSubject(UserTask userTask, TaskEntity task, String businessKey) {
		// Sets both subject and bill number; unlike getTaskBillNo, the bill number is always read
		// from a field literally named billno, and a read failure is only logged at debug level.
		if (StringUtils.isNotEmpty(businessKey.trim())) {
			BillSubjectCalculator billSubjectCalculator = Context.getCommandContext().getProcessEngineConfiguration()
					.getBillSubjectCalculator();
			List<BillSubjectModel> billSubjectModel = userTask.getSubject();
			ILocaleString subject = billSubjectCalculator.getSubjectByBillSubjectModel(billSubjectModel, businessKey,
					task.getEntityNumber(), task);
			task.setSubject(subject);
			DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, task.getEntityNumber(),
					"billno");
			if(dynObj!=null){
				try {
					task.setBillNo(dynObj.getString("billno"));
				} catch (Exception e) {
					logger.debug(String.format("cannot get billno from business object,[%s],exception is [%s]", businessKey,e.getMessage()));
				}
			}
		}
	}

	/**
	 * 节点有多个参与人时，还是放到变量里
	 * 
	 * @param task
	 * @param userIds
	 * @param allowNoneParticipant
	 */
	public static void updateParticipantVariable(TaskEntity task, List<Long> userIds, boolean allowNoneParticipant) {
		// Writes currentParticipant as comma-joined ids: [101, 202] gives "101,202". A null or
		// empty list gives "0" when empty participants are allowed and sets nothing otherwise.
		StringBuilder sb = new StringBuilder();
		if (userIds != null && userIds.size() > 0) {
			for (Long id : userIds) {
				sb.append(id).append(',');
			}
			Map<String, Object> map = new HashMap<>();
			// Cuts the trailing comma added by the loop.
			map.put("currentParticipant", sb.toString().substring(0, sb.toString().length() - 1));
			task.setTransientVariablesLocal(map);
		} else if (allowNoneParticipant) {
			Map<String, Object> map = new HashMap<>();
			map.put("currentParticipant", "0");
			task.setTransientVariablesLocal(map);
		}

	}

	public static ILocaleString getUserName(long userId) {
		// Null when no user exists for the id.
		User user = WfUtils.findUserById(userId);
		return (user != null) ? user.getName() : null;
	}

	public static Map<String, Object> processVariables(List<Variable> variables, FlowElement elem) {
		// Maps each variable name to its default value; a later variable with the same name
		// overwrites an earlier one, and a null list gives an empty map.
		Map<String, Object> variablesMap = new HashMap<String, Object>();
		if (variables != null) {

			for (Variable variable : variables) {
				// 审批选项变量优先取节点的默认审批选项，取不到时用变量默认值
				if ("auditNumber".equalsIgnoreCase(variable.getName())) {
					String val = null;
					val = BpmnModelUtil.getDefaultOptionNumber(elem);
					if (WfUtils.isEmpty(val)) {
						val = (String) variable.getDefaultValue();
					}
					variablesMap.put(variable.getName(), val);
				} else {
					variablesMap.put(variable.getName(), variable.getDefaultValue());
				}
			}
		}
		return variablesMap;
	}

	/**
	 * 计算截止时间
	 * 
	 * @param expire 时限，末位为单位（d天、m分钟，其余按小时）
	 * @param orgId
	 * @return
	 */
	private static Date expireGetDueDate(String expire, Long orgId) {
		// Any expire value beginning with "0", such as "0d" or "08h", yields no due date.
		if (expire.startsWith("0")) {
			return null;
		}
		try {
			// The last character picks the Calendar field, so "3d" adds three days, "90m" ninety
			// minutes and "4h" four hours.
			char t = expire.charAt(expire.length() - 1);
			int type = Calendar.HOUR;
			switch (t) {
			case 'd':
				type = Calendar.DAY_OF_YEAR;
				break;
			case 'm':
				type = Calendar.MINUTE;
				break;
			default:
				break;
			}
			boolean isOpenWorkCalendarForOrg = WfConfigurationUtil.getIsOpenWorkCalendarForOrg(orgId);
			logger.debug(String.format("IsOpenWorkCalendarForOrg-[%s],orgId-[%s]", isOpenWorkCalendarForOrg, orgId));
			// Both the organization switch and the global switch must be on; the work calendar
			// then gets the number without its unit and the unit name "hour", "min" or "day".
			if (isOpenWorkCalendarForOrg && WfConfigurationUtil.enableWorkCalendar()) {// 如果启用了工作日历
				String expireTimeStr = expire.substring(0, expire.length() - 1);
				String timeUnit = null;
				if (type == Calendar.HOUR) {
					timeUnit = "hour";
				} else if (type == Calendar.MINUTE) {
					timeUnit = "min";
				} else {
					timeUnit = "day";
				}
				return WorkCalendarUtil.getCalculationWorkCalendar(timeUnit, expireTimeStr);
			} else {
				// Otherwise plain calendar arithmetic from now; a body that is not an integer,
				// such as "2.5h", throws and the catch below returns null.
				int time = Integer.parseInt(expire.substring(0, expire.length() - 1));
				Date now = new Date();
				Calendar c = Calendar.getInstance();
				c.setTime(now);
				c.add(type, time);
				return c.getTime();// 截止时间
			}
		} catch (Exception e) {
			// 无法计算时不设置截止时间
		}
		return null;
	}

	/**
	 * 获取任务名称（支持多语）
	 * 
	 * @param execution
	 * @param userTask
	 * @param expressionManager
	 * @return
	 */
	public static ILocaleString getTaskName(DelegateExecution execution, UserTask userTask,
			ExpressionManager expressionManager) {
		// Add-sign elements take their name from BPMNUtil; otherwise the multi-language value
		// stored under the activity's name key is used, falling back to the configured name in a
		// single-language LocaleString.
		FlowElement currentFlowElement = execution.getCurrentFlowElement();
		if (currentFlowElement != null && currentFlowElement.isAddSign()) {
			return BPMNUtil.getAddSignNodeName((ExecutionEntity) execution, currentFlowElement);
		}

		String multiKey = BpmnModelUtil.getActivityNameMultiKey(userTask.getId());
		ILocaleString localeName = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey,
				userTask.getName());
		if (localeName != null) {
			return localeName;
		} else {
			return new LocaleString(userTask.getName());
		}
	}

	/**
	 * 待办显示单据中定义的操作名称
	 * 
	 * @param entityNumber
	 * @param operation
	 * @param defaultValue
	 * @return
	 */
	public static ILocaleString getOperationName(String entityNumber, String operation, ILocaleString defaultValue) {
		// Uses the operation's localized name from entity metadata when that name is a map: each
		// supported language gets its value, with missing or "null" values replaced by one space.
		// An empty name map returns an empty LocaleString rather than the default; a blank or
		// unknown operation or a non-map name returns defaultValue.
		if (WfUtils.isNotEmpty(operation)) {
			Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
			if (op != null) {
				if (op.get("name") instanceof Map) {
					Map<String, Object> name = (Map<String, Object>) op.get("name");
					ILocaleString ret = new LocaleString();
					if (WfUtils.isNotEmptyForMap(name)) {
						for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
							String v = String.valueOf(name.get(lang.name()));
							if (WfUtils.isEmpty(v) || "null".equalsIgnoreCase(v)) {
								v = " ";
							}
							ret.put(lang.name(), v);
						}
					}
					return ret;
				}
			}
		}

		return defaultValue;
	}

	public static String getValidateOpByAuditTypeForTask(String validateOp, String auditType, String category) {
		// Picks the validation operation for an audit type. Combined values are split by REGEX:
		// for "audit,unaudit", "approve" gets "audit" and any other type, including "reject" and
		// "forceReject", gets "unaudit". A value without a comma applies to every audit type,
		// except in the SSCApprove category, where only approve gets it.
		String validate = null;
		if (WfUtils.isNotEmpty(validateOp)) {
			// 通过与驳回的操作验证合并存储时，按审批类型拆分
			if (validateOp.contains(SPLITFORVALIDATEOPERATION)) {
				validate = getValidationValue(validateOp, auditType);
			} else {
				if ("SSCApprove".equalsIgnoreCase(category)) {
					if ("approve".equalsIgnoreCase(auditType)) {
						validate = validateOp;
					}
				} else {
					validate = validateOp;
				}
			}
		}

		return validate;
	}

	private static String getValidationValue(String value, String auditType) {
		if ("approve".equalsIgnoreCase(auditType)) {
			// replaceFirst returns the input unchanged when it does not match REGEX, e.g. "a,b,c"
			// or "a-b,c", so the whole string comes back.
			return value.replaceFirst(REGEX, "$1");
		} else {
			return value.replaceFirst(REGEX, "$4");
		}
	}

	/**
	 * 按审批类型取单据设置中的操作验证
	 * 
	 * @param billSetting
	 * @param auditType
	 * @return
	 */
	public static String getValidateByAuditTypeForBillSetting(BillSetting billSetting, String auditType) {
		// Approve reads the submit operation, reject and forceReject read the reject operation;
		// any other type or a null setting returns null.
		String validate = null;
		if (null != billSetting) {
			if ("approve".equalsIgnoreCase(auditType)) {
				validate = billSetting.getOperationWhenSubmit();
			} else if ("reject".equalsIgnoreCase(auditType)
					|| "forceReject".equalsIgnoreCase(auditType)) {
				validate = billSetting.getOperationWhenReject();
			}
		}
		return validate;
	}

	/**
	 * 主要计算自动协调人
	 * @param commandContext
	 * @param execution
	 * @param taskEntity
	 * @param userTask
	 * @return
	 */
	public static List<Long> calcAutoCoordinatorIds(CommandContext commandContext, ExecutionEntity execution,
			TaskEntity taskEntity, UserTask userTask) {
		// Returns null when the node has no auto-coordinate model or no participant list, so
		// callers must handle null as well as an empty list.
		List<Long> autoCoordinatorIds = null;
		AutoCoordinateModel autoCoordinateModel = userTask.getAutoCoordinateModel();
		if (autoCoordinateModel != null) {
			if (autoCoordinateModel.getAutoCoordinate() != null
					&& autoCoordinateModel.getAutoCoordinate().getParticipant() != null) {
				AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
				List<ParticipantModelEntityImpl> autoCoordinateParticipants = autoCoordinate.getParticipant();
				ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext
						.getProcessEngineConfiguration();
				ParticipantCalculator participantCalculator = processEngineConfigurationImpl.getParticipantCalculator();
				// Sets the condition key "participantAutoCoordinator" only for this calculation
				// and clears it right after.
				ConditionType.logConditionKey("participantAutoCoordinator");
				autoCoordinatorIds = participantCalculator.getUserIds(execution.getBusinessKey(), execution,
						autoCoordinateParticipants);
				ConditionType.removeConditionKey();
				// 处理自动协调人和当前节点处理人一致的问题
				List<Long> excludeUserIds = getExcludeUserIds(commandContext, execution, taskEntity, participantCalculator,
						userTask);
				if (excludeUserIds != null && !excludeUserIds.isEmpty() && autoCoordinatorIds != null
						&& !autoCoordinatorIds.isEmpty()) {
					for (Long excludeUserId : excludeUserIds) {
						if (autoCoordinatorIds.contains(excludeUserId)) {
							// excludeUserId is a Long, so List.remove(Object) removes the first
							// equal element instead of treating the value as an index.
							autoCoordinatorIds.remove(excludeUserId);
						}
					}
				}

			}
		}
		return autoCoordinatorIds;
	}

	/**
	 * 获取需要从自动协调人中排除的用户：节点处理人及自动转交规则的转交人
	 * @param commandContext
	 * @param execution
	 * @param task
	 * @param participantCalculator
	 * @param userTask
	 * @return
	 */
	private static List<Long> getExcludeUserIds(CommandContext commandContext, ExecutionEntity execution,
			TaskEntity task, ParticipantCalculator participantCalculator, UserTask userTask) {
		// The excluded users are the node's handlers plus the transfer target of the current
		// user's matching task-center rule.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
				task.getProcessInstanceId());
		List<Long> excludeUserIds = new ArrayList<>();
		AllowNextPersonSettingModel allowNextPersonSettingModel = bpmnModel.getMainProcess()
				.getAllowNextPersonSettingModel();
		boolean allowNextParticipant = WfConfigurationUtil.isAllowNextParticipant();
		// When next-participant selection is allowed globally and by the process, the handlers
		// already chosen are used: a command query for YunzhijiaTask nodes, the current task's
		// participant set otherwise. Without that, the node's participants are recalculated with
		// plugins.
		if (allowNextParticipant && allowNextPersonSettingModel != null
				&& allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
			if (userTask instanceof YunzhijiaTask) {
				List<Long> participants = new GetParticipantByInstanceFirstCmd(String.valueOf(task.getId()),
						execution.getActivityId(), execution.getBusinessKey(), userTask.getEntityNumber(),
						execution.getProcessDefinitionId(), execution.getProcessInstanceId(), null)
								.execute(commandContext);
				excludeUserIds.addAll(participants);
			} else {
				Set<Long> participants = execution.getCurrentTask().getParticipants();
				if (CollectionUtil.isNotEmpty(participants)) {
					for (Long participant : participants) {
						excludeUserIds.add(participant);
					}
				}
			}
		} else {
			List<ParticipantModelEntityImpl> participants = userTask.getParticipant().getParticipant();
			excludeUserIds = participantCalculator.getUserIdsWithPlugin(execution.getBusinessKey(), execution, userTask,
					bpmnModel, participants);
		}

		// Only the rules of the user running the request are checked, not those of the node's
		// handlers.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		List<TaskCenterRuleEntity> centerRules = commandContext.getTaskCenterRuleEntityManager()
				.getTaskCenterRulesByUserId(userId);
		for (TaskCenterRuleEntity taskCenterRuleEntity : centerRules) {
			String activitState = taskCenterRuleEntity.getActivitstate();
			// Only enabled rules with a Transfer operation count; a rule whose condition throws is
			// logged and treated as not matching.
			if ("enable".equals(activitState)) {
				List<TaskCenterOperationMetaEntity> operationList = taskCenterRuleEntity.getOperationMetas();
				for (TaskCenterOperationMetaEntity taskCenterOperationMetaEntity : operationList) {
					if ("Transfer"
							.equals(taskCenterOperationMetaEntity.getOperationkey())) {
						String key = ConditionUtil.getConInstKey(task.getId() + "_" + userId, "taskAutoRule");
						boolean passVerifyConditions = false;
						try {
							passVerifyConditions = ConditionUtil.hasTrueCondition(taskCenterRuleEntity.getExpression(), task, key);
						} catch (Exception e) {
							logger.warn(String.format("error occur for rule1[%s],exception is [%s]", taskCenterRuleEntity.getExpression(), e.getMessage()));
						}
						if (passVerifyConditions) {
							Map<String, Object> paramMap = SerializationUtils
									.fromJsonString(taskCenterOperationMetaEntity.getOperateparams(), Map.class);
							// Operate params are JSON like {"Transfer":[{"value":"123"}]}; only
							// the first entry's value is parsed as the transfer user id and added
							// once.
							Object transferUsers = paramMap.get("Transfer");
							if (transferUsers instanceof List && ((List<?>) transferUsers).size() > 0) {
								Map<String, Object> valMap = (Map<String, Object>) ((List<?>) transferUsers).get(0);
								String value = (String) valMap.get("value");
								if (!excludeUserIds.contains(Long.valueOf(value))) {
									excludeUserIds.add(Long.valueOf(value));
								}
								// break leaves only this rule's operation loop; later rules are
								// still checked and can add further transfer targets.
								break;
							}
						}
					}
				}
			}
		}
		return excludeUserIds;
	}

	public static void calculateAuditPoint(DelegateExecution execution, AuditTask auditTask) {
		// Does nothing unless the node has an audit-point model that is switched on and lists at
		// least one point.
		AuditPointModel auditPointModel = auditTask.getAuditPointModel();
		if (auditPointModel == null) {
			return;
		}

		if (!auditPointModel.isAuditPointWhenMatch()) {
			return;
		}

		List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
		if (auditPoints == null || auditPoints.isEmpty()) {
			return;
		}
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		AuditPointInstanceEntityManager auditPointEntityManager = Context.getCommandContext()
				.getAuditPointInstanceEntityManager();

		// Sequence numbers start at 1 and follow the configured order of the points.
		int i = 1;
		for (AuditPoint auditPoint : auditPoints) {
			AuditPointInstanceEntity auditPointEntity = auditPointEntityManager.create();
			String auditPointId = auditPoint.getId();
			auditPointEntity.setAuditPointSeq(i);
			Long processInstanceId = executionEntity.getProcessInstanceId();
			auditPointEntity.setProcessInstanceId(processInstanceId);
			auditPointEntity.setExecutionId(executionEntity.getId());
			auditPointEntity.setActivityInstanceId(executionEntity.getCurrentActInstId());
			auditPointEntity.setTaskId(executionEntity.getCurrentTaskId());
			String activityId = executionEntity.getActivityId();
			auditPointEntity.setActId(activityId);
			// The recorded assignee is the user of the current request, not the task's
			// participants.
			Long assigneeId = Long.valueOf(RequestContext.get().getUserId());
			auditPointEntity.setAssigneeId(assigneeId);
			auditPointEntity.setAssigneeName(WfUtils.findUserName(assigneeId));
			String entityNumber = executionEntity.getEntityNumber();
			auditPointEntity.setEntityNumber(entityNumber);
			String businessKey = executionEntity.getBusinessKey();
			auditPointEntity.setBusinessKey(businessKey);
			String auditPointType = auditPoint.getType();
			auditPointEntity.setType(auditPointType);

			// 显示条件：为空时显示，否则按条件结果显示
			ConditionalRuleEntity auditPointRule = auditPoint.getRule();
			String condition = getAuditPointCondRule(auditPointRule);
			auditPointEntity.setCondition(condition);

			// The display rule is evaluated even when the condition is empty, but its result only
			// counts when a condition exists; a rule raising KDBizException counts as not passed,
			// which hides the point.
			Map<String, Object> result = getAuditPointRuleResult(executionEntity, auditPointRule, auditTask);
			Boolean isDisplay = Boolean.FALSE;
			if (WfUtils.isEmpty(condition)) {
				isDisplay = Boolean.TRUE;
			} else {
				isDisplay = (Boolean) result.get(ISPASSED);
			}
			auditPointEntity.setDisplay(isDisplay);

			// 名称解析。支持多语
			DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
			ILocaleString displayName = new LocaleString();
			// Per-language overrides are stored under keys like
			// "<activityId>.auditPointModel.auditPoints.[<pointId>].displayname"; the same pattern
			// with instruction and errormessage is used further down.
			String displayNameMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].displayname", activityId,
					auditPointId);
			ILocaleString displayNameExpr = BpmnModelUtil.getMultiLangFieldValue(processInstanceId,
					displayNameMultiKey, auditPoint.getDisplayname());
			// The display name is set only when a multi-language value exists; unlike the
			// instruction, there is no single-language fallback.
			if (WfUtils.isNotEmpty(displayNameExpr)) {
				for (Map.Entry<String, String> entry : displayNameExpr.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					String parsedDisplayName = ExpressionCalculatorUtil.contentParser(value, dynamicObject,
							executionEntity, true);
					// Each parsed text longer than 510 characters is cut to its first 509.
					if (parsedDisplayName.length() > 510) {
						parsedDisplayName = parsedDisplayName.substring(0, 509);
					}
					displayName.put(key, parsedDisplayName);
				}
				auditPointEntity.setDisplayname(displayName);
			} 

			// instruction的解析
			String instructionMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].instruction", activityId,
					auditPointId);
			ILocaleString instructionDef = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, instructionMultiKey,
					auditPoint.getInstruction());
			// Falls back to the raw instruction in a single-language LocaleString, which is also
			// kept unparsed as the description expression.
			if (WfUtils.isEmpty(instructionDef)) {
				instructionDef = new LocaleString(auditPoint.getInstruction());
			}
			auditPointEntity.setDescriptionExpression(instructionDef);

			ILocaleString instruction = new LocaleString();
			for (Map.Entry<String, String> entry : instructionDef.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				String parsedInstruction = ExpressionCalculatorUtil.contentParser(value, dynamicObject,
						executionEntity, true);
				if (parsedInstruction.length() > 510) {
					parsedInstruction = parsedInstruction.substring(0, 509);
				}
				instruction.put(key, parsedInstruction);
			}
			auditPointEntity.setDescription(instruction);

			if (AuditPointType.AUTOMATICCHECKS.getNumber().equals(auditPointType)) {
				// 业务规则
				ConditionalRuleEntity bizRuleEntity = auditPoint.getBizrule();
				auditPointEntity.setBusinessRule(getAuditPointCondRule(bizRuleEntity));

				// Automatic checks evaluate the business rule now, and its outcome decides between
				// APPROVE and FAILED.
				Map<String, Object> checkResult = getAuditPointRuleResult(execution, bizRuleEntity, auditTask);
				Boolean isPassed = (Boolean) checkResult.get(ISPASSED);
				// 解析提示信息（仅在不通过时需要设置）
				String failedReasonMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].errormessage",
						activityId, auditPointId);
				ILocaleString failedReasonDef = BpmnModelUtil.getMultiLangFieldValue(processInstanceId,
						failedReasonMultiKey, auditPoint.getErrormessage());
				if (WfUtils.isEmpty(failedReasonDef)) {
					failedReasonDef = new LocaleString(auditPoint.getErrormessage());
				}
				auditPointEntity.setFailedReasonExpression(failedReasonDef);
				String exceptionMessage = (String) checkResult.get("failedReason");
				// On failure the KDBizException message from the rule is preferred over the
				// configured error template; either one is cut to its first 1999 characters when
				// longer than 2000.
				if (isPassed) {
					auditPointEntity.setCheckResult(AuditPointCheckResult.APPROVE.getNumber());
				} else {
					auditPointEntity.setCheckResult(AuditPointCheckResult.FAILED.getNumber());

					ILocaleString failedReason = new LocaleString();
					if (!WfUtils.isEmpty(exceptionMessage)) {
						if (exceptionMessage.length() > 2000) {
							exceptionMessage = exceptionMessage.substring(0, 1999);
						}
						failedReason = WfUtils.getMultiLangValue(exceptionMessage);
					} else if (WfUtils.isNotEmpty(failedReasonDef)) {
						for (Map.Entry<String, String> entry : failedReasonDef.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							String parsedFailedReason = ExpressionCalculatorUtil.contentParser(value, dynamicObject,
									executionEntity, true);
							if (parsedFailedReason.length() > 2000) {
								parsedFailedReason = parsedFailedReason.substring(0, 1999);
							}
							failedReason.put(key, parsedFailedReason);
						}
					}

					auditPointEntity.setFailedReason(failedReason);
				}
				auditPointEntity.setImmediately(auditPoint.isImmediately());
			} else if (AuditPointType.MANUALCHECKS.getNumber().equals(auditPointType)) {
				// Manual checks start unconfirmed and carry whether the handler must mark the
				// point and give a reason.
				auditPointEntity.setCheckResult(AuditPointCheckResult.UNCONFIRMED.getNumber());
				auditPointEntity.setNeedMark(auditPoint.isNeedmark());
				auditPointEntity.setNeedReason(auditPoint.isNeedreason());
			}
			// Each point is inserted on its own; a point type that is neither automatic nor manual
			// is stored without a check result.
			auditPointEntityManager.insert(auditPointEntity);
			i++;
		}
	}

	private static String getAuditPointCondRule(ConditionalRuleEntity ruleEntity) {
		// Prefers the expression over the plugin; a null rule gives "", which calculateAuditPoint
		// treats as no condition.
		if (ruleEntity == null) {
			return "";
		}
		if (!WfUtils.isEmpty(ruleEntity.getExpression())) {
			return ruleEntity.getExpression();
		} else {
			return ruleEntity.getPlugin();
		}
	}

	private static Map<String, Object> getAuditPointRuleResult(DelegateExecution execution,
			ConditionalRuleEntity conditionRule, FlowElement flowElement) {
		// Always returns a map with ISPASSED: a null rule gives false, and a KDBizException gives
		// false plus its message under failedReason; other exceptions propagate to the caller.
		Map<String, Object> result = new HashMap<String, Object>();
		Boolean isPassed = Boolean.FALSE;
		try {
			if (conditionRule != null) {
				ConditionType.logOpDesc(conditionRule);
				String key = ConditionUtil.getConInstKey(flowElement.getNumber(), "auditPoint");
				isPassed = ConditionUtil.hasTrueCondition(conditionRule, execution, key);
			}
		} catch (KDBizException e) {
			result.put("failedReason", e.getMessage());
		}
		result.put(ISPASSED, isPassed);
		return result;
	}

	// 流程类待办自动委托
	public static void taskDelegate(TaskEntity task, List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds) {
		// Applies automatic delegation to a new task: each participant link is resolved to final
		// trustees, trustees are removed from the auto-coordinator list passed in (the caller's
		// list is changed), invalid trustees are filtered, then identity links, trust names,
		// operation logs and YunzhijiaTask member names are updated. Any exception is logged and
		// not rethrown, so delegation problems do not stop task creation.
		try {
			// 获取待办的参与人identityLink列表
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			if (identityLinks == null || identityLinks.isEmpty()) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(String.format("autoCoordinatorIds[%s]", WfUtils.listToString(autoCoordinatorIds, SPLITFORVALIDATEOPERATION)));
			CommandContext commandContext = Context.getCommandContext();
			DelegateSettingEntityManager delegateEntityManager = commandContext.getDelegateSettingEntityManager();

			// Trustee id to the delegation setting that produced it, shared across all
			// participants so each trustee is linked only once.
			Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate = new HashMap<>(identityLinks.size());
			// Assignor id to its trustees, kept apart for the operation log, which is filtered
			// separately.
			Map<Long, Set<Long>> assignorIdAndTrusteeIds = new HashMap<>(identityLinks.size());
			for (IdentityLinkEntity identityLink : identityLinks) {
				// 遍历参与人找出对应的trustee列表
				Long participantId = identityLink.getUserId();
				Set<Long> trusteeIds = findTrustParticipants(delegateEntityManager, participantId, task,
						taskTrusteeAndDelegate);
				if (!trusteeIds.isEmpty()) {
					sb.append(String.format("the trusteeIds is [%s] of user[%s]",
							WfUtils.listToString(trusteeIds, SPLITFORVALIDATEOPERATION), participantId));
					// 记录委托人与受托人列表关系，用于记录操作日志
					assignorIdAndTrusteeIds.put(participantId, trusteeIds);

					// 将受托人从协调人中去掉
					if (autoCoordinatorIds != null && CollectionUtil.isNotEmpty(autoCoordinatorIds)) {
						for (Long trusteeId : trusteeIds) {
							autoCoordinatorIds.remove(trusteeId);
						}
					}
					sb.append(String.format("the autoCoordinatorIds is [%s] of user[%s] after autoCoordinator filter ",
							WfUtils.listToString(autoCoordinatorIds, SPLITFORVALIDATEOPERATION), participantId));
                } else {
                	sb.append(String.format("the trusteeIds is empty of user[%s]", participantId));
                }
            }
            logger.info(sb.toString());

			// 获取已经存在的云之家处理人
			Set<Long> yunzhijiaTrusteeIds = getAlreadyYunzhijiaTrusteeIds(commandContext, task);
			// 去除不合法的trustee，不加入identity
			removeInvalidTrusteeForIdentity(taskTrusteeAndDelegate, nodeParticipantIds, autoCoordinatorIds,
					yunzhijiaTrusteeIds);
			// 去除不合法的trustee，不记入操作日志
			removeInvalidTrusteeForOpLog(nodeParticipantIds, autoCoordinatorIds, assignorIdAndTrusteeIds, yunzhijiaTrusteeIds);

			// 插入和更新identityLink
			addUserIdentityAndUpdate(commandContext, task, taskTrusteeAndDelegate);
			// 记录委托操作日志
			recordOpLogForTaskDelegate(task, assignorIdAndTrusteeIds);

			// 更新云之家子任务会签组成员
			updateYzjTaskMemberInfoVariables(task);

			// In view-operation mode, "delegate" is added to the thread's local variables when at
			// least one trustee survives the filters.
			LocalVariables localVariables = LocalVariables.get();
			if (localVariables != null && localVariables.isViewOperate() && !taskTrusteeAndDelegate.isEmpty()) {
				LocalVariables.putLocalVariables(new String[] { "delegate" });
			}
		} catch (Exception e) {
			logger.info(String.format("Id为[%s]的待办任务在进行委托时出现错误，原因：%s", task.getId(), WfUtils.getExceptionStacktrace(e)));
		}
    }

    public static void dispatchTaskAssignListener(TaskEntity taskEntity, String taskCategory) {
    	// Hidden tasks never fire TASK_ASSIGN.
    	if (!taskEntity.isDisplay()) {
    		return;
		}
    	// A matching category fires, except that a YunzhijiaTask fires only for child tasks with a
    	// parent; a non-matching category still fires when the task's source is not "wf", ignoring
    	// case. Nothing fires while the event dispatcher is disabled.
    	boolean canDispatchListener = false;
    	if (WfUtils.isNotEmpty(taskCategory) && taskCategory.equals(taskEntity.getCategory())) {
    		if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
    			if (taskEntity.getParentTaskId() != null) {
    				canDispatchListener = true;
				}
			} else {
				canDispatchListener = true;
			}
		} else if (!"wf".equalsIgnoreCase(taskEntity.getSource())) {// 非流程来源的任务也派发
			canDispatchListener = true;
		}
    	if (canDispatchListener && Context.getProcessEngineConfiguration().getEventDispatcher()
                .isEnabled()) {
            Context.getProcessEngineConfiguration().getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_ASSIGN, taskEntity));
        }
    }

    public static Set<Long> findTrustParticipants(DelegateSettingEntityManager delegateEntityManager,
    		Long participantId, TaskEntity task, Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
		// 查询出该委托人对应的所有有效的委托设置
		List<DelegateSettingEntity> enableDelegates = delegateEntityManager.getEnableDelegateByAssignorId(participantId);
		// A participant with no enabled delegation gets an empty set and adds nothing to the
		// task-wide map.
		if (enableDelegates == null || enableDelegates.isEmpty()) {
			return new HashSet<>();
		}
		logger.debug(String.format("the size of delegateSetting of [%s] is [%s]", participantId, enableDelegates.size()));

		Set<Long> trusteeIds = new HashSet<>(enableDelegates.size());
		for (DelegateSettingEntity enableDelegate : enableDelegates) {
			// 可能包含业务规则，需要验证
			if (!hasTrueDelegateCondition(enableDelegate, task)) {
				continue;
			}
			
			// A fresh map per setting collects the final trustees of this chain only; they are
			// merged into the task-wide map and returned as ids, so the result holds final
			// trustees, not the direct trustees of the settings.
			Map<Long, DelegateSettingEntity> trusteeAndDelegate = new HashMap<>();
			findTargetTrustee(delegateEntityManager, enableDelegate, task, participantId, taskTrusteeAndDelegate,
					trusteeAndDelegate);
			if (taskTrusteeAndDelegate != null) {
				taskTrusteeAndDelegate.putAll(trusteeAndDelegate);
			}
			trusteeIds.addAll(trusteeAndDelegate.keySet());	
		}
    	return trusteeIds;
    }

	/**
	 * 判断委托设置是否满足业务规则
	 * @param delegateSetting
	 * @param task
	 * @return
	 */
	private static boolean hasTrueDelegateCondition(DelegateSettingEntity delegateSetting, TaskEntity task) {
		// An empty expression always matches; an expression that fails to evaluate is logged and
		// treated as not matching.
		String delegateExpression = delegateSetting.getDelegateExpression();
		if (WfUtils.isEmpty(delegateExpression)) {
			return true;
		}
		try {
			String key = ConditionUtil.getConInstKey(task.getTaskDefinitionKey(), "delegateSetting");
			boolean ret = ConditionUtil.hasTrueCondition(delegateExpression, task, key);
			logger.debug(String.format("delegateSetting[%s-%s] condition[%s],result[%s]", delegateSetting.getAssignorId(),
					delegateSetting.getTrusteeId(), delegateSetting.getDelegateExpression(), ret));
			return ret;
		} catch (Exception e) {
			logger.warn(String.format("Id为[%s]的待办任务在进行委托条件的解析时出现错误，原因：%s", task.getId(), WfUtils.getExceptionStacktrace(e)));
			logger.debug(String.format("delegateSetting[%s-%s] condition[%s],result is not match", delegateSetting.getAssignorId(),
					delegateSetting.getTrusteeId(), delegateSetting.getDelegateExpression()));
			return false;
		}
	}

	/**
	 * 按节点、流程、单据、人员的顺序查找委托人的最终受托人，处理循环委托的情况
	 * @param delegateEntityManager
	 * @param originDelegate
	 * @param task
	 * @param assignorId
	 * @param taskTrusteeAndDelegate
	 * @param trusteeAndDelegate
	 * @return
	 */
	private static Map<Long, DelegateSettingEntity> findTargetTrustee(DelegateSettingEntityManager delegateEntityManager,
			DelegateSettingEntity originDelegate, TaskEntity task, Long assignorId,
			Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate, Map<Long, DelegateSettingEntity> trusteeAndDelegate) {
		// Example: user 1 delegates to 2 at node scope and 2 delegates to 3 at person scope, and 3
		// has no settings. The node lookup for 1 finds 1→2, putTrusteeAndDelegate recurses for 2
		// and then 3, findFinalTrustee maps 3 to the original 1→2 setting, and the result is {3}.
		logger.debug(String.format("findTargetTrustee[%s]", assignorId));
		Long procDefId = task.getProcessDefinitionId();
        // 首先对流程和节点编号进行匹配
		List<DelegateSettingEntity> actDelegations = delegateEntityManager.getEnableDelegateByAssignorIdAndActivityId(assignorId,
				procDefId, task.getTaskDefinitionKey());
		logger.debug(String.format("getEnableDelegateByAssignorIdAndActivityId[%s-%s-%s],size is:[%s]", assignorId, procDefId,
				task.getTaskDefinitionKey(), actDelegations == null ? 0 : actDelegations.size()));
		putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, actDelegations, taskTrusteeAndDelegate,
				trusteeAndDelegate);
		 // 然后对流程编号进行匹配
		if (trusteeAndDelegate.isEmpty()) {
			// Broader scopes are tried only while nothing has been found; because nested calls
			// share trusteeAndDelegate, a result found deeper in the chain also stops the broader
			// lookups of the outer calls.
			List<DelegateSettingEntity> procDefDelegations = delegateEntityManager
                    .getEnableDelegateByAssignorIdAndProcDefId(assignorId, procDefId);
			logger.debug(String.format("getEnableDelegateByAssignorIdAndProcDefId[%s-%s],size is:[%s]", assignorId, procDefId,
					procDefDelegations == null ? 0 : procDefDelegations.size()));
			putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, procDefDelegations, taskTrusteeAndDelegate,
					trusteeAndDelegate);
		}

        // 然后对单据entityId进行匹配
		if (trusteeAndDelegate.isEmpty()) {
			// The entity scope matches settings by the form id resolved from the task's entity
			// number.
			String entraBillId = MetadataDao.getIdByNumber(task.getEntityNumber(), MetaCategory.Entity);
			List<DelegateSettingEntity> entraBillDelegations = delegateEntityManager
                    .getEnableDelegateByAssignorIdAndEntraBillId(assignorId, entraBillId);
			logger.debug(String.format("getEnableDelegateByAssignorIdAndEntraBillId[%s-%s],size is:[%s]", assignorId, entraBillId,
					entraBillDelegations == null ? 0 : entraBillDelegations.size()));
			putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, entraBillDelegations, taskTrusteeAndDelegate,
					trusteeAndDelegate);
		}

		// 对人员生效
		if (trusteeAndDelegate.isEmpty()) {
			List<DelegateSettingEntity> assignorDelegations = delegateEntityManager
                    .getEnableDelegateEmptyPorcAndBillByAssignorId(assignorId);
			logger.debug(String.format("getEnableDelegateEmptyPorcAndBillByAssignorId[%s],size is:[%s]", assignorId,
					assignorDelegations == null ? 0 : assignorDelegations.size()));
			putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, assignorDelegations, taskTrusteeAndDelegate,
					trusteeAndDelegate);
		}
		return trusteeAndDelegate;
	}
	
	private static void putTrusteeAndDelegate(DelegateSettingEntityManager delegateEntityManager,
			DelegateSettingEntity originDelegate, TaskEntity task, List<DelegateSettingEntity> delegates,
			Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate,
			Map<Long, DelegateSettingEntity> trusteeAndDelegate) {
		if (delegates == null || delegates.isEmpty()) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		for (DelegateSettingEntity delegate : delegates) {
			// Settings whose condition fails are skipped without following their trustee.
			if (!hasTrueDelegateCondition(delegate, task)) {
				continue;
			}
			// Example: origin setting 1→2 and here 2→1; trustee 1 equals the origin assignor, so 2
			// is recorded as final with the origin setting and the chain stops.
			Long trusteeId = delegate.getTrusteeId();
			// 存在循环委托的时候，将委托给自己的人作为最终trustee
			if (originDelegate.getAssignorId().equals(trusteeId)) {
				trusteeAndDelegate.put(delegate.getAssignorId(), originDelegate);
				continue;
			}

			// The recursion receives the same trusteeAndDelegate, so the returned map is that
			// shared map and may already hold results from earlier settings of this loop.
			Map<Long, DelegateSettingEntity> newTrusteeAndDelegates = findTargetTrustee(delegateEntityManager,
					originDelegate, task, trusteeId, taskTrusteeAndDelegate, trusteeAndDelegate);
			sb.append(String.format("findTargetTrustee[%s],size is [%s]", trusteeId,
					newTrusteeAndDelegates == null ? 0 : newTrusteeAndDelegates.size()));
			// If the trustee is already the final target for an earlier setting of this task, it
			// counts as found at this scope but is not followed again.
			if (taskTrusteeAndDelegate != null && taskTrusteeAndDelegate.containsKey(trusteeId)) {
				trusteeAndDelegate.put(trusteeId, taskTrusteeAndDelegate.get(trusteeId));
				continue;
			}

			// Called after the recursion so the trustee is made final only when nothing further
			// was found for it.
			findFinalTrustee(delegateEntityManager, originDelegate, task, trusteeAndDelegate, trusteeId,
					newTrusteeAndDelegates, sb);
		}
		logger.debug(sb.toString());
    }

	private static void findFinalTrustee(DelegateSettingEntityManager delegateEntityManager,
			DelegateSettingEntity originDelegate, TaskEntity task, Map<Long, DelegateSettingEntity> trusteeAndDelegate,
			Long trusteeId, Map<Long, DelegateSettingEntity> newTrusteeAndDelegates, StringBuilder sb) {
		sb.append(String.format("[%s] newTrusteeAndDelegates size:[%s]", trusteeId,
				newTrusteeAndDelegates == null ? 0 : newTrusteeAndDelegates.size()));
		// The trustee becomes final only when recursion found nothing and the count of settings
		// with the trustee as assignor is zero at node, process, entity and person scope in turn.
		// The counts ignore delegation conditions, so a trustee whose own settings all failed
		// their conditions is not recorded.
		if (newTrusteeAndDelegates == null || newTrusteeAndDelegates.isEmpty()) {
			// activityId
			EntityQueryBuilder<DelegateSettingEntity> actQueryBuilder = getCommonQueryBuilder(delegateEntityManager,
                    trusteeId);
			actQueryBuilder.addFilter("processdefinitionid", "=", task.getProcessDefinitionId());
			actQueryBuilder.addFilter("delegatenodeid", "=", task.getTaskDefinitionKey());
			long count = delegateEntityManager.countByFilter("id", actQueryBuilder.getFilters(), false);
			sb.append(String.format("delegate node[%s-%s-%s],count[%s]", trusteeId, task.getProcessDefinitionId(),
					task.getTaskDefinitionKey(), count));
			if (count == 0) {
				// procdef
				EntityQueryBuilder<DelegateSettingEntity> procDefBuilder = getCommonQueryBuilder(delegateEntityManager,
                        trusteeId);
				procDefBuilder.addFilter("processdefinitionid", "=", task.getProcessDefinitionId());
				// Process scope counts settings for this node or for a blank node id (" "), which
				// covers settings made for the whole process.
				String[] parameter = { task.getTaskDefinitionKey(), " " };
				procDefBuilder.addFilter("delegatenodeid", "in", parameter);
				count = delegateEntityManager.countByFilter("id", procDefBuilder.getFilters(), false);
				sb.append(String.format("delegate procdef[%s-%s],count[%s]", trusteeId, task.getProcessDefinitionId(), count));
			}

			if (count == 0) {
	        	// entraBillId
				String entraBillId = MetadataDao.getIdByNumber(task.getEntityNumber(), MetaCategory.Entity);
				EntityQueryBuilder<DelegateSettingEntity> entraBillIdBuilder = getCommonQueryBuilder(delegateEntityManager,
                        trusteeId);
				entraBillIdBuilder.addFilter("entrabillid", "=", entraBillId);
				count = delegateEntityManager.countByFilter("id", entraBillIdBuilder.getFilters(), false);
				sb.append(String.format("delegate entraBillId[%s-%s],count[%s]", trusteeId, entraBillId, count));
	        }

			if (count == 0) {
				// assignorId
				EntityQueryBuilder<DelegateSettingEntity> assignorBuilder = getCommonQueryBuilder(delegateEntityManager,
                        trusteeId);
				// Person scope means a blank node, process definition 0 and a blank entity.
				assignorBuilder.addFilter("delegatenodeid", "=", ' ');
				assignorBuilder.addFilter("processdefinitionid", "=", 0L);
				assignorBuilder.addFilter("entrabillid", "=", ' ');
				count = delegateEntityManager.countByFilter("id", assignorBuilder.getFilters(), false);
				sb.append(String.format("delegate person[%s],count[%s]", trusteeId, count));
			}
			if (count == 0) {
				trusteeAndDelegate.put(trusteeId, originDelegate);
				sb.append(String.format("last trusteeAndDelegate is %s", trusteeId));
			}
		}
	}

	private static EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(
			DelegateSettingEntityManager delegateEntityManager, Long assignorId) {
		return delegateEntityManager.getCommonQueryBuilder(assignorId);
	}

	//获取已经存在的云之家处理人
		private static Set<Long> getAlreadyYunzhijiaTrusteeIds(CommandContext commandContext,
				TaskEntity task) {
			// Only child tasks of category YunzhijiaTask collect anything: the users of historic
			// identity links under the same parent task that carry a delegate id, i.e. trustees
			// already linked there.
			Set<Long> yunzhijiaTrusteeIds = new HashSet<>();
			if (!"YunzhijiaTask".equals(task.getCategory())) {
				return yunzhijiaTrusteeIds;
			}
			Long parentTaskId = task.getParentTaskId();
			if (WfUtils.isEmpty(parentTaskId)) {
				return yunzhijiaTrusteeIds;
			}
			List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager()
					.findHistoricIdentityLinksByParentTaskId(parentTaskId);
			for (HistoricIdentityLinkEntity hiIdentityLink : hiIdentityLinks) {
				if (WfUtils.isEmpty(hiIdentityLink.getDelegateId())) {
					continue;
				}
				yunzhijiaTrusteeIds.add(hiIdentityLink.getUserId());
			}
			return yunzhijiaTrusteeIds;
		}

		/**
		 * 去除不合法的trustee，比如在参与人中、自动协调人中、云之家已有的受托人中，不加入identityLink
		 * 
		 * @param taskTrusteeAndDelegate
		 * @param nodeParticipantIds
		 * @param autoCoordinatorIds
		 * @param yunzhijiaTrusteeIds
		 */
		private static void removeInvalidTrusteeForIdentity(Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate,
				List<Long> nodeParticipantIds,
				List<Long> autoCoordinatorIds, Set<Long> yunzhijiaTrusteeIds) {
			if (taskTrusteeAndDelegate == null  || taskTrusteeAndDelegate.isEmpty()) {
				return;
			}
			
			// Every trustee id is collected before filtering and checked for enabled state in one
			// batch call below.
			List<Long> trusteeIds = new ArrayList<>(taskTrusteeAndDelegate.size());
			Set<Map.Entry<Long,DelegateSettingEntity>> trusteeAndDelegateEntrySet = taskTrusteeAndDelegate.entrySet();
			Iterator<Map.Entry<Long,DelegateSettingEntity>> trusteeAndDelegateIterator = trusteeAndDelegateEntrySet.iterator();
			while(trusteeAndDelegateIterator.hasNext()) {
				Map.Entry<Long,DelegateSettingEntity> entry = trusteeAndDelegateIterator.next();
				Long trusteeId = entry.getKey();
				trusteeIds.add(trusteeId);
				// Trustees that already hold the task as participant, auto-coordinator or existing
				// YunzhijiaTask trustee are dropped so no second link is added for them.
				if (nodeParticipantIds != null && nodeParticipantIds.contains(trusteeId)) {
					// 处理参与人中已经有的trustee
					trusteeAndDelegateIterator.remove();
					continue;
				}
				if (autoCoordinatorIds != null && autoCoordinatorIds.contains(trusteeId)) {
					// 处理自动协调人中已经有的trustee
					trusteeAndDelegateIterator.remove();
					continue;
				}
				if (yunzhijiaTrusteeIds != null && yunzhijiaTrusteeIds.contains(trusteeId)) {
					// 处理云之家时的trustee
					trusteeAndDelegateIterator.remove();
				}
            }
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("nodeParticipantIds:%s", WfUtils.listToString(nodeParticipantIds, SPLITFORVALIDATEOPERATION)));
            sb.append(String.format("autoCoordinatorIds:%s", WfUtils.listToString(autoCoordinatorIds, SPLITFORVALIDATEOPERATION)));
            sb.append(String.format("yunzhijiaTrusteeIds:%s", WfUtils.listToString(yunzhijiaTrusteeIds, SPLITFORVALIDATEOPERATION)));
			Map<Long, Boolean> userEnableInfo = UserServiceHelper.isUserEnable(trusteeIds);
			if (userEnableInfo == null || userEnableInfo.isEmpty()) {
				return;
			}
			for (Map.Entry<Long, Boolean> entry : userEnableInfo.entrySet()) {
				Long userId = entry.getKey();
				// Disabled users are removed, while users missing from the returned map stay; a
				// null or empty map skips this step and the log line.
				if (!entry.getValue() && taskTrusteeAndDelegate.containsKey(userId)) {
					taskTrusteeAndDelegate.remove(userId);
				}
			}
			sb.append(String.format("taskTrusteeAndDelegate:%s", WfUtils.listToString(taskTrusteeAndDelegate.keySet(), SPLITFORVALIDATEOPERATION)));
			logger.info(sb.toString());
		}

		/**
		 * 去除不合法的trustee，比如已禁用、在参与人中、自动协调人中、云之家已有的受托人中，不记入操作日志
		 * 
		 * @param nodeParticipantIds
		 * @param autoCoordinatorIds
		 * @param assignorIdAndTrusteeIds
		 * @param yunzhijiaTrusteeIds
		 */
		private static void removeInvalidTrusteeForOpLog(List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds,
				Map<Long, Set<Long>> assignorIdAndTrusteeIds, Set<Long> yunzhijiaTrusteeIds) {
			// Applies the same filters as removeInvalidTrusteeForIdentity plus a per-user enabled
			// check to each assignor's trustee set; sets that become empty stay in the map and are
			// skipped when logging.
			Set<Map.Entry<Long, Set<Long>>> assignorAndTrusteeEntrySet = assignorIdAndTrusteeIds.entrySet();
			Iterator<Map.Entry<Long, Set<Long>>> assignorAndTrusteeIterator = assignorAndTrusteeEntrySet.iterator();
			while (assignorAndTrusteeIterator.hasNext()) {
				Map.Entry<Long, Set<Long>> entry = assignorAndTrusteeIterator.next();
				Iterator<Long> trusteeIdsIterator = entry.getValue().iterator();
				while (trusteeIdsIterator.hasNext()) {
					Long trusteeId = trusteeIdsIterator.next();
					if (!UserServiceHelper.isUserEnable(trusteeId)) {
						trusteeIdsIterator.remove();
						continue;
					}
					if ((nodeParticipantIds !=null) && nodeParticipantIds.contains(trusteeId)) {
						// 处理参与人中已经有的trustee
						trusteeIdsIterator.remove();
						continue;
					}
					if ((autoCoordinatorIds !=null) && autoCoordinatorIds.contains(trusteeId)) {
						// 处理自动协调人中已经有的trustee
						trusteeIdsIterator.remove();
						continue;
					}
					if (yunzhijiaTrusteeIds != null && yunzhijiaTrusteeIds.contains(trusteeId)) {
						// 处理云之家时的trustee
						trusteeIdsIterator.remove();
					}
				}
			}
		}

			private static void addUserIdentityAndUpdate(CommandContext commandContext, TaskEntity task, Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
	        // Links are added before updateIdentityLink, which then marks the assignors' own links
	        // with the trustee names.
	        if (!taskTrusteeAndDelegate.isEmpty()) {
	        	addUserIdentityLink(commandContext, task, taskTrusteeAndDelegate);
	        	updateIdentityLink(commandContext, task, taskTrusteeAndDelegate);
	        }
	    }

	    private static void addUserIdentityLink(CommandContext commandContext, TaskEntity task, Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
	        IdentityLinkEntityManager identityLinkManager = commandContext.getIdentityLinkEntityManager();
	        HistoricIdentityLinkEntityManager hiIdentityLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
	        for (Map.Entry<Long, DelegateSettingEntity> trusteeAndDelegate : taskTrusteeAndDelegate.entrySet()) {
	            Long trusteeId = trusteeAndDelegate.getKey();
	    		DelegateSettingEntity delegate = trusteeAndDelegate.getValue();
	    		IdentityLinkEntity identityLink = null;
	    		// Each trustee gets a participant link that records the setting id and the
	    		// assignor as owner, mirrored onto the historic link when one exists.
	    		if(!WfUtils.isEmpty(trusteeId)) {
	    			identityLink = task.addUserIdentityLink(trusteeId, "participant");
	    		}
	    		
	            if (identityLink != null && delegate != null) {
	            	Long delegateId = delegate.getId();
	                identityLink.setDelegateId(delegateId);
	                Long ownerId = delegate.getAssignorId();
	                identityLink.setOwnerId(ownerId);
	                identityLinkManager.update(identityLink);

	                HistoricIdentityLinkEntity hiIdentityLink = hiIdentityLinkManager.findById(identityLink.getId());
	                if (hiIdentityLink != null) {
	                	hiIdentityLink.setDelegateId(delegateId);
		                hiIdentityLink.setOwnerId(ownerId);
		                hiIdentityLinkManager.update(hiIdentityLink);
	                }
	            }
	            // The rule-task relation of type "delegate" is inserted for every map entry, even
	            // when no link was created.
	            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, task.getId(), trusteeId, "delegate");
	        }
	    }

	    private static void updateIdentityLink(CommandContext commandContext, TaskEntity task, Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
	    	List<Long> trusteeIds = new ArrayList<>(taskTrusteeAndDelegate.size());
	    	for (Map.Entry<Long, DelegateSettingEntity> trusteeAndDelegate : taskTrusteeAndDelegate.entrySet()) {
				trusteeIds.add(trusteeAndDelegate.getKey());
            }
            // Display formats for all trustees are fetched in one call before the loop.
            Map<Long, ILocaleString> trusteeFormat = ParticipantHelper.getParticipantDisplayInfo(task, trusteeIds);
	        for (Map.Entry<Long, DelegateSettingEntity> trusteeAndDelegate : taskTrusteeAndDelegate.entrySet()) {
	            // 设置identityLink中显示的trustName和trustNameFormat
	        	Long trusteeId = trusteeAndDelegate.getKey();
	    		DelegateSettingEntity delegate = trusteeAndDelegate.getValue();
				List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
	            for (IdentityLinkEntity identityLink : identityLinks) {
	            	// Only the links of the setting's assignor are changed; a null setting changes
	            	// nothing.
	            	if (delegate == null || !delegate.getAssignorId().equals(identityLink.getUserId())) {
	            		continue;
                    }
					ILocaleString origTrustName = identityLink.getTrustName();
		            ILocaleString origTrustNameFormat = identityLink.getTrustNameFormat();
		            ILocaleString trustName = WfUtils.findUserName(trusteeId);
		            ILocaleString trustNameFormat = trusteeFormat.get(trusteeId);
		            
		        	// The trustee's format is compared without its part after the last '|': new
		        	// "B|Sales" checks whether the old format contains "B". If not, the full new
		        	// format is appended after a full-width comma; if so, the old one is kept. An
		        	// empty old format takes the new one as is.
		        	if (WfUtils.isNotEmpty(origTrustNameFormat)) {
		        		if (WfUtils.isNotEmpty(trustNameFormat)) {
		        			String trustNameFormatStr = trustNameFormat.toString();
		    	        	if (trustNameFormatStr.indexOf(TRUSTNAMEFORMATSTR) != -1) {
		    	        		int i = trustNameFormatStr.lastIndexOf(TRUSTNAMEFORMATSTR);
		    	        		trustNameFormatStr = trustNameFormatStr.substring(0, i);
		    	        	}
		    	        	if (!origTrustNameFormat.toString().contains(trustNameFormatStr)) {
		    	        		trustNameFormat = WfMultiLangUtils.jointILocaleString(origTrustNameFormat, trustNameFormat, "，");
		    	        	} else {
		    	        		trustNameFormat = origTrustNameFormat;
		    	        	}
		                } else {
		                	trustNameFormat = origTrustNameFormat;
		                }
		        	} 
					identityLink.setTrustNameFormat(trustNameFormat);

		        	// Trust names merge the same way without the '|' cut: old "A" plus new "B"
		        	// gives "A，B", while a name already contained keeps the old value.
		        	if (WfUtils.isNotEmpty(origTrustName)) {
		        		if (WfUtils.isNotEmpty(trustName)) {
		        			if (!origTrustName.toString().contains(trustName.toString())) {
		        				trustName = WfMultiLangUtils.jointILocaleString(origTrustName, trustName, "，");
		        			} else {
		        				trustName = origTrustName;
		        			}
		                } else {
		                	trustName = origTrustName;
		                }
		        	}
		        	
		        	identityLink.setTrustName(trustName);
		        	// A setting that does not forward the to-do hides the assignor's link and, in
		        	// view-operation mode, drops "tohandle" from the compensation data types.
		        	Boolean isReceiveTodoTask = delegate.isReceiveTodoTask();
					if (isReceiveTodoTask != null && !isReceiveTodoTask) {
						identityLink.setDisplay(Boolean.FALSE);
						LocalVariables localVariables = LocalVariables.get();
						if (localVariables != null && localVariables.isViewOperate()) {
							List<String> compensationDataTypes = localVariables.getCompensationDataTypes();
							compensationDataTypes.remove("tohandle");
                        }
                    }
		            commandContext.getIdentityLinkEntityManager().update(identityLink);

		            // The historic link receives the same names and display flag as the runtime
		            // link.
		            HistoricIdentityLinkEntity hiIdentityLink = commandContext.getHistoricIdentityLinkEntityManager().findById(identityLink.getId());
		            if (hiIdentityLink != null) {
		            	hiIdentityLink.setTrustName(trustName);
				        hiIdentityLink.setTrustNameFormat(trustNameFormat);
				        hiIdentityLink.setDisplay(identityLink.isDisplay());
				        commandContext.getHistoricIdentityLinkEntityManager().update(hiIdentityLink);
		            }
		        }
	        }
	    }
	    
	    private static void recordOpLogForTaskDelegate(TaskEntity task, Map<Long, Set<Long>> assignorIdAndTrusteeIds) {
	    	// Writes one "delegate" log per assignor with surviving trustees; assignors whose set
	    	// was emptied are skipped.
	    	for (Map.Entry<Long, Set<Long>> entry : assignorIdAndTrusteeIds.entrySet()) {
    			Long assignorId = entry.getKey();
    			Set<Long> trusteeIds = entry.getValue();
    			if (trusteeIds == null || trusteeIds.isEmpty()) {
    			    continue;
    			}
    			
	    		OperationLogEntity operationLog = new OperationLogEntityImpl();
			    operationLog.setActivityId(task.getTaskDefinitionKey());
			    operationLog.setActivityName(task.getName());
			    setAssignee(operationLog, trusteeIds);
			    operationLog.setBillNo(task.getBillNo());
			    operationLog.setBusinessKey(task.getBusinessKey());
			    operationLog.setOwnerId(assignorId);
			    operationLog.setOwner(WfUtils.findUserName(assignorId));
			    operationLog.setProcDefId(task.getProcessDefinitionId());
			    operationLog.setProcInstId(task.getProcessInstanceId());
			    operationLog.setTaskId(task.getId());
			    operationLog.setType("delegate");
			    
			    WfOperationLogUtil.recordOperationLog(Context.getCommandContext(), operationLog);
    		}
	    }

	    private static void setAssignee(OperationLogEntity operationLog, Set<Long> trusteeIds) {
	    	// Ids are joined with commas in the set's iteration order and the trailing comma cut,
	    	// e.g. {7, 9} gives "7,9", whose names are then resolved per language.
	    	StringBuilder assigneeIdSb = new StringBuilder();
	    	for (Long trusteeId : trusteeIds) {
				assigneeIdSb.append(trusteeId).append(",");
            }
	    	String assigneeId = WfUtils.substring(assigneeIdSb.toString(), assigneeIdSb.length()-1, null);
	    	
	    	operationLog.setAssigneeId(assigneeId);
	    	operationLog.setAssignee(getMultiNameById(assigneeId));
	    }
	    
	    /**
	     * 获取多人员名称
	     * @param userIds
	     * @return
	     */
	    public static ILocaleString getMultiNameById(String userIds){
	        // Builds one comma-joined name list per language: ids "7,9" with names "A" and "B"
	        // give "A,B" in each language both users have. Users without a name and languages with
	        // an empty name are skipped, so lists can differ between languages; each id must parse
	        // as a long.
	        ILocaleString result = new LocaleString();
	        ILocaleString name = new LocaleString();
	        for (String userId : userIds.split(",")) {
	            ILocaleString userNameStr = WfUtils.findUserName(Long.valueOf(userId));
	            if (WfUtils.isEmpty(userNameStr)){
	            	continue;
	            }
	            
		    	for (String key :userNameStr.keySet()){
		    		String userName = userNameStr.get(key);
		    		if (WfUtils.isEmpty(userName)){
		    			continue;
		    		}
	
		    		String value = name.get(key);
		    	    if(WfUtils.isNotEmpty(value)){
						name.put(key, value + userName + ",");
			    	}else {
						name.put(key, userName + ",");
					}
				}
	        }
	        //去掉尾部的“,”
	        for (String key : name.keySet()){
	        	String value = name.get(key);
	        	if (value.length() >= 1 ) {
					result.put(key, WfUtils.substring(value, value.length() - 1, null));
	        	}
	    	}
	        
	        return result;
	    }

	    private static void updateYzjTaskMemberInfoVariables(TaskEntity task) {
			// Only child YunzhijiaTask tasks whose parent has a "teamMembers" variable are
			// touched.
			if (!"YunzhijiaTask".equals(task.getCategory()) || WfUtils.isEmpty(task.getParentTaskId())) {
				return;
			}
			TaskEntity parentTask = task.getParentTaskInstance();
			String teamMemberIds = (String) parentTask.getVariable("teamMembers");
			if (WfUtils.isEmpty(teamMemberIds)) {
				return;
			}
			String[] memberIds = teamMemberIds.split(",");
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			if (identityLinks == null || identityLinks.isEmpty()) {
				return;
			}
			ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();
			// For each link whose user is the i-th member and has a trust name, the i-th name in
			// the parent's teamMemberNames and teamMemberNamesFormat is rewritten with the
			// language's delegate pattern and stored back as JSON.
			for (IdentityLinkEntity identityLink : identityLinks) {
				for (int i = 0; i < memberIds.length; i++) {
					Long identityUserId = identityLink.getUserId();
					ILocaleString trustName = identityLink.getTrustName();
					ILocaleString trustNameFormat = identityLink.getTrustNameFormat();
					
					if (identityUserId != null && memberIds[i].equals(String.valueOf(identityUserId))
							&& !WfUtils.isEmpty(trustName)) {
						String memberNames = (String) parentTask.getVariable("teamMemberNames");
						ILocaleString teamMemberNames = getTeamMemberNames(parentTask, delegate, i, trustName,
								memberNames);
						if (teamMemberNames != null) {
							parentTask.setVariableLocal("teamMemberNames",
									SerializationUtils.toJsonString(teamMemberNames));
						}
						
						String memberNamesFormat = (String) parentTask.getVariable("teamMemberNamesFormat");
						ILocaleString teamMemberNamesFormat = getTeamMemberNames(parentTask, delegate, i, trustNameFormat,
								memberNamesFormat);
						if (teamMemberNamesFormat != null) {
							parentTask.setVariableLocal("teamMemberNamesFormat",
									SerializationUtils.toJsonString(teamMemberNamesFormat));
                        }
                    }
                }
            }
        }
		
		private static ILocaleString getTeamMemberNames(TaskEntity parentTask, ILocaleString delegate, int i,
				ILocaleString trustName, String memberNames) {
			// Null when the parent has no such variable. Per language, the i-th comma-separated
			// name is replaced by the delegate pattern filled with that name and the trust name;
			// languages lacking a value, a pattern or a trust name, or with fewer than i+1 names,
			// stay unchanged.
			if (WfUtils.isEmpty(memberNames)) {
                return null;
            }
			ILocaleString teamMemberNames = SerializationUtils.fromJsonString(memberNames, LocaleString.class);
			for (Map.Entry<String, String> entry : teamMemberNames.entrySet()) {
				String lang = entry.getKey();
				String value = entry.getValue();
				if (WfUtils.isEmpty(value)) {
					continue;
				}
				String[] values = value.split(",");
				if (values.length > i && !WfUtils.isEmpty(delegate.get(lang)) && !WfUtils.isEmpty(trustName.get(lang))) {
					String teamMemberName = value.replace(values[i],
							String.format(delegate.get(lang), values[i], trustName.get(lang)));
					teamMemberNames.setItem(lang, teamMemberName);
				}
			}
			return teamMemberNames;
		}
		
		private static Long getOrgUnitId(DelegateExecution execution) {
			// Uses the execution's main org when set, else the org unit of the process definition;
			// errors are logged and the last value assigned is returned, 0 when nothing was
			// assigned.
			Long orgUnitId = 0l;
			try {
				orgUnitId = ((ExecutionEntity) execution).getMainOrgId();
				if (WfUtils.isNotEmpty(orgUnitId)) {
					return orgUnitId;
				}
				Long proDefId = execution.getProcessDefinitionId();
				ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
				ProcessDefinitionEntity processDefinition = processEngineConfiguration
						.getProcessDefinitionEntityManager()
						.findById(proDefId);
				if (processDefinition != null) {
					orgUnitId = processDefinition.getOrgUnitId();
				}
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
			}

			return orgUnitId;
		}
}
