package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bec.api.IEventService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.OpenStyle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;

/**
 * 工作流服务实现类
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {
	private Log logger = LogFactory.getLog(this.getClass());
	
	private TaskService taskService;

	/**
	 * 查询当前用户待提交单据列表
	 */
	@Override
	public DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String uid, final Map<String, String> sqlFilterMap) {
		try {
			try {
				// A KDException with the "engine not configured" code turns into a null return
				// here. Any other KDException is rethrown, but the outer catch below also maps it
				// to null, so callers see null for every KDException.
				assertInServiceAndLog("getApplyTasksByStartId", start, limit, uid, sqlFilterMap);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return null;
				}
				throw e;
			}
			taskService = this.getTaskService();

			// The negated flag means the new query path runs when isNotQueryByNewSql() is false.
			// The else branch builds SQL fragments for the older task-center query.
			if(!WfConfigurationUtil.isNotQueryByNewSql()){
				// Long.parseLong throws NumberFormatException for a null or non-numeric uid. That
				// is not a KDException, so it escapes this method.
				ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(Long.valueOf(Long.parseLong(uid)), start, limit, "toApply", "").setSqlFilterMap(sqlFilterMap);
				return taskService.getProcessDataForApi(processDataEntityQueryParams);
			} else {
				List<Object> params = new ArrayList<Object>();
				String filterSql = "";
				// sqlFilterMap must be non-null on this path, because get() is called on it
				// directly.
				if(WfUtils.isNotEmpty(sqlFilterMap.get("subject"))){// 单据标题
					// The subject filter matches anywhere in the title ("%abc%"), while the
					// entityName filter below matches only as a prefix ("abc%"). Values are bound
					// as parameters, not concatenated into the SQL.
					filterSql = " and ( b.fsubject like ? ) ";
					params.add("%" + sqlFilterMap.get("subject") + "%");
				}
				if(WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))){// 流程名称
					// The entries in params must stay in the same order as the "?" markers in
					// filterSql. If subject and entityName are both given, params is ["%s%",
					// "e%"].
					filterSql += " and ( b.FENTRABILLNAME like ? ) ";
					params.add(sqlFilterMap.get("entityName")+"%");
				}

				return taskService.getApplyTasksDataForApi(start, limit, uid, filterSql, params);
			}
		} catch (KDException e) {
			return null;
		}
	}

	/**
	 * 根据单据pk列表，获取流程当前待审批人列表
	 */
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeyArr) {
		try{
			try {
				assertInServiceAndLog("getApproversMapByBusinessKeys", businessKeyArr);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyMap();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getApproversMapByBusinessKeys(businessKeyArr);
		}catch (KDException e) {
			return Collections.emptyMap();
		}
	}

	/**
	 * 根据实体信息获取业务主键
	 * @return 业务主键list
	 */
	public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams businessKeyQueryParams) {
		try{
			try {
				assertInServiceAndLog("getBusinessKeyByEntityNumberUIds", businessKeyQueryParams);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			if(WfUtils.isNullObject(businessKeyQueryParams)){
				throw new KDException(WFErrorCode.businessKeynullError(), new Object[] {ResManager.loadKDString("获取业务主键", "WorkflowServiceImpl_61", "bos-wf-engine", new Object[0])});
			}
			taskService = this.getTaskService();
			return taskService.getBusinessKeyByEntityNumberUIds(businessKeyQueryParams);
		}catch (KDException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * 返回任务数量
	 */
	public Long getTaskCountByType(String uid, String type) {
		try{
			try {
				assertInServiceAndLog("getTaskCountByType", uid, type);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return 0L;
				}
				throw e;
			}
			taskService = this.getTaskService();
			// The new count query is used only when new SQL is enabled and the type allows it.
			// "handled" and "toHandle" qualify only after their data updates are marked complete,
			// and "applyed" and "toApply" always qualify. Every other type falls through to the
			// task-center count.
			if(!WfConfigurationUtil.isNotQueryByNewSql() &&(("handled".equals(type) && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete())
				|| ("toHandle".equals(type) && WfConfigurationUtil.isUpdateTaskToParticipantComplete())
				|| "applyed".equals(type)
				|| "toApply".equals(type))){
				ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(type, Long.valueOf(Long.parseLong(uid))).setEndType("pc");
				return taskService.getProcessDataCountForApi(processDataEntityQueryParams);
			} else {
				return taskService.getTaskCenterDataCount(uid, type, null, "", Collections.emptyList());
			}
		}catch (Exception e) {
			logger.warn("getTaskCountByType出错，参数：uid=" + uid + "；type=" + type + "；详细信息：" + e.getMessage());
			return 0L;
		}
	}

	/**
	 * 待办列表滚动获取信息
	 * @param userId 用户id
	 * @param topCount 需要获取消息的数量
	 */
	public List<Map<String, Object>> getToHandleTasksMessage(Long userId , Integer topCount) {
		try{
			try {
				assertInServiceAndLog("getToHandleTasksMessage", userId, topCount);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			// A topCount below 1 throws a KDException, which the outer catch turns into an empty
			// list. A null topCount throws NullPointerException here, and that does escape.
			if(topCount.intValue() < 1) {
				throw new KDException(WFErrorCode.getToHandleTasksMessageError(), new Object[] {ResManager.loadKDString("获取数目topCount < 1", "WorkflowServiceImpl_7", "bos-wf-engine", new Object[0])});
			}
			taskService = this.getTaskService();
			return taskService.getToHandleTasksMessage(userId, topCount);
		}catch (KDException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * 获取打印需要的评论信息
	 * @param businessKey 业务主键
	 * @return 打印需要的评论数据
	 */
	public List<Map<String, String>> getCommentForPrint(String businessKey){
		try{
			try {
				assertInServiceAndLog("getCommentForPrint", businessKey);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getCommentForPrint(businessKey);
		}catch (KDException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * 获取审批记录元数据
	 * @return 审批记录元数据
	 */
	public Map<String, String> getApprovalRecordMeta(){
		// A fresh map is built on each call. The keys are fixed field names and the values are
		// localized labels.
		Map<String, String> approvalRecordMeta = new HashMap<String, String>();
		approvalRecordMeta.put("assignee", ResManager.loadKDString("\u5ba1\u6279\u4eba", "WorkflowServiceImpl_8", "bos-wf-engine", new Object[0]));
		approvalRecordMeta.put("activityName", ResManager.loadKDString("\u8282\u70b9\u540d\u79f0", "WorkflowServiceImpl_9", "bos-wf-engine", new Object[0]));
		approvalRecordMeta.put("resultName", ResManager.loadKDString("\u5ba1\u6279\u7ed3\u679c", "WorkflowServiceImpl_10", "bos-wf-engine", new Object[0]));
		approvalRecordMeta.put("message", ResManager.loadKDString("\u5ba1\u6279\u610f\u89c1", "WorkflowServiceImpl_11", "bos-wf-engine", new Object[0]));
		approvalRecordMeta.put("time", ResManager.loadKDString("\u5ba1\u6279\u65f6\u95f4", "WorkflowServiceImpl_12", "bos-wf-engine", new Object[0]));
		approvalRecordMeta.put("throughRule", ResManager.loadKDString("\u5ba1\u6279\u901a\u8fc7\u89c4\u5219", "WorkflowServiceImpl_13", "bos-wf-engine", new Object[0]));
		approvalRecordMeta.put("auditPropName", ResManager.loadKDString("\u4efb\u52a1\u5c5e\u6027", "WorkflowServiceImpl_40", "bos-wf-engine", new Object[0]));
		approvalRecordMeta.put("userNameFormatter", ResManager.loadKDString("\u53c2\u4e0e\u4eba\u663e\u793a\u4fe1\u606f",  "WorkflowServiceImpl_52", "bos-wf-engine", new Object[0]));
		approvalRecordMeta.put("signature", ResManager.loadKDString("\u5ba1\u6279\u4eba\u7b7e\u540d",  "WorkflowServiceImpl_66", "bos-wf-engine", new Object[0]));
		return approvalRecordMeta;
	}

	/**
	 * 获取所有节点打印需要的元数据信息
	 * @param entityNumber 单据类型
	 * @return 打印需要的元数据
	 */
	public Collection<Map<String, Object>> getPrintMetaEntityNumber(String entityNumber){
		try{
			try {
				assertInServiceAndLog("getPrintMetaEntityNumber", entityNumber);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			Collection<Map<String, String>> bizIdentifyKey = taskService.getBizIdentifyKeyByEntityNumber(entityNumber);
			// Every entry shares the same meta map instance, so changing one entry's printMeta
			// changes all of them.
			List<Map<String, Object>> printMeta = new ArrayList<>(10);
			Map<String, String> meta = this.getApprovalRecordMeta();
			for(Map<String, String> bizKey : bizIdentifyKey){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("bizIdentifyKey", bizKey.get("bizIdentifyKey"));
				map.put("activityName", bizKey.get("activityName"));
				map.put("printMeta", meta);
				printMeta.add(map);
			}
			return printMeta;
		}catch (KDException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * 根据流程节点模板关键字 获取该节点打印评论内容
	 * @param businessKey 业务主键
	 * @return 打印评论内容
	 */
	public Collection<Map<String, String>> getCommentForPrintByType(String businessKey,String bizIdentifyKeys){
		// The map passed here is new and empty, so no extra print parameters reach the task
		// service.
		return this.getPrintCommentWithParam(businessKey,bizIdentifyKeys,new HashMap<>());
	}

	/**
	 * 根据关键字+流程节点模板关键字 获取打印内容
	 * @param businessKey 业务主键
	 * @param bizIdentifyKeys 流程节点模板关键字
	 * @param printParam 打印需要的参数
	 * @return 需要打印的数据
	 */
	public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String bizIdentifyKeys, Map<String, Object> printParam) {
		try{
			try {
				assertInServiceAndLog("getBizIdentifyKeyByEntityNumber", businessKey,bizIdentifyKeys,printParam);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getPrintCommentWithParam(businessKey, bizIdentifyKeys,printParam);
		}catch (KDException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * 根据流程定义key和版本启动流程实例
	 */
	@Override
	public void startProcessInstanceByKeyAndVersion(final String busId, final String processKey, final String version, Map<String, Object> variables) {
		// Unlike the query methods, this one does not catch the "not configured" exception, so the
		// caller receives it.
		logger.debug(String.format("businessObject[%s] is preparing to start process[%s],version is [%s]", busId, processKey, version));
		this.assertInServiceAndLog("startProcessInstanceByKeyAndVersion", busId, processKey, version, variables);
		// A null variables map is replaced. Otherwise the caller's map is modified in place.
		if (variables == null) {
			variables = new HashMap<String, Object>();
		}
		// _businessKey_ is always overwritten with busId. _initiator_ is filled from the current
		// user only when the caller left it unset.
		variables.put("_businessKey_", busId);
		if (variables.get("_initiator_") == null) {
			variables.put("_initiator_", RequestContext.get().getUserId());
		}
		
		RuntimeService runtimeService = this.getRuntimeService();
		// When no runtime service is available, the start is skipped without an error.
		if (runtimeService != null){
			// The start is asynchronous, so the process instance may not exist yet when this
			// method returns.
			runtimeService.signalEventReceivedAsync(processKey, version, variables);
		}
	}

	/**
	 * 检测工作流是否启用
	 */
	private void assertInServiceAndLog(Object... args) {
		// The workflow switch is read before the invocation details are handled, and the exception
		// is thrown only afterwards.
		boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
		dispatchBizInvokeLog(args);
		if (!canRunWf) {
			throw new KDException(WFErrorCode.workflowEngineNotConfiguration(), new Object[0]);
		}
	}

	private void dispatchBizInvokeLog(Object... args) {
		if (args != null) {
			final List<Object> params = Arrays.asList(args);
			if (params != null && params.size() > 0) {
				StringBuilder sb = new StringBuilder();
				final String s1 = String.format("OuterInvoke-Method:[%s]", params.get(0));
				sb.append(s1).append("Params:[");
				for (int i = 1; i < params.size(); i++) {
					sb.append(params.get(i)).append(",");
				}
				sb.append("]");
			}
		}
	}
	
	/**
	 * 查看流程图
	 */
	public void viewFlowchart(String pageId, Object billId){
		this.viewFlowchart(pageId, billId, null);
	}
	
	/**
	 * 查看流程图
	 */
	public void viewFlowchart(String pageId, Object billId, OpenStyle openStyle){
		// Overloads without an entity identifier pass null for it. The entityNumber variants below
		// pass entityNumber in that position.
		this.viewFlowchart(pageId, openStyle, billId, null);
	}
	
	/**
	 * 查看流程图
	 */
	public void viewFlowchart(String pageId, OpenStyle openStyle, Object billId, Long procDefId) {
		this.viewFlowchart(pageId, openStyle, null, billId, procDefId);
	}
	
	/**
	 * 查看流程图
	 */
	private void viewFlowchart(String pageId, OpenStyle openStyle, String entityId, Object billId, Long procDefId){
		WorkflowFormService.create().viewFlowchart(billId, entityId, pageId, openStyle, procDefId);
	}
	
	/**
	 * 查看流程图
	 */
	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId){
		this.viewFlowchart(pageId, null, entityNumber, billId, null);
	}
	
	/**
	 * 查看流程图
	 */
	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle openStyle){
		this.viewFlowchart(pageId, openStyle, entityNumber, billId, null);
	}
	
	/**
	 * 查看流程图
	 */
	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle openStyle, Long procDefId) {
		this.viewFlowchart(pageId, openStyle, entityNumber, billId, procDefId);
	}
	
	/**
	 * 展现单据流程
	 */
	public void showBillRelationGraph(String hostId, List<BillCard> bills, String selectFormId, String selectBillId){
		WorkflowFormService.create().showBillRelationGraph(hostId, bills, selectFormId, selectBillId);
	}

	/**
	 * 判断用户是否属于角色
	 */
	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		return this.getManagementService().isUserBelongToRole(userId, roleNumber);
	}
	
	/**
	 * 获取某个应用下的模型（工作流设计器创建的原始模型）
	 */
	public DynamicObject[] getModelByAppId(String appId){
		return this.getRepositoryService().getModelByAppId(appId);
	}

	/**
	 *
	 * 获取部署模型内容
	 */
	public String getDeployModel(long modelId){
		DeployFile deployFile = this.getRepositoryService().getDeployModel(modelId);
		String name = deployFile.getFileName();
		String content = deployFile.getFileContent();
		HashMap<String, String> map = new HashMap<>();
		map.put("name", name);
		map.put("content", content);
		return SerializationUtils.toJsonString(map);
	}

	/**
	 * 部署模型
	 */
	public void deployModel(String content){
		// Deserializes the exported DeployModel text produced by getDeployModel-style content.
		DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);
		DeployModel deployModel = (DeployModel)serializer.deserializeFromString(content, null);
		// Only the first model is used to decide whether to overwrite. An empty model list throws
		// IndexOutOfBoundsException here.
		DynamicObject model = (DynamicObject)deployModel.getModels().get(0);
		QFilter filter = new QFilter("key", "=", model.getString("key"));
		// isCover is true when a wf_model row with the same key already exists, so the deployment
		// replaces it instead of creating a new one.
		boolean isCover = QueryServiceHelper.exists("wf_model", new QFilter[] { filter });
		this.getRepositoryService().deployModel(deployModel, isCover);
	}
	
	/**
	 * 获取所有流程分类
	 */
	public DynamicObject[] getAllProcessCategory(){
		return this.getRepositoryService().getAllProcessCategory();
	}
	
	/**
	 * 根据流程分类ID获取模型
	 */
	public DynamicObject[] getModelByProcessCategoryId(Long processCategoryId){
		return this.getRepositoryService().getModelByProcessCategoryId(processCategoryId);
	}
	/**
	 * 根据单据编号，查出当前单据对应的所有审批记录
	 */
	public List<IApprovalRecordGroup> getAllApprovalRecord(final String businessKey){
		try {
			this.assertInServiceAndLog("getAllApprovalRecord", businessKey);
		} catch (KDException e) {
			// "Not configured" yields an empty list. There is no outer catch, so other
			// KDExceptions propagate to the caller.
			if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyList();
			}
			throw e;
		}
		// An empty business key is rejected after the configuration check, so an unconfigured
		// engine still returns an empty list for an empty key.
		if (WfUtils.isEmpty(businessKey)){
			throw new KDException(WFErrorCode.businessKeynullError(),
					new Object[]{ResManager.loadKDString("获取单据审批记录异常。", "WorkflowServiceImpl_14", "bos-wf-engine", new Object[0])});
		}
		taskService = this.getTaskService();
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		// Archive routing for wf_hiprocinst is set up before the query so that the query can apply
		// it to this business key.
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);
		List<IApprovalRecordGroup> approvalRecordGroups = taskService.queryApprovalRecordForApi(null, businessKey);
		// Signature data in the groups is handled in place before they are returned.
		SignatureUtils.handleApprovalRecordGrpApiSignature(approvalRecordGroups);
		return approvalRecordGroups;
	}

	/**
	 * 根据单据编号，查出当前单据对应的所有审批记录
	 * @param businessKey 单据编号
	 * @param processInstanceId 流程实例ID
	 * @param auditParams 请求参数
	 * @return  所有审批记录
	 */
	public List<IApprovalRecordGroup> getAllOriginalApprovalRecord(final String businessKey, Long processInstanceId, Map<String, Object> auditParams){
		try {
			this.assertInServiceAndLog("getAllApprovalRecord", businessKey);
		} catch (KDException e) {
			if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyList();
			}
			throw e;
		}
		if (WfUtils.isEmpty(businessKey)){
			throw new KDException(WFErrorCode.businessKeynullError(),
					new Object[]{ResManager.loadKDString("获取单据审批记录异常。", "WorkflowServiceImpl_14", "bos-wf-engine", new Object[0])});
		}
		taskService = this.getTaskService();
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);
		// auditParams must be non-null and mutable. The caller's map keeps the "isNotUsePlugin"
		// entry after the call.
		auditParams.put("isNotUsePlugin","true");
		List<IApprovalRecordGroup> approvalRecordGroups = taskService.queryApprovalRecord(businessKey,processInstanceId, auditParams);
		return approvalRecordGroups;
	}

	/**
	 * 查询审批记录
	 * @param entityNumber 实体标识
	 */
	@Override
	public List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean legacyReturn){
		// No catch here, so an unconfigured engine raises the KDException to the caller.
		assertInServiceAndLog("getApprovalRecords", entityNumber, businessKey, legacyReturn);
		Map<String, Object> checkParams = new HashMap<>();
		checkParams.put("entityNumber", entityNumber);
		checkParams.put("businessKey", businessKey);
		// Both entityNumber and businessKey are checked, and every empty one is reported in a
		// single exception.
		checkParamsEmpty(checkParams);
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);
		taskService = getTaskService();
		List<IApprovalRecordGroup> approvalRecordGroups = taskService.queryApprovalRecord(businessKey, entityNumber, legacyReturn);
		SignatureUtils.handleApprovalRecordGrpApiSignature(approvalRecordGroups);
		return approvalRecordGroups;
	}
	/**
	 * 检查参数是否为空
	 **/
	private void checkParamsEmpty(Map<String, Object> checkParams) {
		// A null or empty map means there is nothing to check, and no exception is thrown.
		if (null == checkParams || checkParams.isEmpty()) {
			return;
		}
		StringBuilder exceptionMsg = new StringBuilder();
		Set<Map.Entry<String, Object>> entrySet = checkParams.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			if (WfUtils.isEmptyString(entry.getValue())) {
				exceptionMsg.append(entry.getKey()).append(",");
			}
		}
		if (0 == exceptionMsg.length()) {
			return;
		}
		// The trailing comma is dropped. If both values are empty this yields
		// "entityNumber,businessKey", or the reverse, since HashMap order is not fixed.
		String checkMsgStr = exceptionMsg.substring(0, exceptionMsg.length() - 1);
		throw new KDBizException(
				String.format(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getDesc(), checkMsgStr));
	}
}
