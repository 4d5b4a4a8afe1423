package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.startup.AssignPersonUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BillSummaryRebuildUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.runtime.GetNextUseableUserTaskNodeUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl implements WorkflowService, IEventService {

    private Log logger = LogFactory.getLog(getClass());

    private RuntimeService runtimeService;
    private TaskService taskService;
    private RepositoryService repositoryService;

    // 表单单据汇总处理用

    private static final ThreadLocal<String> threadLocalForWfs;

    /**
     * 根据业务主键和用户标识获取待办任务标识
     * 
     * @param businessKey 业务主键
     * @param userId 用户标识
     *
     */
    public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        try {
            assertInServiceAndLog("getTaskIdByBusinessKeyAndUserId", businessKey, userId);
        } catch (KDException e) {
            // When the workflow engine is not configured, 0 is returned instead of an error, so
            // callers can use this without checking configuration. Any other KDException
            // propagates.
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return 0L;
            } else {
				throw e;
			}
        }

        taskService = getTaskService();
        return taskService.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
    }

    /**
     * 任务转审
     * 
     * @param taskId 任务实体标识
     * @param transfererId 转审人标识
     * @param transferOpinion 转审意见
     * @param transferSubscribe 是否订阅转审
     *
     */
    public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
        taskService = getTaskService();
        // The current request user becomes the owner. A user id that is not numeric makes
        // Long.parseLong throw.
        taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
                Long.parseLong(RequestContext.get().getUserId()), true);
    }

    /**
     * 任务转审
     * 
     * @param taskId 任务实体标识
     * @param transfererId 转审人标识
     * @param transferOpinion 转审意见
     * @param transferSubscribe 是否订阅转审
     * @param ownerId 待办任务所属人标识
     *
     */
    public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe,
        Long ownerId) {
        taskService = getTaskService();
        taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe, ownerId,
                Boolean.TRUE);
    }

    /**
     * 任务转审
     * @param taskId            任务Id
     * @param transfererId      转审人ID
     * @param transferOpinion   转审意见
     * @param transferSubscribe 原所有者是否关注转审结果
     */
    public void taskTransfer(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
        taskService = getTaskService();
        taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
                Long.parseLong(RequestContext.get().getUserId()), true);
    }

    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe) {
        taskService = getTaskService();
        taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe,
                Long.parseLong(RequestContext.get().getUserId()), true);
    }

    /**
     * 任务传阅, 传阅进行中的任务
     * @param taskId           任务Id
     * @param userIds          传阅给的人员的ID
     * @param circulationMsg   附加信息
     * @return
     */
    public Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg) {
        taskService = getTaskService();
        return taskService.taskCirculation(taskId, userIds, circulationMsg,
                Long.valueOf(RequestContext.get().getUserId()));
    }

    @Override
    public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
            Long senderUserId, ILocaleString circulationMsg) {
        taskService = getTaskService();
        return taskService.taskCirculateForBatch(taskIds, circulationUserIds, senderUserId, circulationMsg);
    }

    /**
     * 任务协办
     *
     * @param taskId           任务Id
     * @param userIds          协办给的人员的ID
     * @param coordinateMsg    协办附言
     * @param isPublic         是否公开
     * @return                 协办请求ID
     */
    public String taskCoordinate(Long taskId,
                                 List<Long> userIds,
                                 ILocaleString coordinateMsg,
                                 Boolean isPublic) {
        taskService = getTaskService();
        return taskService.taskCoordinateRequest(taskId,
                false,
                userIds,
                coordinateMsg,
                Long.parseLong(RequestContext.get().getUserId()),
                isPublic);
    }

    public String taskCoordinate(Long taskId,
                                 List<Long> userIds,
                                 ILocaleString coordinateMsg,
                                 Boolean isPublic,
                                 Long ownerId) {

        taskService = getTaskService();
        return taskService.taskCoordinateRequest(taskId,
                false,
                userIds,
                coordinateMsg,
                ownerId,
                isPublic);
    }

    public String taskCoordinateNew(Long taskId,
                                    List<Long> userIds,
                                    ILocaleString coordinateMsg,
                                    Boolean isPublic,
                                    Long ownerId) {

        taskService = getTaskService();
        return taskService.taskCoordinateRequest(taskId, Boolean.FALSE, userIds, coordinateMsg, ownerId, isPublic);
    }

    /**
     * 撤原协办请求
     * @param taskId               任务Id
     * @param coordinaterIds       协办人员ID
     * @return
     */
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
        taskService = getTaskService();
        return taskService.taskCoordinateRequestWithdraw(taskId, coordinaterIds);
    }

    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId) {
        taskService = getTaskService();
        return taskService.taskCoordinateRequestWithdraw(taskId, coordinaterIds, userId);
    }

    public Object getNodeProp(Long processInstanceId, String nodeId, String propName) {

        repositoryService = getRepositoryService();
        // The model is resolved from the process instance. Compare getFirstUserTask, which
        // resolves it from the definition.
        BpmnModel model = repositoryService.getBpmnModel(
        null, processInstanceId);

        if (model != null) {

            // Only the main process is searched for the node.
            FlowElement elem = model.getMainProcess().getFlowElement(nodeId);

            if (elem != null) {

                try {
                    // Any failure reading the property is logged and ends as null. Null therefore
                    // also means no model or no such node.
                    return GraphCodecUtils.safeGetPropertyValue(elem, propName);

                } catch (Exception e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                }
            }
        }

        return null;
    }

    /**
     * <p>
     * 获取应用下工作流多语言资源id列表
     * @param applicationId
     * @return
     */
    public List<Long> getWorkflowMultiLanguageIdsByAppId(String applicationId) {

        return ExtractMultiLanguageWordsUtil.getWorkflowMultiLanguageIds(applicationId);
    }

    @Override
    public List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId) {

        return ExtractMultiLanguageWordsUtil.getWorkflowResourceIdsByCategoryId(categoryId);
    }

    @Override
    public Object getProcessCategoryData() {
        return ExtractMultiLanguageWordsUtil.getProcessCategoryData();
    }

    /**
     * <p>
     * 获取工作流多语言资源数据
     * @param resourceId
     * @return
     */
    public Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId) {

        return ExtractMultiLanguageWordsUtil.getMultiLanguageWords(resourceId);
    }

    /**
     * <p>
     * 应用工作流多语言
     * @param mutiLangDatas
     */
    public void applyWorkflowMultiLanguageWords(Map<String, Object> mutiLangDatas) {

        ExtractMultiLanguageWordsUtil.applyMultiLanguageWords(mutiLangDatas);
    }

    /**
     * <p>
     * 制作多语言资源包并返回
     * @param mutiLangDatas
     * @return
     */
    public Map<String, Object> makeWorkflowMultiLanguagePackage(Map<String, Object> mutiLangDatas) {

        return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage(mutiLangDatas);
    }

    /**
     *根据业务主键获取流程实例ID
     * @param businessKey 业务主键
     *
     */
    public Long getProcessInstanceIdByBusinessKey(String businessKey) {

        return getRuntimeService().getProcInstIdByBusKey(businessKey);
    }

    /**
     * 业务主键获取流程实例提供属性
     * @param businessKey 业务主键
     *
     */
    public Map<String, Object> getProcessInstancePropertiesByBusinesskey(String businessKey) {

        return getRuntimeService().getProcInstPropertiesByBusKey(businessKey);
    }

    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {

        try {
            assertInServiceAndLog("getBizProcessStatus", businessKeys);
        } catch (KDException e) {
            // Same rule as the task lookup: with no workflow configuration the result is an empty,
            // immutable map. Other KDExceptions propagate.
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return Collections.emptyMap();
            } else {
				throw e;
			}
        }

        runtimeService = getRuntimeService();
        return runtimeService.getBizProcessStatus(businessKeys);
    }

    /**
     * 检测汇总配置的目标单据标识的唯一性；
     */
    public Map<String, Object> checkMetadataNumberUniqueness(String entityKey) {

        Map<String, Object> map = new HashMap<>();
        // The result sits under the key "numberHasExit".
        map.put("numberHasExit", BillSummaryRebuildUtil.checkBillSummaryCfgNumber(entityKey));

        return map;
    }

    /**
     * 重建汇总配置的全部元数据；
     *
     * @param summaryTplId 汇总方式标识
     * @param billSummaryCfgNumber 目标单据汇总标识
     */
    public void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, String billSummaryCfgNumber) {

        // 同一线程内已在重建时直接返回，避免重复调用；
        final String threadLocalForWfsValue = threadLocalForWfs.get();
        // A non-empty marker means a rebuild is already running on this thread, so a nested call
        // made during the rebuild returns at once instead of starting a second one.
        if (WfUtils.isNotEmpty(threadLocalForWfsValue)) {
            return;
        }

        try {

            // The marker is set before the rebuild starts, so any re-entry triggered by the
            // rebuild itself sees it.
            threadLocalForWfs.set("rebuildAllMetadataOfBillSummaryCfg");
            BillSummaryRebuildUtil.rebuildAllMetadataOfBillSummaryCfg(summaryTplId, billSummaryCfgNumber);

        } catch (Exception e) {
            // A rebuild failure is logged as a warning with its message only and is not rethrown,
            // so callers never see it.
            logger.warn(e.getMessage());
        } finally {
            // The marker is cleared in finally so that a thread reused from a pool does not keep
            // it and silently skip later rebuilds. An inner call that returned early never gets
            // here, so the outer call's marker survives until the outer call ends.
            threadLocalForWfs.remove();
        }
    }

    @Override
    public void rebuildBillSummaryConfigRuntimeMeta(final DynamicObject billSummmaryConfigObject) {

        BillSummaryRebuildUtil.rebuildBillSummaryConfigRuntimeMeta(billSummmaryConfigObject);
    }

    /**
     * 重新跑一下侦听规则
     * @param userId
     * @param ruleId
     * @param sence
     */
    @Override
    public void applyRuleToExistTask(Long userId, Long ruleId, String sence) {
        getTaskService().executeTaskRule(userId, ruleId, false);
    }

    /**
     * 根据表单,操作, 单据数据获得 下一个任务节点及其处理人
     * @param formId
     * @param opKey
     * @param dataEntity
     * @return
     */
    public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity) {

        // Collections.emptyMap() is immutable, so the delegate must not write into param.
        return getWfAssignPersons(formId, opKey, dataEntity, Collections.emptyMap());
    }

    /**
     * 根据表单,操作, 单据数据获得 下一个任务节点及其处理人
     * @param formId
     * @param opKey
     * @param dataEntity
     * @param param 入参
     * @return
     */
    public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity,
            Map<String, Object> param) {

        // Any failure to obtain the task service is treated as "workflow not configured" and gives
        // null.
        try {
            taskService = getTaskService();
        } catch (Exception e1) {
            // 未初始化工作流配置返回null
            return null;
        }
        try {
            boolean isThroughBasicCheck = AssignPersonUtil.basicCheck(formId, opKey);
            if (!isThroughBasicCheck) {
                return null;
            }
            return taskService.getWfAssignPersons(formId, opKey, dataEntity, param);
        } catch (Exception e) {
            // Only five error codes are rethrown, and each of them has to stop the bill operation.
            // Every other exception, including other KDBizExceptions, is logged and ends as a null
            // return. Callers cannot tell that case apart from "no assignment". Codes are compared
            // through getCode(), not as error-code objects.
            if (e instanceof KDBizException) {
                KDBizException exception = (KDBizException) e;
                //任务提交时：下一个处理人为空，要在终止单据操作
                if (WFErrorCode.stopProcessWhenNextPersonEmptyError().getCode()
                        .equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
                //后续处理人策略要求处理人唯一但不唯一，终止单据操作
                if (WFErrorCode.stopProcessWhenAfterPersonStrategyNotSingle().getCode()
                        .equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
                //任务提交时：下一个处理人为空，要在终止单据操作
                if (WFErrorCode.stopProcessWhenAfterPersonStrategyIsEmpty().getCode()
                        .equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
                //任务提交时：下一个处理人为空，要在终止单据操作 | 任务提交时：未配置下一个处理人为空的处理规则（未配置流程终止），单据操作阻塞结束并提示
                if (WFErrorCode.stopProcessWhenNextPersonEmptyConfigError().getCode()
                        .equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
                //无后续节点，不允许操作
                if (WFErrorCode.stopProcessWhenAfterPersonStrategyNotNodes().getCode()
                        .equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
            }

            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return null;
    }

    /**
     * 业务类附加功能支持，获取敏感字段权限信息
     * @param entityId 标识
     * @param dataEntities 单据数据包
     * @param operationKey 操作
     * @param wfVar 工作流变量
     * @param category 类别；用以区分来自于工作流单据处理中系统请求的自动敏感字段, 和用户手动触发的敏感字段
     */
    public Map<String, Object> getSensitiveFieldInfo(String entityId, DynamicObject[] dataEntities, String operationKey,
            Map<String, Object> wfVar, String category, boolean fromApi) {

        Map<String, Object> map = new HashMap<>();
        // This reads the taskService field as another method on this instance last assigned it. It
        // never fetches the service itself, so before any such call the result is an empty,
        // mutable map.
        if (null != taskService) {
            map = taskService.enterSensitiveFieldCmd(entityId, dataEntities, operationKey, wfVar, category, fromApi);
        }
        return map;
    }

    private DynamicObject getFullDataEntity(String entityId, DynamicObject dataEntity, Map<String, Object> wfVar) {
        // The entity is reloaded by primary key only when wfVar has "byIds" whose text parses to
        // true (case-insensitive "true") and the entity has a key. Otherwise, or if loading fails,
        // the given entity is returned unchanged.
        if (wfVar != null && wfVar.get("byIds") != null && Boolean.valueOf(wfVar.get("byIds").toString())
                && dataEntity != null && dataEntity.getPkValue() != null) {
            try {
                return WfUtils.findBusinessObject(dataEntity.getPkValue().toString(), entityId);
            } catch (Exception ex) {
                logger.warn("get wfmsg:" + WfUtils.getExceptionStacktrace(ex));
            }
        }
        return dataEntity;
    }

    /**
     * 下一节点处理人显示控制
     * @param processDefinitionId 流程定义标识
     * @param processInstId 流程实例标识
     * @param dataEntity 单据DynamicObject
     * @param closeCallBack 关闭页面的回调对象
     */
    public ListShowParameter getAllowPersonListShowParameter(Long processDefinitionId, Long processInstId,
            DynamicObject dataEntity, CloseCallBack closeCallBack) {
        UserTask userTask = getFirstUserTask(processDefinitionId);
        Map<String, String> variables = new HashMap<>();
        // Only values that are present are put, so the list parameter can get a partial set of
        // variables.
        if (WfUtils.isNotEmpty(processDefinitionId)) {
            variables.put("procdefid", processDefinitionId.toString());
        }
        if (WfUtils.isNotEmpty(processInstId)) {
            variables.put("procinstid", processInstId.toString());
        }
        if (userTask != null) {
            // nodeId is the first user task of the definition, not the current node of the
            // instance.
            variables.put("nodeId", userTask.getId());
        }
        return getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
    }

    /**
     * 根据流程定义标识获取流程定义版本第一个用户任务节点
     * @param processDefinitionId
     * @return
     */
    private UserTask getFirstUserTask(Long processDefinitionId) {
        // The model is resolved from the definition id, with no instance.
        BpmnModel bpmnModel = getRepositoryService().getBpmnModel(processDefinitionId, null);
        return BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
    }

    /**
     * 根据单据数据获取下一节点的人员
     * @param dataEntity 单据DynamicObject
     * @param operation 操作标识
     * @param entityNumber 实体标识
     * @return 下一个用户节点及处理人信息
     */
    public List<Map<String, Object>> getNextUserTaskNodeByModel(DynamicObject dataEntity, String operation,
            String entityNumber) {
        // With a business key that already has tasks, the next node is computed from the running
        // instance. Otherwise the first-start path below is used.
        String businessKey = GetNextUseableUserTaskNodeUtil.getBusinessKeyFromBillModel(dataEntity);
        if (WfUtils.isNotEmpty(businessKey)) {
            QFilter[] filters = new QFilter[] {new QFilter("businessKey", "=", businessKey)};
            List<TaskEntity> taskEntities = getTaskService().findTasksByFilter(filters);
            if (WfUtils.isNotEmptyForCollection(taskEntities)) {
                // Only the first task the filter returns is used when several match.
                TaskEntity taskEntity = taskEntities.get(0);
                Map<String, Object> variables = new HashMap<>();
                // Conditions are evaluated against the bill data passed in.
                VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
                UserTask userTask = ParticipantRangeUtil.getFlowElement(taskEntity.getProcessDefinitionId(),
                        taskEntity.getProcessInstanceId(), taskEntity.getTaskDefinitionKey(), variableScope);

                return getTaskService().getNextUserTaskNode(userTask, taskEntity, variables);
            }
        }

        // With no business key, or no task for it, the bill is treated as starting a new process.
        return getNextUseableNodeInfoForFirstStart(dataEntity, operation, entityNumber, businessKey);
    }

    private List<Map<String, Object>> getNextUseableNodeInfoForFirstStart(DynamicObject dataEntity, String operation,
            String entityNumber, String businessKey) {
        List<Map<String, Object>> list = new ArrayList<>();

        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
        // 获取单据对应的最新流程定义
        Map<String, Object> processDefMap = getRuntimeService().findFinalLatestProcessDefinitionByEntityType(dataEntity,
                businessKey, operation, entityNumber);
        if (WfUtils.isNotEmptyForMap(processDefMap)) {
            Object processDefIdObj = processDefMap.get("id");
            if (WfUtils.isNotEmptyString(processDefIdObj)) {
                // The definition id is parsed from its text form, so a non-numeric value throws
                // NumberFormatException.
                Long processDefinitionId = Long.parseLong(processDefIdObj.toString());
                UserTask userTask = getFirstUserTask(processDefinitionId);
                // Next nodes are searched from the first user task of that definition.
                List<Map<String, Object>> nextNodes = GetNextUseableUserTaskNodeUtil.getNextUseableUserTaskNode(
                        processDefinitionId, userTask.getId(), dataEntity);
                if (WfUtils.isNotEmptyForCollection(nextNodes)) {
                    // Only the first candidate next node is reported, so the list holds at most
                    // one entry.
                    Map<String, Object> node = nextNodes.get(0);
                    FlowNode flowNode = (FlowNode) node.get("nextNode");
                    UserTask nextNodeTask = ParticipantRangeUtil.getFlowElement(processDefinitionId, null,
                            flowNode.getId(), variableScope);
                    List<Object> userIds = ParticipantRangeUtil.getTaskDefinitionKeyPersons(nextNodeTask, businessKey,
                            variableScope);
                    ORM orm = ORM.create();
                    QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", userIds)};
                    // Only id and name of the resolved users are loaded.
                    DynamicObjectCollection users = orm.query("bos_user", "id,name", qFilters);
                    Map<String, Object> map = new HashMap<>();
                    map.put("nextNode", nextNodeTask);
                    // For an SSCApprove node the map carries only "nextNode" and has no "users"
                    // entry.
                    if (!"SSCApprove".equals(nextNodeTask.getType())) {
                        map.put("users", users);
                    }
                    list.add(map);
                }
            }
        }

        // The list is empty when no definition is found or no next node exists.
        return list;
    }

    /**
     * 设置流程实例参数
     * @param procInstId 流程实例Id
     * @param variableName 参数名
     * @param value 参数值
     */
    public void setProcessInstanceVariable(Long procInstId, String variableName, Object value) {
        // Only the ids are logged, never the value itself.
        logger.debug(String.format("setProcessInstanceVariable: procInstId: %s, variableName: %s", procInstId,
                variableName));
        getRuntimeService().setProcessInstanceVariable(procInstId, variableName, value);
    }

    /**
     * 根据任务标识和处理人列表设置动态参与人
     * @param taskId 任务标识
     * @param list 处理人集合
     */
    public void setDynPanticipant(Long taskId, List<Map<String, String>> list) {
        // Unlike the lookups above, the not-configured error is not caught here, so it reaches the
        // caller.
        assertInServiceAndLog("getExecutionByTaskId", taskId, list);
        getTaskService().setDynParticipantVari(taskId, list);
    }

    /**
     * 获取流程助手条数
     */
    public Map<String, Integer> getTaskCounts(String userId) {
        return (getTaskService()).getTaskCountForProcessAssistant(userId);
    }

    /**
     * 获取流程助手已申请数据，带有查询条件
     *
     * @param start  起始
     * @param top    条数
     * @param starterOrSubjectFilter 提交人与标题过滤
     * @param timeFilter  区间过滤
     *
     * @return 已申请任务列表
     */
    public List<Map<String, Object>> getApplyedProcessAssistant(Long userId, Integer start, Integer top,
            String starterOrSubjectFilter, String timeFilter) {
        // The four trailing arguments are passed as null, so only the user, paging,
        // starter/subject and time filters apply.
        return getTaskService().getApplyedTaskForProcessAssistant(userId, start, top, starterOrSubjectFilter,
                timeFilter, null, null, null, null);
    }

    /**
     * 获取流程助手已申请数据，带有查询条件
     *
     * @param userId                 用户Id
     * @param start                  起始
     * @param limit                  条数
     * @param starterOrSubjectFilter 提交人或标题过滤
     * @param timeFilter             时间区间过滤
     * @param paramFilter            参数过滤
     *
     *                               <br>
     *                               <br>
     *                               &nbsp;&nbsp;&nbsp;&nbsp;entityName 单据名称<br>
     *                               &nbsp;&nbsp;&nbsp;&nbsp;archiveRouteKey 档案化参数<br>
     *                               &nbsp;&nbsp;&nbsp;&nbsp;beginDate 开始时间（ timeFilter=timecustom
     *                               时生效） <br>
     *                               &nbsp;&nbsp;&nbsp;&nbsp;endDate 结束时间（ timeFilter=timecustom
     *                               时生效） <br>
     *
     * @return 已申请任务列表
     */
    public List<Map<String, Object>> getApplyedProcessAssistantDatas(Long userId, Integer start, Integer limit,
        String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter) {

        String entityName = "";
        // paramFilter must not be null. entityName stays "" rather than null when it is absent or
        // empty.
        if (WfUtils.isNotEmptyString(paramFilter.get("entityName"))) {
            entityName = (String) paramFilter.get("entityName");
        }

        String beginDate = null;
        String endDate = null;
        // Begin and end dates are read only for the "timecustom" filter. For any other filter they
        // are passed as null.
        if ("timecustom".equals(timeFilter)) {
            beginDate = (String) paramFilter.get("beginDate");
            endDate = (String) paramFilter.get("endDate");
        }
        // The archive route is injected before either query branch runs, so the choice of branch
        // does not affect it.
        if (paramFilter.containsKey("archiveRouteKey")) {
            ArchiveService.create().injectArchiveRouteInfo((String) paramFilter.get("archiveRouteKey"));
        }

        // Double negative: the new SQL query path runs when isNotQueryByNewSql() is false. The
        // legacy call gets the same filters as positional arguments.
        if (!WfConfigurationUtil.isNotQueryByNewSql()) {
            Map<String, String> sqlFilterMap = new HashMap<String, String>();
            sqlFilterMap.put("starterOrSubjectFilter", starterOrSubjectFilter);
            sqlFilterMap.put("timeFilter", timeFilter);
            sqlFilterMap.put("beginDate", beginDate);
            sqlFilterMap.put("endDate", endDate);
            sqlFilterMap.put("entityName", entityName);
            ProcessDataEntityQueryParams processDataEntityQueryParams =
                new ProcessDataEntityQueryParams(userId, start, limit, "applyed", "").setSqlFilterMap(sqlFilterMap);
            return getTaskService().getProcessAssistantData(processDataEntityQueryParams);
        } else {
            return getTaskService().getApplyedTaskForProcessAssistant(userId, start, limit, starterOrSubjectFilter,
                timeFilter, null, beginDate, endDate, entityName);
        }
    }

}
