package kd.bos.workflow.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.api.model.ValidateResultItem;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.service.TryTriggerProcessTask;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.validation.ValidationError;

import org.apache.commons.beanutils.MethodUtils;

public class WorkflowServiceImpl implements WorkflowService, IEventService {

	private Log logger = LogFactory.getLog(getClass());
	private RuntimeService runtimeService;
	private TaskService taskService;
	private RepositoryService repositoryService;
	private HistoryService historyService;
	private ManagementService managementService;
	
	private static final Object TRIGGEREVENTSUBSCRIPTJOB = "triggerEventSubscribeJobs";
	private static final String NUMBER = "number";
	private static final Object COMPLETETASK = "completeTaskInvoke";
	private static final String SUBJECTLIKESQL = " and ( b.fsubject like ? ) ";
	private static final String NAME = "name";
	private static final String NODEID = "nodeId";
	private static final String NEXTNODE = "nextNode";
	private static final String CONTENT = "content";
	private static final String EMPTYALLOW = "emptyallow";
	private static final String AFTERASSIGNNODE = "afterAssignNode";
	private static final String DATAENTITY = "dataentity";
	private static final String WF_TASKNODEHANDLERLISTF7 = "wf_tasknodehandlerlistf7";
	private static final String ALLINSTANCE = "all";
	private static final Object BATCHWITHDRAW = "bathWithdraw";
	private static final String ORDER_BY_DESC = "%s DESC";
	private static final String TRIGGERMODE_NEWSUBMIT = "newSubmit";
	private static final String TRIGGERMODE_EDITSUBMIT = "editSubmit";
	private static final String TRIGGERMODE_NEWANDEDITSUBMIT = "newAndEditSubmit";
	private static final ThreadLocal<String> threadLocalForWfs = ThreadLocals.create();

