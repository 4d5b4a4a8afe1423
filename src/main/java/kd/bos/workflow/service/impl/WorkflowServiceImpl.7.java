package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl implements WorkflowService,IEventService {

    private TaskService taskService;

	@Override
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start,
			Integer limit, String starterOrSubjectFilter,
			String timeFilter, Map<String, Object> paramFilter) {
		String entityName = "";
	    // paramFilter must not be null. entityName stays "" when the map has no usable value.
	    if(WfUtils.isNotEmptyString(paramFilter.get("entityName"))) {
			entityName = (String)paramFilter.get("entityName");
		}
		String beginDate = null;
		String endDate = null;
		// The date range is read only for the "timecustom" filter. Every other filter passes null
		// dates.
		if("timecustom".equals(timeFilter)) {
			beginDate = (String)paramFilter.get("beginDate");
			endDate = (String)paramFilter.get("endDate");
		}
		// The archive route must be injected before either query runs so that the lookup reaches
		// the routed data.
		if (paramFilter.containsKey("archiveRouteKey")){//injectArchiveRouteInfo
			ArchiveService.create().injectArchiveRouteInfo((String)paramFilter.get("archiveRouteKey"));
		}
		// The configuration flag is negated: the new SQL path is the default. Only there are start
		// and limit unboxed, so a null value throws.
		if(!WfConfigurationUtil.isNotQueryByNewSql()) {//新sql查询方式
			Map<String, String> sqlFilterMap = new HashMap<String, String>();
			sqlFilterMap.put("subject", starterOrSubjectFilter);
			sqlFilterMap.put("entrabillname", entityName);
			sqlFilterMap.put("timeFilter", timeFilter);
			sqlFilterMap.put("beginDate", beginDate);
			sqlFilterMap.put("endDate", endDate);
			ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(userId,start.intValue(),limit.intValue(),"applyed","").setSqlFilterMap(sqlFilterMap);
			return getTaskService().getProcessDataForApi(processDataEntityQueryParams);
		}
		return getTaskService().getApplyedProcessAssistantCollection(userId, start, limit, starterOrSubjectFilter, timeFilter, null, beginDate, endDate, entityName);
	}
	
	public List<Map<String,Object>> getTaskEntityName(Long uid, String type) {
		return getTaskService().processAssisantGetEntityNumbers(uid, type);
	}

	public String batchAgreeTask(String taskIds, String opinion) {
		return batchAgreeTask(taskIds, opinion, "api");
	}


	public String batchAgreeTask(String taskIds, String opinion,
			String terminalWay) {
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("terminal", terminalWay);
		return getTaskService().updateBillAndCompleteForBatch(taskIds, new LocaleString(opinion), variables);
	}

	public String batchAgreeTaskWithUserId(String taskIds, ILocaleString opinion, Long userId) {
		// taskIds is a comma-separated list of numeric ids. An empty or non-numeric piece makes
		// Long.valueOf throw NumberFormatException before any lookup.
		String[] taskIdStrings = taskIds.split(",");
		List<Long> taskIdList = new ArrayList<Long>(taskIdStrings.length);
		for (String id : taskIdStrings) {
			taskIdList.add(Long.valueOf(id));
		}
		List<TaskEntity> taskEntities = getTaskService().findTasksByFilter(new QFilter[]{new QFilter("id", "in", taskIdList)});
		// Failures are returned as a JSON string with success=false rather than thrown, so callers
		// must inspect the result.
		if(CollectionUtil.isEmpty(taskEntities)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
		    map.put("success", false);
		    map.put("message", ResManager.loadKDString("任务不存在，可能已被处理。","workflowserviceimpl_158","bos-wf-engine"));
		    return SerializationUtils.toJsonString(map);
		}
		// The participant check is skipped entirely when service API permission checking is
		// disabled by configuration. Otherwise userId must take part in every listed task.
		if(!WfConfigurationUtil.disableServiceApiPer() && !WfPermUtils.isTaskParticipant(taskIdList, userId)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
		    map.put("success", false);
		    map.put("message", ResManager.loadKDString("userId不是所有任务的参与人，不能批量处理任务。","workflowserviceimpl_58","bos-wf-engine"));
		    return SerializationUtils.toJsonString(map);
		}
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("terminal", "api");
		// The acting user travels to the batch completion in the variables map, not as a separate
		// argument.
		variables.put("userId", userId);
		return getTaskService().updateBillAndCompleteForBatch(taskIds, opinion, variables);
	}

	public String batchAgreeTask(String taskIds, ILocaleString opinion) {
		return batchAgreeTask(taskIds, opinion, "api");
	}

	public String batchAgreeTask(String taskIds, ILocaleString opinion, String terminalWay) {
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("terminal", terminalWay);
		return getTaskService().updateBillAndCompleteForBatch(taskIds, opinion, variables);
	}

	

	@Override
	public String addSign(Long taskId, AddSignInfo addSignInfo) {
	    ManagementService workflowService=((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
	    // Only the two "http_api_" add-sign types are validated here. Every other type, and a null
	    // addSignInfo, goes straight to the task service.
	    if(addSignInfo!=null&&("http_api_addsignbefore".equals(addSignInfo.getAddSignType())||"http_api_addsignafter".equals(addSignInfo.getAddSignType()))){
	        // Strips the 9-character "http_api_" prefix, so "http_api_addsignbefore" becomes
	        // "addsignbefore". The validator and the task service see the plain type.
	        addSignInfo.setAddSignType(addSignInfo.getAddSignType().substring(9));
	        String validate = workflowService.validateApi(taskId, "addsign", addSignInfo);
	        // validateApi returns an error code, or null when the call is allowed. The code is
	        // also used to look up the message.
	        if(validate != null) {
	            throw new KDException(new ErrorCode(validate,EngineAPIExceptionEnum.getDescByCode(validate)));
	        }
	    }
		return getTaskService().addSign(taskId, addSignInfo);
	}



	public String addSignByAdmin(Long procInstId, String activityId,
			AddSignInfo addSignInfo) {
		return getTaskService().addSignByAdmin(procInstId, activityId, addSignInfo);
	}

	public String addSignClear(Long taskId, String type) {
		return getTaskService().addSignClear(taskId, type);
	}

	public String addSignClearByAdmin(Long procinstId, String activityId) {
		return getTaskService().addSignClearByAdmin(procinstId, activityId);
	}

	

	@Override
	public IPreComputorRecord getPreComputorRecord(Long procInstId) {
	    ManagementService workflowService=((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
	    String validate = workflowService.validateApi(procInstId, "preComputor");
        if(validate != null) {
            throw new KDException(new ErrorCode(validate,EngineAPIExceptionEnum.getDescByCode(validate)));
        }
	    return getTaskService().getPreComputorRecord(procInstId);
	}

	public void createProcessAndStart(String businessKey, String operation,
			String entityNumber, Map<String,Object> variables,WFProcess wfProcess) {
		String prodefId=(String)variables.get("procdefid");
		//未设置流程信息，指定流程为自由流程固定模型
		if(WfUtils.isEmpty(prodefId)){
			// This fixed definition id is used only when the caller's variables carry no
			// "procdefid". The chosen id is written back into the same map.
			prodefId="886006942529487872";
		}
		variables.put("procdefid",prodefId);
		variables.put("dynType", "freeflow");
	    variables.put("entityNumber", entityNumber);
	    variables.put("freeflowmodelstr",SerializationUtils.toJsonString(wfProcess));
	    // The trigger runs in its own new transaction. A license check failure from the engine is
	    // rethrown as KDBizException. Any other exception that is not a WFEngineException marks
	    // this transaction for rollback and is rethrown. The finally block always closes the
	    // handle.
	    TXHandle tx=TX.requiresNew();
		try {
			tryTriggerProcess(businessKey, operation,  entityNumber, variables);
		}catch(WFEngineException e) {
            if (e.getErrorCode()!=null&&WFErrorCode.licenseVerifyException().getCode().equalsIgnoreCase(e.getErrorCode().getCode())){
                throw new KDBizException(e.getMessage());
            }
        }catch(Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
	}


	private static final Object COMPLETETASK;

	public void abandonProInstance(long proInstanceId) {
	    ILocaleString cause = WFMultiLangConstants.getAbandonName();
		getManagementService().abandonProcessInstance( proInstanceId, cause);
	}

	@Override
	public void addExistTaskToFold(Long userId, Long folderId,
			boolean async) {
		getTaskService().executeFodler(userId, folderId, false);
	}

	public void addJointAuditParticipants(String businesskey, String nodeId,
			List<Long> userIds, Map<String, String> variables) {
		assertInServiceAndLog("addJointAuditParticipants", businesskey,nodeId,WfUtils.listToString(userIds, ","));
		getTaskService().addJointAuditParticipants(businesskey, nodeId, userIds, variables);

	}

	public void removeJointAuditParticipants(String businesskey,
			String nodeId, List<Long> userIds) {
		assertInServiceAndLog("removeJointAuditParticipants", businesskey,nodeId,WfUtils.listToString(userIds, ","));
		getTaskService().removeJointAuditParticipants(businesskey,nodeId,userIds);
	}

	@SuppressWarnings("unchecked")
	public ListShowParameter getMobAllowPersonList(Map<String, String> inMap, DynamicObject dataEntity, CloseCallBack closeCallBack) {
        Long processDefinitionId = null;
        if (inMap.get("procdefid") != null) {
            processDefinitionId = Long.parseLong(inMap.get("procdefid"));
        }
        Long processInstId = null;
        if (inMap.get("procinstid") != null) {
            processInstId = Long.parseLong(inMap.get("procinstid"));
        }
        ListShowParameter formFormShow = null;
        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
        String nextNodeId = null;
        if(inMap.get("nextNodeId")!=null) {
        	nextNodeId = inMap.get("nextNodeId");
        }
        String nextNodeName = null;
		if (inMap.get("nextnodename") != null) {
			nextNodeName = inMap.get("nextnodename");
		}
		List<Object> selectedPersonValues = new ArrayList<Object>();
		// "nextNodes" is a JSON list of node maps. The assignees of every entry are merged into
		// one preselection list.
		if (inMap.get("nextNodes") != null) {
			String nextNodes = inMap.get("nextNodes");
			if (WfUtils.isNotEmpty(nextNodes)) {
				List<Map<String, Object>> selectValues = (List<Map<String, Object>>) SerializationUtils.fromJsonString(nextNodes, List.class);
				for (Map<String, Object> selectValue : selectValues) {
					if (selectValue.get("assignee") != null) {
						List<Long> assignList = (List<Long>) selectValue.get("assignee");
						selectedPersonValues.addAll(assignList);
					}
				}
			}
		}
		// dataEntity is dereferenced here and in the scope above, so it must not be null. Without
		// a primary key, businesskey stays "".
		Object pkValue = dataEntity.getPkValue();
		String businesskey = "";
		if (pkValue != null) {
			businesskey = String.valueOf(pkValue);
		}
		formFormShow = ParticipantRangeUtil.getListShowParameter(processDefinitionId, nextNodeId, businesskey, closeCallBack, Boolean.TRUE,nextNodeName, selectedPersonValues,variableScope, processInstId);
		// The helper may return null, and then null is returned to the caller with no custom
		// params set.
		if(null != formFormShow) {
			formFormShow.setCustomParam("billentity", dataEntity);
			if(null != inMap.get("schemeid")) {
				formFormShow.setCustomParam("schemeid", Long.valueOf(inMap.get("schemeid")) );
			}
			if (dataEntity != null && dataEntity.getDataEntityType() != null) {
			    String formNum = dataEntity.getDataEntityType().getName();
				formFormShow.setCustomParam("formnum", formNum);
			}
			formFormShow.setCustomParam("nodetype", "UserTask");
		}
		return formFormShow;
	}
	
	/**
     * 设置流程下一节点参与人范围customParam
     * @param inMap 流程信息
     * @param dataEntity 单据实体
     * @return listShowParameter 列表界面实体
     */
	public ListShowParameter getAllowPersonListShowParameter(Map<String, String> inMap, DynamicObject dataEntity,CloseCallBack closeCallBack) {
        Long processDefinitionId = null;
        if (inMap.get("procdefid") != null) {
            processDefinitionId = Long.parseLong(inMap.get("procdefid"));
        }
        Long processInstId = null;
        if (inMap.get("procinstid") != null) {
            processInstId = Long.parseLong(inMap.get("procinstid"));
        }
        String nodeId = null;
        if(inMap.get("nodeId")!=null) {
            nodeId = inMap.get("nodeId");
        }
        ListShowParameter formFormShow = null;
        String participantway = null;
        if(inMap.get("participantway")!=null) {
            participantway = inMap.get("participantway");
        }
        String nextNodeName = null;
        if (inMap.get("nextnodename") != null) {
            nextNodeName = inMap.get("nextnodename");
        }
        // "empty" is passed on to the list form as "emptyallow". Other values are passed
        // unchanged.
        if("empty".equals(participantway)) {
            participantway = "emptyallow";
        }
		// The list is built for "bos_user", but its form id is replaced below by the task node
		// handler list.
		formFormShow = ShowFormHelper.createShowListForm("bos_user", false);
        String participantscene = null;
        if(inMap.get("participantscene") != null) {
            participantscene = inMap.get("participantscene");
        }
        String caption = null;
        // "assign" maps to "afterAssignNode" and "only" maps to "nextNode". Any other scene is
        // passed unchanged and leaves the caption null.
        if("assign".equals(participantscene)) {
            participantscene="afterAssignNode";
            if(nextNodeName!=null) {
                caption = String.format(ResManager.loadKDString("指定[%s]参与人", "WorkflowServiceImpl_55", "bos-wf-engine",new Object[0]),nextNodeName);
            }else {
                caption = ResManager.loadKDString("指定后续节点参与人", "WorkflowServiceImpl_46", "bos-wf-engine",new Object[0]);
            }
        }else if("only".equals(participantscene)) {
            participantscene="nextNode";
            if(nextNodeName!=null) {
                caption = String.format(ResManager.loadKDString("指定[%s]参与人", "WorkflowServiceImpl_55", "bos-wf-engine",new Object[0]),nextNodeName);
            }else {
                caption = ResManager.loadKDString("指定下一步节点参与人", "WorkflowServiceImpl_56", "bos-wf-engine",new Object[0]);
            }
        }
        formFormShow.setCaption(caption);
        formFormShow.setShowTitle(false);
        formFormShow.setCustomParam("externalUserType","all");
		formFormShow.setCustomParam("processdefinitionid", processDefinitionId);
		formFormShow.setCustomParam("processinstanceid", processInstId);
		formFormShow.setCustomParam("taskdefinitionkey", nodeId);
		formFormShow.setCustomParam("personscence", participantscene);
		formFormShow.setCustomParam("personway", participantway);
		formFormShow.setCustomParam("nodetype", "UserTask");
		String nodeAssignValue = null;
		if(null != inMap.get("nodeassignvalues")) {
			nodeAssignValue = inMap.get("nodeassignvalues");
		}
		formFormShow.setCustomParam("nodeassignvalue", nodeAssignValue);
		// dataEntity and its type must not be null here.
		formFormShow.setCustomParam("formnum", dataEntity.getDataEntityType().getName());
        // The business key is passed as "formid". It is null when the entity has no primary key.
        String BusinessKey = null;
        Object pkValue = dataEntity.getPkValue();
        if (pkValue != null) {
            BusinessKey = String.valueOf(pkValue);
        }
        //设置parentpageid
        formFormShow.setCustomParam("parentPageId", inMap.get("parentPageId"));
        formFormShow.setCustomParam("formid", BusinessKey);
        formFormShow.setMultiSelect(true);
        formFormShow.setFormId("wf_tasknodehandlerlistf7");
        formFormShow.setCloseCallBack(closeCallBack);
        formFormShow.setShowFrequent(true);
		return formFormShow;
	}
	
	@Override
	public boolean hasTrueCondition(String expression,
			VariableScope variableScope) {
		assertInServiceAndLog("hasTrueCondition",expression,variableScope);
		RuntimeService runtimeService = getRuntimeService();
		// A missing runtime service means the engine has not started. This is reported as an
		// exception, not as false.
		if(runtimeService!=null){
			return runtimeService.hasTrueCondition(expression, variableScope);
		}else{
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
	}

	public void suspendProcessInstanceByUserId(Long userId,
			ILocaleString suspendReason) {
		// A userId of 0 is rejected just like null. For suspension, a reason is also required.
		if(userId==null || userId==0|| WfUtils.isEmpty(suspendReason)){
 			throw new WFIllegalArgumentException(ResManager.loadKDString("参数错误","WorkflowServiceImpl_43","bos-wf-engine",new Object[0]));
 		}
		getManagementService().suspendProcessInstanceAndRuleByUserId(userId, suspendReason);
	}

	public void activateProcessInstanceByUserId(Long userId) {
		if(userId==null || userId==0){
 			throw new WFIllegalArgumentException(ResManager.loadKDString("参数错误","WorkflowServiceImpl_43","bos-wf-engine",new Object[0]));
 		}
		getManagementService().activateProcessInstanceAndRuleByUserId(userId);
	}

	public List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
		return getTaskService().getProcessWindow(businessKey);
	}

	public List<Map<String, Object>> getProcessWindowRecords(Long procDefId,
			DynamicObject billObj) {
		return getTaskService().getProcessWindow(procDefId,billObj);
	}
	
	

    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe, Map<String, Object> dynInfo) {
		taskService = getTaskService();
		// The operator is the current request's user. A non-numeric user id in the context makes
		// parseLong throw.
		taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe, Long.parseLong(RequestContext.get().getUserId()), true, dynInfo);
	}
	
	public String taskCoordinate(Long taskId, List<Long> sendReceiverIds, ILocaleString sendMsg,Boolean sendSubscribe, Map<String, Object> dynInfo) {
 		taskService = getTaskService();
 		// The coordinating user is taken from the request context, the same way as in
 		// taskTransfer.
 		return taskService.taskCoordinateRequest(taskId, false, sendReceiverIds, sendMsg, Long.parseLong(RequestContext.get().getUserId()), sendSubscribe, dynInfo);
	}
	
	public void completeTask(String businessKey, String operatorKey, Long AuditorId, String opinionType, String opinionText, boolean checkTaskParticipant) {
		// Delegates with an empty, mutable parameter map.
		completeTask(businessKey, operatorKey, AuditorId, opinionType, opinionText, checkTaskParticipant, new HashMap<String, Object>());
	}
	
	public void completeTask(String businessKey, String operatorKey, Long AuditorId,
						  	 String opinionType, String opinionText, boolean checkTaskParticipant, Map<String, Object> pars) {
		assertInServiceAndLog(COMPLETETASK,businessKey,operatorKey,AuditorId,opinionType,opinionText);
		Long task=getTaskService().findCurTaskByBusinessKeyAndNodeId(businessKey, operatorKey,AuditorId,checkTaskParticipant);
		// A null task means no current task matched the key and node, or the auditor failed the
		// participant check when one was requested.
		if(task!=null){
			completeTask(task, AuditorId, opinionType, opinionText, pars);
		}else{
		    throw new KDBizException(ResManager.loadKDString("未找到对应的任务，或传递了不可用的用户。","WorkflowServiceImpl_18","bos-wf-engine",new Object[0]));
		}
	}

}
