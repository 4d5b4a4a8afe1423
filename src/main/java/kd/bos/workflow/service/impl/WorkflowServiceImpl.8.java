package kd.bos.workflow.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;

/**
 * 流程相关业务处理服务类
 *
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {

    private static final Object COMPLETETASK = "completeTask";

    private Log logger = LogFactory.getLog(getClass());

    private TaskService taskService;


    /**
     * An empty map lets completeTask apply its defaults: verify true, terminal "api" and reject
     * flags "false".
     */
    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage) {
        completeTask(taskId, userId, decOptionNumber, auditMessage, new HashMap<String, Object>());
    }

    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage, Map<String, Object> variables) {
        assertInServiceAndLog(new Object[]{COMPLETETASK, taskId, userId, decOptionNumber, auditMessage, variables});
        // This is checked before the lock is taken, so a missing decision option never acquires or
        // releases the key.
        if (WfUtils.isEmpty(decOptionNumber)) {
            throw new KDBizException(ResManager.loadKDString("传入的决策项编码不能为空。", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
        }
        String markId = String.format("wf/taskcomplete/%s", taskId);
        // Only the call that took the key may remove it in finally. Without this flag, a caller
        // rejected by the lock would release a lock still held by someone else.
        boolean flag = false;
        try {
            // The cache key acts as a per-task lock. A positive return means this call took it.
            // Any other result means another completion of the same task holds it, so we fail at
            // once instead of waiting.
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
            } else {
                throw new KDBizException(ResManager.loadKDString("当前任务已被锁定，可能正在处理中，请稍后再试。", "WorkflowServiceImpl_51", "bos-wf-engine", new Object[0]));
            }
            //默认走complete完成流程
            boolean varify = true;
            // A null or empty map is replaced, so the caller's map is written to only when it
            // already has entries. Those writes are visible to the caller afterwards.
            if (WfUtils.isEmptyForMap(variables)) {
                variables = new HashMap<String, Object>();
            } else {
                // The flag is honoured only as a Boolean. A String such as "false" is ignored, and
                // the full check still runs.
                Object varifyObj = variables.get("verify");
                if (varifyObj instanceof Boolean) {
                    varify = (Boolean)varifyObj;
                }
            }
            //设置审批意见
            Object auditMessageVariables = variables.get("auditMessage");
            // An ILocaleString already in the map takes precedence over the auditMessage argument.
            // Any other value, including a plain String, is overwritten by the argument.
            if (!(auditMessageVariables instanceof ILocaleString)) {
                variables.put("auditMessage", auditMessage);
            }
            variables.put("auditNumber", decOptionNumber);
            // terminal must be absent or a String. A blank value is set to "api".
            if (WfUtils.isEmpty((String)variables.get("terminal"))) {
                variables.put("terminal", "api");
            }
            // Both reject flags are always written as the same string. Boolean.TRUE becomes "true"
            // in both, and an absent value becomes "false" in both.
            Object rejectBackTonode = variables.get("rejectBackToNode");
            // 两个驳回参数保持同一取值
            if (rejectBackTonode == null) {
                variables.put("allowRejectAndGoBack", "false");
                variables.put("rejectBackToNode", "false");
            } else {
                variables.put("allowRejectAndGoBack", String.valueOf(rejectBackTonode));
                variables.put("rejectBackToNode", String.valueOf(rejectBackTonode));
            }

            String jsonObject = null;
            if (varify) {//全量校验
                jsonObject = getTaskService().completeWithCheck(taskId, userId, variables);
            } else {//单据数据直接保存
                jsonObject = getTaskService().updateBillAndComplete(taskId, userId, variables);
            }

            // The task service reports its outcome as a JSON string. An empty or unparsable reply
            // counts as a failure.
            if (jsonObject == null || !WfUtils.isNotEmpty(jsonObject)) {
                throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }
            JSONObject val = JSON.parseObject(jsonObject);
            if (val == null) {
                throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }
            // The reply must contain "success". On false, "result" becomes the message of the
            // thrown exception.
            boolean ret = val.getBoolean("success");
            String msg = val.getString("result");
            if (!ret) {//异常流程处理，抛出异常
                throw new KDBizException(msg);
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    @Override
    public void completeTaskForNewPage(Long taskId, Long userId, String decOptionNumber, String auditMessage, Map<String, Object> variables) {
        // This follows the same steps as completeTask, but it takes no per-task lock and does not
        // set the two reject flags.
        assertInServiceAndLog(new Object[]{COMPLETETASK, taskId, userId, decOptionNumber, auditMessage, variables});
        if (WfUtils.isEmpty(decOptionNumber)) {
            throw new KDBizException(ResManager.loadKDString("传入的决策项编码不能为空。", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
        } else {
            //默认走complete完成流程
            boolean varify = true;
            if (WfUtils.isEmptyForMap(variables)) {
                variables = new HashMap<String, Object>();
            } else {
                Object varifyObj = variables.get("verify");
                if (varifyObj instanceof Boolean) {
                    varify = (Boolean)varifyObj;
                }
            }
            //设置审批意见
            Object auditMessageVariables = variables.get("auditMessage");
            if (!(auditMessageVariables instanceof ILocaleString)) {
                variables.put("auditMessage", auditMessage);
            }
            variables.put("auditNumber", decOptionNumber);
            if (WfUtils.isEmpty((String)variables.get("terminal"))) {
                variables.put("terminal", "api");
            }
            String jsonObject = null;
            if (varify) {//全量校验
                jsonObject = getTaskService().completeWithCheck(taskId, userId, variables);
            } else {//单据数据直接保存
                jsonObject = getTaskService().updateBillAndComplete(taskId, userId, variables);
            }

            if (jsonObject != null && WfUtils.isNotEmpty(jsonObject)) {
                JSONObject val = JSON.parseObject(jsonObject);
                if (val != null) {
                    boolean ret = val.getBoolean("success");
                    String msg = val.getString("result");
                    if (!ret) {//异常流程处理，抛出异常
                        throw new KDBizException(msg);
                    }
                    return;
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }
        }
    }

    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
        // This also stores the service in the field, which later calls through the field reuse.
        taskService = getTaskService();
        return taskService.taskReminders(processInstanceId, reminderMsg, type);
    }

    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg) {
        taskService = getTaskService();
        // With no type given, reminders are sent with type "submit".
        return taskService.taskReminders(processInstanceId, reminderMsg, "submit");
    }

    public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
        return getTaskService().taskReminders(processInstanceIds, reminderMsg);
    }

    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, List<Map<String, Object>> attch) {
        assertInServiceAndLog(new Object[]{"taskCoordinateReply", taskId, taskCoordinateOpinion, attch});
        String markId = String.format("wf/lockjob/%s", taskId);
        boolean flag = false;

        try {
            // Coordination replies use a separate key prefix from completion, so a reply and a
            // completion on the same task do not block each other. If the key is already held, the
            // method returns without replying and without an error.
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                taskService = getTaskService();
                // The task must exist before replying. A missing id raises WFException while the
                // key is still held, and finally then releases it.
                TaskEntity taskEntity = (TaskEntity)taskService.createTaskQuery().addFilter("id", taskId).singleResult();
                if (taskEntity == null) {
                    throw new WFException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
                }
                Map<String, Object> variables = new HashMap<>();
                // Attachments are stored as a JSON string under procAttachInfos, and only when the
                // list has entries.
                if (attch != null && !attch.isEmpty()) {
                    variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
                }
                taskService.taskCoordinateReply(taskId, taskCoordinateOpinion, variables);
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, List<Map<String, Object>> attch, Long userId) {
        assertInServiceAndLog(new Object[]{"taskCoordinateReply", taskId, taskCoordinateOpinion, attch});
        String markId = String.format("wf/lockjob/%s", taskId);
        boolean flag = false;

        try {
            // If the key is already held, the method returns without replying and without an
            // error, as in the overload above.
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                taskService = getTaskService();
                TaskEntity taskEntity = (TaskEntity)taskService.createTaskQuery().addFilter("id", taskId).singleResult();
                if (taskEntity == null) {
                    throw new WFException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
                }
                Map<String, Object> variables = new HashMap<>();
                if (attch != null && !attch.isEmpty()) {
                    variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
                }
                taskService.taskCoordinateReply(taskId, taskCoordinateOpinion, variables, userId);
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
        return getTaskService().getProcessSubjectByBusinessKey(businessKey);
    }

    public List<Map<String, Object>> getOperationLogs(Long processInstanceId, String type) {
        List<OperationLogEntity> entities = getTaskService().getOperationLogs(processInstanceId, type);
        return getOperationLogInfos(entities);
    }

    /**
     * @Description 组织审批日志数据。
     * @Param entities
     * @Return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */
    private List<Map<String, Object>> getOperationLogInfos(List<OperationLogEntity> entities) {
        // The result stays null, not an empty list, when there are no log entities.
        List<Map<String, Object>> operationLogs = null;
        if (WfUtils.isNotEmptyForCollection(entities)) {
            operationLogs = new ArrayList<>(entities.size());
            Map<String, Object> operationLog = null;
            ILocaleString opinion = null;
            for (OperationLogEntity operationLogEntity : entities) {
                operationLog = new HashMap<>(4);
                operationLog.put("ownerId", operationLogEntity.getOwnerId());
                operationLog.put("assigneeId", operationLogEntity.getAssigneeId());
                // The newer opinion is preferred. The older one is used only when the newer one is
                // empty.
                operationLog.put("opinion", WfUtils.isEmpty(operationLogEntity.getNOpinion())
                    ? operationLogEntity.getOpinion() : operationLogEntity.getNOpinion());
                operationLog.put("createDate", operationLogEntity.getCreateDate());
                operationLog.put("type", operationLogEntity.getType());
                operationLogs.add(operationLog);
            }
        }
        return operationLogs;
    }

    /**
     * 根据任务ID获取流程日志
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getOperationLogByTaskId(Long taskId) {
        List<OperationLogEntity> entities = getTaskService().getOperationLogByTaskId(taskId);
        return getOperationLogInfos(entities);
    }

    public FormShowParameter getAllowPersonParameter(Map<String, String> variables, DynamicObject dataEntity,
        CloseCallBack closeCallBack, String scene) {
        Object o = null;
        // Only "pc" and "mob" are handled. Any other scene, including null, returns null.
        if ("pc".equals(scene)) {
            o = getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
        } else if ("mob".equals(scene)) {
            ListShowParameter mobParameter = getMobAllowPersonList(variables, dataEntity, closeCallBack);
            // The mobile list parameter is wrapped for display before being returned.
            o = ParticipantRangeUtil.getAllowPersonParameterForMob(mobParameter, closeCallBack);
        }
        return (FormShowParameter)o;
    }

    @Override
    public void withdrawTaskByBusinessKeyAndUserId(String businessKey, Long userId) {
        // A blank business key is rejected before any lookup.
        if (WfUtils.isEmpty(businessKey)) {
            throw new KDException(WFErrorCode.businessKeynullError(),
                new Object[] {ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
        try {
            Long hiTaskId = getTaskService().getLatestHiTaskIdByBusinessKeyAndUserId(businessKey, userId);
            // Only the user's latest history task for this bill is withdrawn. Without one, the
            // call fails with canNotWithdraw.
            if (WfUtils.isNotEmpty(hiTaskId)) {
                getTaskService().withdrawTask(hiTaskId, null);
            } else {
                throw new KDException(WFErrorCode.canNotWithdraw(),
                    new Object[] {ResManager.loadKDString("该用户没有对应的已办任务，请检查单据和用户参数的有效性。",
                        "UpgradeWithdrawTaskCmd_112", "bos-wf-engine", new Object[0])});
            }
        } catch (Exception e) {
            // KDException subtypes, including the two raised above, pass through unchanged. Any
            // other failure is wrapped with its message and cause.
            if (e instanceof KDException) {
                throw e;
            }
            throw new KDBizException(e.getCause(), new ErrorCode("wf.withdrawTaskByBusinessKeyAndUserId", "%s"),
                new Object[] {e.getMessage()});
        }
    }

    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
        return getTaskService().getApprovalDecisionOptions(taskId);
    }

    public List<WFRejectNodesModel> getRejectNodes(Long taskId, String decisionOptionNumber) {
        return getTaskService().getRejectNode(taskId, decisionOptionNumber);
    }

    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey) {
        // Archive routing for wf_hiprocinst, keyed by businessKey, is registered before the query
        // that depends on it.
        ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
        ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);
        return getTaskService().getAllApprovalRecordInclCoordinate(businessKey);
    }

    public List<Long> getAutoCoorinateUsers(Long taskId) {
        return getTaskService().getAutoCoorinateUsers(taskId);
    }

    public Map<String, Object> getPageVariables(Long taskId) {
        return getTaskService().getPageVariables(taskId);
    }

    public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
        return getTaskService().getAuditAllowModifiedFields(taskId, type);
    }

    public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String type) {
        return getTaskService().getBillPageAttributeConfig(taskId, type);
    }

    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
        return getTaskService().getNextUseableUserAndScope(taskId, auditNumber);
    }

    public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
        getTaskService().assignNextParticipant(taskId, dynParticipants);
    }

    public Boolean existProcDefByEntityNumber(String entityNumber) {
        return getRuntimeService().existProcDefByEntityNumber(entityNumber);
    }

    @Override
    public List<String> getArchiveRouteKeys(String archiveEntity, List<ArchiveRouteIndexCondition> archiveRouteIndexConditions) {
        try {
            // Null or empty conditions return an empty list without calling the archive service.
            if (archiveRouteIndexConditions == null || archiveRouteIndexConditions.isEmpty()) {
                return Collections.emptyList();
            }
            return ArchiveService.create().getArchiveRouteKeys(archiveEntity, archiveRouteIndexConditions);
        } catch (Exception e) {
            logger.error(String.format("getArchiveRouteKeys error:%s", WfUtils.getExceptionStacktrace(e)));
            return Collections.emptyList();
        }
    }

    public Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> param) {
        // param must be non-null and mutable. terminal is written into the caller's map when
        // blank.
        if (WfUtils.isEmpty((String)param.get("terminal"))) {
            param.put("terminal", "api");
        }
        return getRepositoryService().batchAuditByBusinesskeys(businessKeys, param);
    }

    public void tryCloseBizFlow(List<String> bos) {
        getRuntimeService().tryCloseBizFlow(bos);
    }

    public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> targets) {
        getRuntimeService().tryMountTargetBySrcBill(targets);
    }

    public void rejectToInnerNode(Long taskId, Long userId, String decOptionNumber, String auditMessage, List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables) {
        this.assertInServiceAndLog(new Object[]{"rejectToInnerNode", taskId, userId, decOptionNumber, auditMessage, innerNodeIds, variables});
        this.getTaskService().rejectToInnerNode(taskId, userId, decOptionNumber, auditMessage, innerNodeIds, skipPath, variables);
    }

    public List<Map<String, Object>> getRejectInnerNodes(Long procinstId, String activityId) {
        this.assertInServiceAndLog(new Object[]{"rejectToInnerNode", procinstId, activityId});
        return this.getTaskService().getRejectInnerNodes(procinstId, activityId);
    }

    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject dataEntity, String operation) {
        return getRuntimeService().getEnabledProcesses(dataEntity, operation);
    }

    public long getEnabledProcessCount() {
        return getRepositoryService().getEnableProcessCount();
    }

}
