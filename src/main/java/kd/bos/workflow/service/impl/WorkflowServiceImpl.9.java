package kd.bos.workflow.service.impl;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.process.ProcessInstData;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;

/**
 * Failures are reported in two ways. withdrawTransferTask returns error codes as map keys, while
 * the process-instance operations throw KDException. Several methods return an empty value instead
 * when the workflow engine is not configured.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {
    private TaskService taskService;

    @Override
    public Map<String, Object> withdrawTransferTask(Long taskId, Long ownerId) {
        Map<String, Object> result = new HashMap<>();
        QFilter q1 = new QFilter("taskid", "=", taskId);
        // 类型为转办
        QFilter q3 = new QFilter("type", "=", "transfer");
        // 不为管理员转办的
        QFilter q5 = new QFilter("isadminforward", "=", (char) 0x30);
        DynamicObject[] taskhandlelogs =
            BusinessDataServiceHelper.load("wf_taskhandlelog", "id,assigneeid,ownerid", new QFilter[] {q1, q3, q5});
        if (taskhandlelogs.length == 0) {
            // 无转办信息
            result.put(TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getCode(),
                TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getDesc());
            return result;
        }
        // Exactly one matching transfer log is required. With two or more, it is unclear which
        // transfer to undo, so nothing is withdrawn.
        if (taskhandlelogs.length >= 2) {
            // 存在多笔有效转办
            result.put(TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getCode(), TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getDesc());
            return result;
        }
        Long taskOwnerId = taskhandlelogs[0].getLong("ownerid");
        // A log with no ownerid skips the owner check, so any caller may withdraw it.
        if (taskOwnerId != null && !taskOwnerId.equals(ownerId)) {
            // 你非任务原负责人
            result.put(TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getCode(),
                TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getDesc());
            return result;
        }
        Long transferId = taskhandlelogs[0].getLong("assigneeid");
        // 查询转交人在该任务上的参与人记录
        QFilter q4 = new QFilter("userid", "=", transferId);
        // Reuses q1, so only the transferee's participant record on this same task counts. When
        // several records match, only the first one's type decides the path.
        DynamicObject[] participants = BusinessDataServiceHelper.load("wf_participant", "id,type", new QFilter[] {q1, q4});
        if (participants.length > 0) {
            String taskType = participants[0].getString("type");
            if ("participant".equals(taskType)) {
                // The returned map replaces result, so the "success" entry below is added to the
                // service's own map.
                result = getTaskService().withdrawTansferTask(taskId, ownerId);
            } else if ("coordinate".equals(taskType)) {
                // The service's outcome is not merged here. This path reports only the success
                // message.
                getTaskService().withdrawTransferCoordinateTask(taskId, ownerId);
            } else {
                // 任务类型不存在
                result.put(TaskErrorCodeEnum.TASKTYPENOTEXTIS.getCode(),
                    String.format(TaskErrorCodeEnum.TASKTYPENOTEXTIS.getDesc(), taskType));
                return result;
            }
            result.put("success", ResManager.loadKDString("转交任务已撤回。", "workflowServiceImpl_57", "bos-wf-engine"));
            return result;
        }
        // Reached only when the transferee has no participant record on this task.
        result.put(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        return result;
    }

    @Override
    public void withdrawTask(Long taskId, Long userId) {
        getTaskService().withdrawTask(taskId, null, userId);
    }

    @Override
    public void withdrawCoordinateTaskReply(Long historicTaskId, Long userId) {
        getTaskService().taskCoordinateWithdrawNewCmd(historicTaskId, userId);
    }

    @Override
    public List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber) {
        QFilter[] filters = {new QFilter("entrabill", "=", entityNumber), new QFilter("enable", "=", "enable")};
        RepositoryService service = getRepositoryService();
        String fields =
            "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name"
                + ",description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid";
        String orderBy = String.format("%s DESC", "id");
        List<ProcessDefinitionEntity> entities =
            service.findEntitiesByFilters("wf_processdefinition", filters, fields, orderBy);
        List<Map<String, Object>> objects = new ArrayList<>(entities.size());
        for (ProcessDefinitionEntity entity : entities) {
            // A round trip through JSON turns the entity into a plain map of JSON values, e.g. a
            // long id becomes a number entry keyed "id".
            Map<String, Object> map =
                JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
            objects.add(map);
        }
        return objects;
    }

    @Override
    public Map<String, Object> getProcDefById(Long procDefId) {
        RepositoryService service = getRepositoryService();
        String fields =
            "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name"
                + ",description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid";
        ProcessDefinitionEntity processDefinition =
            (ProcessDefinitionEntity) service.findEntityById(procDefId, "wf_processdefinition", fields);
        Map<String, Object> map = null;
        // Returns null, not an empty map, when the id matches nothing.
        if (processDefinition != null) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(processDefinition.getDynamicObject()));
        }
        return map;
    }

    @Override
    public void disableProcess(Long procDefId) {
        RepositoryService service = getRepositoryService();
        service.suspendProcessDefinitionById(WfUtils.normalizeId(procDefId));
    }

    @Override
    public void enableProcess(Long procDefId) {
        RepositoryService service = getRepositoryService();
        service.activateProcessDefinitionById(WfUtils.normalizeId(procDefId));
    }

    @Override
    public Map<String, Object> getProcSchemeBySchemeId(Long schemeId) {
        RepositoryService service = getRepositoryService();
        String fields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
        DynamicConfigSchemeEntity entity = (DynamicConfigSchemeEntity) service.findEntityById(schemeId, "wf_processdynamicconfig", fields);
        Map<String, Object> map = null;
        // Returns null when no scheme has this id.
        if (entity != null) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
        }
        return map;
    }

    @Override
    public Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber) {
        RepositoryService service = getRepositoryService();
        QFilter[] filters = {new QFilter("number", "=", schemeNumber)};
        String fields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
        String orderBy = String.format("%s DESC", "id");
        // Several schemes may share a number. Ordering by id DESC makes the one with the highest
        // id win.
        List<DynamicConfigSchemeEntity> entitys =
            service.findEntitiesByFilters("wf_processdynamicconfig", filters, fields, orderBy);
        Map<String, Object> map = null;
        if (!WfUtils.isEmptyForCollection(entitys)) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(entitys.get(0).getDynamicObject()));
        }
        return map;
    }

    @Override
    public List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("procDefId", procDefId);
        return getRepositoryService().getProcessElements(params);
    }

    @Override
    public List<WFFlowElement> getProcElementsBySchemeId(Long schemeId) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("schemeId", schemeId);
        // Scheme id and scheme number lookups use the same service method. Only the key placed in
        // params differs.
        return getRepositoryService().getSchemeProcessElements(params);
    }

    @Override
    public List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("schemeNumber", schemeNumber);
        return getRepositoryService().getSchemeProcessElements(params);
    }

    @Override
    public List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId) {
        RepositoryService service = getRepositoryService();
        QFilter[] filters = {new QFilter("processdefinitionid", "=", procDefId)};
        String fields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
        String orderBy = String.format("%s DESC", "id");
        List<DynamicConfigSchemeEntity> entitys =
            service.findEntitiesByFilters("wf_processdynamicconfig", filters, fields, orderBy);
        List<Map<String, Object>> objects = new ArrayList<>(entitys.size());
        for (DynamicConfigSchemeEntity entity : entitys) {
            Map<String, Object> map =
                JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
            objects.add(map);
        }
        return objects;
    }

    @Override
    public Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version) {
        QFilter[] filters = {new QFilter("key", "=", processNumber)};
        // With no version given, the only filter is the key, and the highest-id definition for
        // that key is returned whatever its version.
        if (WfUtils.isNotEmpty(version)) {
            filters = new QFilter[] {new QFilter("key", "=", processNumber), new QFilter("version", "=", version)};
        }
        RepositoryService service = getRepositoryService();
        String fields =
            "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name"
                + ",description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid";
        String orderBy = String.format("%s DESC", "id");
        List<ProcessDefinitionEntity> entities =
            service.findEntitiesByFilters("wf_processdefinition", filters, fields, orderBy);
        Map<String, Object> map = null;
        if (!WfUtils.isEmptyForCollection(entities)) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(entities.get(0).getDynamicObject()));
        }
        return map;
    }

    @Override
    public Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys) {
        // variableKeys must be non-null, because its length sizes the result map. Requested names
        // with no stored variable are simply missing from the result, and a name stored twice
        // keeps the last value read.
        QFilter[] filters = {new QFilter("processInstanceId", "=", procInstId), new QFilter("name", "in", variableKeys)};
        RepositoryService service = getRepositoryService();
        List<VariableInstanceEntity> entities =
            service.findEntitiesByFilters("wf_variableinstance", filters);
        Map<String, Object> result = new HashMap<>(variableKeys.length);
        for (VariableInstanceEntity entity : entities) {
            result.put(entity.getName_2(), entity.getValue());
        }
        return result;
    }

    @Override
    public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
        // validateApi returns null when the operation is allowed. Otherwise it returns an error
        // code, and the code's description is looked up in EngineAPIExceptionEnum.
        ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
        String validate = workflowService.validateApi(processInstanceId, "suspend");
        if (validate != null) {
            throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        workflowService.suspendProcessInstanceByProcessInstanceId(processInstanceId);
    }

    @Override
    public void revokeSuspendProcessInstancesByIds(Long processInstanceId) {
        ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
        String validate = workflowService.validateApi(processInstanceId, "revoke");
        if (validate != null) {
            throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        workflowService.revokeSuspendProcessInstancesByIds(null, processInstanceId);
    }

    @Override
    public void abortProcessInstance(Long procInstId) {
        ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
        String validate = workflowService.validateApi(procInstId, "abort");
        if (validate != null) {
            throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        workflowService.abandonProInstance(procInstId);
    }

    @Override
    public void jumpToNode(Long procInstId, String destId, String srcId) {
        ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
        String validate = workflowService.validateApi(procInstId, "jump", srcId, destId);
        // A "suspended" result from validation is not an error: the jump still goes ahead through
        // the overload with the flag set to true. Only other non-null codes abort the jump.
        if ("suspended".equals(validate)) {
            workflowService.jumpToNode(procInstId, destId, true, srcId);
            return;
        }
        if (validate != null) {
            throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        workflowService.jumpToNode(procInstId, destId, srcId);
    }

    @Override
    public void jumpToNodeWithReason(Long procInstId, String destId, String srcId, ILocaleString reason) {
        ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
        String validate = workflowService.validateApi(procInstId, "jump", srcId, destId);
        // As in jumpToNode, a suspended instance is still jumped with the flag true. The normal
        // path below passes false explicitly, because this overload also carries the reason.
        if ("suspended".equals(validate)) {
            workflowService.jumpToNode(procInstId, destId, true, srcId, reason);
            return;
        }
        if (validate != null) {
            throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        workflowService.jumpToNode(procInstId, destId, false, srcId, reason);
    }

    @Override
    public WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> roles) {
        // The check runs before the update, so a failing check stops any role change.
        assertInServiceAndLog("updateWorkflowRoleApi", roles);
        return getManagementService().updateWorkflowRoleApi(roles);
    }

    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        return getRuntimeService().getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
    }

    public List<Map<String, Object>> getNextMandatoryNodes(Long taskId) {
        return getTaskService().getNextMandatoryNodes(taskId);
    }

    public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entityNumber, String businessKey) {
        return getTaskService().getProcessAttachmentsInfo(entityNumber, businessKey);
    }

    public Map<String, List<Map<String, Object>>> getActInstInfo(String businessKey, List<String> actIds, boolean isOnlyCompleted) {
        return getHistoryService().getActInstInfo(businessKey, actIds, isOnlyCompleted);
    }

    public void withdrawByProcessInstanceId(Long processInstanceId) {
        try {
            assertInServiceAndLog("withdrawByProcessInstanceId", processInstanceId);
        } catch (KDException e) {
            // Only the "engine not configured" error is treated as a no-op. Any other KDException
            // from the check propagates.
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }
            throw e;
        }
        getTaskService().withdrawByProcessInstanceId(processInstanceId);
    }

    public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId) {
        try {
            assertInServiceAndLog("canWithdrawByProcessInstanceId", processInstanceId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                // Returns an immutable empty map when the engine is not configured.
                return Collections.emptyMap();
            }
            throw e;
        }
        taskService = getTaskService();
        return taskService.canWithdrawByProcessInstanceId(processInstanceId);
    }

    public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId, Long userId) {
        try {
            assertInServiceAndLog("getTaskIdByProcessInstanceIdAndActivityIdAndUserId", processInstanceId, activityId, userId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                // 0L stands for "no task" when the engine is not configured.
                return 0L;
            }
            throw e;
        }
        taskService = getTaskService();
        return taskService.getTaskIdByProcessInstanceIdAndActivityIdAndUserId(processInstanceId, activityId, userId);
    }

    public Map<String, Object> suspendTaskById(Long taskId, Long userId, ILocaleString suspendReason) {
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        // Wraps the single id in a list, because the service works on batches. True selects
        // suspension.
        return getTaskService().suspendTaskById(taskIds, userId, suspendReason, true);
    }

    public Map<String, Object> activateTaskById(Long taskId, Long userId) {
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        // Activation shares the suspend entry point. It passes false and no reason.
        return getTaskService().suspendTaskById(taskIds, userId, null, false);
    }

    /**
     * Every KDException ends in an empty list here, including the one the inner catch rethrows and
     * any thrown by the task service, so callers cannot tell "no rejectable node" apart from a
     * failure.
     */
    public List<WFFlowNode> getRejectedPreNode(Long taskId) {
        try {
            try {
                assertInServiceAndLog("getBizIdentifyKeyByEntityNumber", taskId);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }
            taskService = getTaskService();
            return taskService.getRejectedPreNode(taskId);
        } catch (KDException e) {
            return Collections.emptyList();
        }
    }

    public void abandonRootProcessInstance(String businessKey) {
        getRuntimeService().abandonRootProcessInstance(businessKey);
    }

    public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId) {
        return getTaskService().getAuditPointResultsByTaskId(taskId);
    }

    public void makeProcessInst(ProcessInstData processInstData) {
        WorkflowDevopsService.create().makeProcessInst(processInstData);
    }

    public List<DynamicObject> findOperationLogByProcInstId(Long procInstId, String selectFeilds, String orderBy) {
        List<OperationLogEntity> entitys = getTaskService().findOperationLogByProcInstId(procInstId, selectFeilds, orderBy);
        // Returns an immutable empty list when nothing is found. Otherwise the list is a new,
        // modifiable one.
        if (WfUtils.isEmptyForCollection(entitys)) {
            return Collections.emptyList();
        }
        List<DynamicObject> result = new ArrayList<>(entitys.size());
        for (OperationLogEntity entity : entitys) {
            result.add(entity.getDynamicObject());
        }
        return result;
    }

    public List<DynamicObject> findOperationLogByBusinessKey(String businessKey, String selectFeilds, String orderBy) {
        List<OperationLogEntity> entitys = getTaskService().findOperationLogByBusinessKey(businessKey, selectFeilds, orderBy);
        if (WfUtils.isEmptyForCollection(entitys)) {
            return Collections.emptyList();
        }
        List<DynamicObject> result = new ArrayList<>(entitys.size());
        for (OperationLogEntity entity : entitys) {
            result.add(entity.getDynamicObject());
        }
        return result;
    }

    public List<Map<String, Object>> getAddressAndPreCompute(final String operation, final String entityNumber,
                                                             final String businessKey) {
        // Any empty argument returns an immutable empty list without calling the task service.
        if (WfUtils.isEmpty(operation) || WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
            return Collections.emptyList();
        }
        return getTaskService().getAddressAndPreCompute(operation, entityNumber, businessKey);
    }

}