	@Override
	public RuntimeService getRuntimeService() {
		// Initialisation is attempted on every call while the field is null. The second check
		// turns a still-missing service into an "engine not started" error instead of returning
		// null.
		if (runtimeService == null){
			init();
		}
		if (runtimeService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return runtimeService;
	}

	@Override
	public RepositoryService getRepositoryService() {
		if (repositoryService == null){
			init();
		}
		if (repositoryService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return repositoryService;
	}
	
	@Override
	public HistoryService getHistoryService() {
		if (historyService == null){
			init();
		}
		if (historyService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return historyService;
	}

	@Override
	public TaskService getTaskService() {
		if (taskService == null){
			init();
		}
		if (taskService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return taskService;
	}
	
	@Override
	public ManagementService getManagementService() {
		if (managementService == null){
			init();
		}
		if (managementService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return managementService;
	}
	
	@Override
	public <T> T getService(Class<T> clazz){
		// runtimeService serves as the marker that init has run. Unlike the typed getters, no
		// error is thrown here if it is still null.
		if (runtimeService == null){
			init();
		}
		return ProcessEngines.getDefaultProcessEngine().getService(clazz);
	}
	
	public <T> T getJobManager(Class<T> clazz){
		if (runtimeService == null){
			init();
		}
		return ProcessEngines.getDefaultProcessEngine().getJobManager(clazz);
	}
	
	@Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        return ((ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).getMessageServiceConfigs();
    }

	/**
	 * Workflow Engine init
	 */
	protected void init() {
	    boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
	    // if can't run workflow, should throw an exception
	    if (!canRunWf){
	        throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
	    }
		try {
			if(!ProcessEngines.isInitialized()) {
				ProcessEngines.init();
			}
			// All five services are taken from the same default engine in one pass. The getters
			// rely on this when they test only their own field.
			repositoryService = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
			runtimeService = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
			historyService = ProcessEngines.getDefaultProcessEngine().getHistoryService();
			taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
			managementService = ProcessEngines.getDefaultProcessEngine().getManagementService();
		} catch (KDException e) { 
            throw e;
        } catch (Exception e) {
		    throw new KDException(e, WFErrorCode.engineStartErrored(), e.getMessage());
        }
	}
	
	/**
	 * 处理插件方法反射
	 * @param clazz
	 * @param method
	 * @return Object
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object invokeBizPlugin(String clazz, String method, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception ex) {
			if (ex instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) ex;
				Throwable t = ite.getTargetException();
				// The "%s" pattern is filled with the target's message, so the plugin's text
				// becomes the whole error message.
				throw new KDBizException(t, new ErrorCode("wf.invokeBizPlugin", "%s"), t.getMessage());
			}
			throw ex;
		}
		return result;
	}
	
	/**
	 * bec事件插件方法反射
	 * @param clazz
	 * @param methodName
	 * @return Object
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object invokeEventPlugin(String clazz, String methodName, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, methodName, args);
		} catch (Exception ex) {
			if (ex instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) ex;
				Throwable t = ite.getTargetException();
				throw new KDBizException(t, new ErrorCode("bec.invokeEventPlugin", "%s"), t.getMessage());
			}
			throw ex;
		}
		return result;
	}

	/**
	 * 表达式解析插件方法反射
	 * 
	 * @param clazz
	 * @param method
	 * @return Object
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object invokeParseExpression(String clazz, String method, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception ex) {
			if (ex instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) ex;
				Throwable t = ite.getTargetException();
				throw new KDBizException(t, new ErrorCode("wf.invokeParseExpression", "%s"), t.getMessage());
			}
			throw ex;
		}
		return result;
	}

	/**
	 * 单据关系插件方法反射
	 * @param clazz
	 * @param method
	 * @return Object
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object invokeBillRelationMethod(String clazz, String method, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception ex) {
			if (ex instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) ex;
				Throwable t = ite.getTargetException();
				throw new KDBizException(t, new ErrorCode("wf.invokeBillRelationMethod", "%s"), t.getMessage());
			}
			throw ex;
		}
		return result;
	}

	public void discardProcesses(List<Long> modelIds, boolean disableProcDefinition, boolean terminalProcInst) {
		getRepositoryService().discardProcesses(modelIds, disableProcDefinition, terminalProcInst);
	}

	public Long saveProcess(ProcessModel model) {
		return getRepositoryService().saveProcessModel(model);
	}

	public ProcPublishResult publishProcess(Long modelId, Map<String, Object> deploymentProperty) {
		String versionDescription = null;
		boolean ignoreValidateInfo = false;
		if (deploymentProperty != null) {
			versionDescription = (String) deploymentProperty.get("versionDescription");
			// Only a real Boolean.TRUE counts. A string "true" or an absent key leaves validation
			// strict.
			ignoreValidateInfo = Boolean.TRUE.equals(deploymentProperty.get("ignoreValidateInfo"));
		}
		ProcPublishResult result = new ProcPublishResult();
		RepositoryService service = getRepositoryService();
		ResourceEntity resource = service.getResourceByModelIdAndType(modelId, "graph_json");
		// With no graph_json resource there is nothing to validate, and publishing still goes
		// ahead.
		if (resource != null) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(resource.getData());
			List<ValidationError> errors = service.validateProcesses(bpmnModel, null);
			if (errors != null && !errors.isEmpty()) {
				boolean hasErrorInfo =false;
				for (ValidationError error : errors) {
					if (!"warning".equals(error.getInfoType())) {
						hasErrorInfo = true;
						break;
					}
				}

				// Warnings alone block publishing unless ignoreValidateInfo is set, and any
				// non-warning entry always blocks. For example, [warning, warning] with the flag
				// set proceeds to publish, while [warning, error] fails either way. When it fails,
				// every entry is reported, including the warnings.
				if (!ignoreValidateInfo || hasErrorInfo) {
					result.setSuccess(false);
					for (ValidationError error : errors) {
						ValidateResultItem item = new ValidateResultItem();
						item.setNodeId(error.getActivityId());
						item.setProperty(error.getProperty());
						item.setMessage(error.getInfo());
						item.setNodeName(error.getObjName());
						result.getValidateResult().add(item);
					}

					return result;
				}
			}
		} else {
			logger.debug(String.format("resource is null. %s", modelId));
		}
		
		Map<String, Map<String, Object>> deploymentProperties = new HashMap<String, Map<String, Object>>();
		Map<String, Object> config = new HashMap<String, Object>();
		if (WfUtils.isNotEmpty(versionDescription)) {
			config.put("versionDescription", versionDescription);
		}
		// These two flags are always set, whatever the caller passed; only versionDescription
		// comes from deploymentProperty.
		config.put("disableOtherProcess", true);
		config.put("disablePrevious", true);
		
		// The per-model config map is keyed by the model id as text, e.g. model 1001 gives key
		// "1001".
		deploymentProperties.put(String.valueOf(modelId), config);
		Long deploymentId = service.publish(new Long[] { modelId }, deploymentProperties);
		
		QFilter[] filters = new QFilter[] {
				new QFilter("deploymentid", "=", deploymentId) };
		List<ProcessDefinitionEntity> procDefEntities = service.findEntitiesByFilters(
				"wf_processdefinition", filters, "id", null);
		// The definition id is filled in only when the new deployment produced a definition. If
		// none did, procDefId stays unset.
		if (!procDefEntities.isEmpty()) {
			result.setProcDefId(procDefEntities.get(0).getId());
		}

		return result;
	}

	public void updateLatestProcessDefaultScheme(Long modelId) {
		getRepositoryService().updateLatestProcessDefaultScheme(modelId);
	}

	public ProcessModel getProcess(Long modelId) {
		return getRepositoryService().loadProcessModel(modelId);
	}

	public List<ProcessModel> getProcessesByEntityNumber(String entityNumber) {
		return getRepositoryService().getProcessesByEntityNumber(entityNumber);
	}

	public ProcessDefinitionInfo getProcessDefinitionInfoById(Long procDefId) {
		ProcessDefinitionEntity entity = (ProcessDefinitionEntity)getRepositoryService().findEntityById(procDefId,
				"wf_processdefinition",
				"id,name,key,version,enable,versionstate,entrabill,entrabillid,orgunitid,operation,type,modelid,resourceid,createdate,creatorid");
		if (entity != null) {
			ProcessDefinitionInfo info = getProcessDefinitionInfo(entity);
			ResourceEntity resource = (ResourceEntity)getRepositoryService().findEntityById(
					entity.getResourceId(), "wf_resource");
			// No-code flows are stored in workflow JSON and converted back to the no-code JSON
			// shape before being returned. Other types return the stored data unchanged.
			if (ModelType.NoCodeFlow.name().equals(info.getProcessType())) {
				info.setData(NoCodeFlowUtil.convertWorkflowJsonToNoCodeJson(JSONObject.parseObject(resource.getData())).toJSONString());
			} else {
				info.setData(resource.getData());
			}

			return info;
		}
		
		// An unknown definition id yields null rather than an error.
		return null;
	}

	public ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(Long procInstId) {
		HistoricProcessInstanceEntity hiProcInst = (HistoricProcessInstanceEntity)
				getRepositoryService().findEntityById(procInstId, "wf_hiprocinst", "processDefinitionId");
		// An unknown process instance yields null, the same as an unknown definition.
		if (hiProcInst == null) {
			return null;
		}

		return getProcessDefinitionInfoById(hiProcInst.getProcessDefinitionId());
	}

	private ProcessDefinitionInfo getProcessDefinitionInfo(ProcessDefinitionEntity entity) {
		ProcessDefinitionInfo info = new ProcessDefinitionInfo();
		info.setId(entity.getId());
		info.setModelId(entity.getModelId());
		info.setName(entity.getName());
		info.setNumber(entity.getKey());
		info.setVersion(entity.getVersion());
		info.setState(entity.getEnable());
		info.setVersionState(entity.getVersionState());
		info.setEntityNumber(entity.getEntraBill());
		info.setEntityId(entity.getEntraBillId());
		info.setOrgId(entity.getOrgUnitId());
		info.setOperation(entity.getOperation());
		info.setProcessType(entity.getType());
		info.setCreateDate(entity.getCreateDate());
		info.setCreatorId(entity.getCreatorId());
		
		return info;
	}
	
	public List<ProcessNode> getProcessNodes(String procType) {
		return getRepositoryService().getProcessNodes(procType);
	}

	public WFProcess getProcessInfo(DynamicObject bill, String operation) {
	    return getRepositoryService().getProcessInfo(bill, operation);
	}

    public List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
        // The "bill"/"operation" keys select lookup by business object. The overload below uses
        // "number"/"version" instead.
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("bill", bill);
        params.put("operation", operation);
        return getRepositoryService().getProcessElements(params);
    }

    public WFProcess getProcessInfo(String number, String version) {
        return getRepositoryService().getProcessInfo(number, version);
    }
    
    public List<WFFlowElement> getProcessElements(String number, String version) {
        final Map<String, Object> params = new HashMap<>(2);
        params.put(NUMBER, number);
        params.put("version", version);
        return getRepositoryService().getProcessElements(params);
    }
	
	public void addNodeTemplate(NodeTemplate template) {
		getRepositoryService().addNodeTemplate(template);
	}

	public void updateNodeTemplateInfo(String nodeTemplateNumber, Map<String, Object> nodeTemplateInfo) {
		getRepositoryService().updateNodeTemplateInfo(nodeTemplateNumber, nodeTemplateInfo);
	}

	public void tryTriggerProcess(String billId, String operation, String entityNumber, Map<String, Object> variable) {
		logger.debug(String.format("tryTriggerProcess,bill[%s],operation[%s],entityNumber[%s]",
				billId,operation,entityNumber));

		assertInServiceAndLog("tryTriggerProcess",billId,operation,entityNumber);
		TryTriggerProcessTask tryTrigger = new TryTriggerProcessTask();
		// The bill is loaded only when free-flow variables are given or a process exists for this
		// entity and operation. Otherwise the call returns without doing anything.
		if(FreeFlowUtil.isFreeFlow(variable) || tryTrigger.existProcess(entityNumber, operation)) {
			DynamicObject obj = WfUtils.findBusinessObject(billId, entityNumber);
			// A missing bill is an error here, not a silent skip.
			if (obj == null) {
				throw new KDBizException(ResManager.loadKDString("数据不存在。", "WorkflowServiceImpl_60", "bos-wf-engine",
						new Object[0]));
			}
			DynamicObject[] objs = new DynamicObject[] {obj};

			tryTriggerProcess(objs, operation, variable);
		}
	}
	
    public void tryTriggerProcessByProcNumber(String businessKey, String processNumber, String entityNumber, Map<String, Object> variables) {
	    logger.debug(String.format("tryTriggerProcessByProcNumber: entityNumber: %s, businessKey: %s, processNumber: %s", entityNumber, businessKey, processNumber));
		assertInServiceAndLog("tryTriggerProcessByProcNumber", entityNumber, businessKey, processNumber);
		
		// The checks run in a fixed order: the bill must exist, the process must exist and be
		// enabled, and the bill must not already be in a process. The first failure throws.
		DynamicObject obj = WfUtils.findBusinessObject(businessKey, entityNumber);
		if (obj == null) {
			throw new KDBizException(ResManager.loadKDString("数据不存在。", "WorkflowServiceImpl_60", "bos-wf-engine",
					new Object[0]));
		}
		
		// 流程不存在或未启用抛出异常
        QFilter[] filters = new QFilter[]{new QFilter("key", "=", processNumber), new QFilter("enable", "=", "enable")};
        boolean existProcess =QueryServiceHelper.exists("wf_processdefinition", filters);
        if (!existProcess) {
            throw new KDBizException("process does not exist or is not enabled.");
        }
		
        // 如果单据已经在流程中，则抛出异常
        boolean inProcess = this.getRuntimeService().inProcess(businessKey);
        if (inProcess) {
        	throw new KDBizException(String.format("the businessKey %s is already in process.", businessKey));
        }
	    DynamicObject[] objs = new DynamicObject[] {obj};
		tryTriggerProcessByProcNumber(objs, processNumber, variables);
    }
	
    public void tryTriggerProcessByEvent(String entityNumber, String[] billIds, String eventNumber,
            Map<String, Object> variables) {
        // TX.required joins the caller's transaction when there is one, so the commit listener
        // fires when that outer transaction ends.
        final TXHandle tx = TX.required();
        try {
            JobDAO dao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
            final List<JobEntity> jobs = getRuntimeService().tryTriggerProcessByEvent(entityNumber, billIds, eventNumber, variables);
            // The listener is registered only when jobs were produced. An empty or null result
            // commits nothing and sends nothing.
            if (jobs != null && !jobs.isEmpty()) {
                dao.insert(jobs, eventNumber, entityNumber);
                
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        if (rollbacked) {
                            logger.debug(String.format("rollback is true,don't send.%s",eventNumber));
                            return;
                        }
                        // 事务提交后将job发送到mq
                        JobUtil.sendJobToMQ(jobs);
                    }    
                });
            }
        } catch(Exception e) {
            // The transaction is marked for rollback before rethrowing, so the job rows inserted
            // so far are discarded and onEnded reports rollbacked as true.
            tx.markRollback();
            throw e;
        }
        finally {
            // Closing in finally ends the handle on both paths. Without it, the commit listener
            // would never run.
            tx.close();
        }
	}

	@Override
	public void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> variable) {
		// null is passed as the process number, so only the operation is given.
		tryTriggerProcess(objs, operation, null, variable);
	}
	
	public void tryTriggerProcessByProcNumber(DynamicObject[] objs, String processNumber,
			Map<String, Object> variables) {
		// null is passed as the operation, so only the process number is given.
		tryTriggerProcess(objs, null, processNumber, variables);
	}
	
}
