/*
 * Exposes the workflow and business-event engine to callers as one facade. Most public methods
 * check that workflow may run, log the call, obtain one of the engine services and delegate to it.
 * The five service fields are filled together by init on first use and then reused, and many
 * methods also reassign them through the getters. Process triggering and event subscription insert
 * job rows inside the caller's transaction and register commit listeners, which either send the
 * jobs to the message queue or park their ids in the per-thread WfJobThreadTruck. Task operations
 * that must not overlap take a cache lock keyed by scene and id, and release it in a finally
 * block.
 */
package kd.bos.workflow.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.ThreadLocals;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.api.model.ValidateResultItem;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.AssignPersonUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BillSummaryRebuildUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.process.ProcessInstData;
import kd.bos.workflow.engine.runtime.GetNextUseableUserTaskNodeUtil;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.service.TryTriggerProcessTask;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.validation.ValidationError;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 工作流服务实现类
 * 流程相关业务处理服务类
 *
 * Failures are reported in two ways. withdrawTransferTask returns error codes as map keys, while
 * the process-instance operations throw KDException. Several methods return an empty value instead
 * when the workflow engine is not configured.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {

	/**
	 * Instance logger named after the runtime class, so a subclass logs under its own name rather
	 * than this one.
	 */
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * 运行时流程引擎Service
	 */
	private RuntimeService runtimeService;
	/**
	 * 任务管理Service
	 */
	private TaskService taskService;
	/**
	 * Engine service fields stay null until init succeeds, and init fills all five at once from
	 * the same default engine; callers should reach them through the getters, which run init when
	 * the field is still null.
	 */
	private RepositoryService repositoryService;
	private HistoryService historyService;
	private ManagementService managementService;
	
	/**
	 * Used only as the label argument of assertInServiceAndLog. The label is printed as the method
	 * name in the invocation log, so it is declared as Object and only its string form matters.
	 */
	private static final Object TRIGGEREVENTSUBSCRIBEJOB = "triggerEventSubscribeJobs";
	/**
	 * Parameter key for the process number when getProcessElements is asked by number and version
	 * instead of by bill.
	 */
	private static final String NUMBER = "number";
	/**
	 * Invocation-log label shared by the task completion methods, so all their calls appear under
	 * one method name in the log.
	 */
	private static final Object COMPLETETASK = "completeTaskInvoke";
	/**
	 * SQL fragment for the legacy task-list queries. Its placeholder is bound to the subject
	 * wrapped in percent signs, so it matches anywhere in b.fsubject; e.g. subject travel binds
	 * %travel%.
	 */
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
	/**
	 * Invocation-log label used by both billUnsubmit and batchWithdraw, so the two batch withdraw
	 * entry points log under the same name.
	 */
	private static final Object BATCHWITHDRAW = "bathWithdraw";
	private static final String ORDER_BY_DESC = "%s DESC";
	private static final String TRIGGERMODE_NEWSUBMIT = "newSubmit";
	private static final String TRIGGERMODE_EDITSUBMIT = "editSubmit";
	private static final String TRIGGERMODE_NEWANDEDITSUBMIT = "newAndEditSubmit";
	// 表单单据汇总处理用
	private static final ThreadLocal<String> threadLocalForWfs = ThreadLocals.create();

	/**
	 * Lazily initialises every engine service on the first call. init throws
	 * workflowEngineNotConfiguration when workflow may not run, and the second null check turns a
	 * still-missing service into workflowEngineUnStarted.
	 */
	@Override
	public RuntimeService getRuntimeService() {
		if (runtimeService == null){
			init();
		}
		if (runtimeService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return runtimeService;
	}

	/**
	 * Same lazy pattern as getRuntimeService, applied to the repository service. A successful init
	 * also fills the other four service fields.
	 */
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
	
	/**
	 * Same lazy pattern for the history service; init fills every service field, so whichever
	 * getter runs first sets them all.
	 */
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

	/**
	 * Same lazy pattern for the task service. Many methods below assign its result back to the
	 * taskService field, which stores the same instance.
	 */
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
	
	/**
	 * Same lazy pattern for the management service, with the same two failure modes: not
	 * configured from init, not started from the null check.
	 */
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
	
	/**
	 * Uses runtimeService as the marker that init has run, then resolves the requested service
	 * type from the default engine instead of from the cached fields; so it gets no null check of
	 * its own.
	 */
	@Override
	public <T> T getService(Class<T> clazz){
		if (runtimeService == null){
			init();
		}
		return ProcessEngines.getDefaultProcessEngine().getService(clazz);
	}
	
	/**
	 * Same init guard as getService, but asks the default engine for a job manager of the given
	 * type.
	 */
	public <T> T getJobManager(Class<T> clazz){
		if (runtimeService == null){
			init();
		}
		return ProcessEngines.getDefaultProcessEngine().getJobManager(clazz);
	}
	
	/**
	 * Unlike the getters above, this does not call init first; it reads the configuration of the
	 * default engine directly and casts it to the implementation class to reach the message
	 * service list.
	 */
	@Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        return ((ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).getMessageServiceConfigs();
    }

	/**
	 * Workflow Engine init
	 */
	protected void init() {
	    // The configuration check comes before any engine access, so in an unconfigured
	    // environment init throws and every service field stays null.
	    boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
	    // if can't run workflow, should throw an exception
	    if (!canRunWf){
	        throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
	    }
		try {
			// The engine is started only when ProcessEngines reports it is not yet initialised;
			// later calls only reread the services from the running engine.
			if(!ProcessEngines.isInitialized()) {
				ProcessEngines.init();
			}
			// All five services come from the same default engine, so the fields stay consistent
			// with each other after one successful call.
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
		// Creates the plugin class by name through TypesContainer, then lets MethodUtils find and
		// invoke a method of that name whose parameters accept args.
		Object obj = TypesContainer.createInstance(clazz);
		// Starts as Boolean false but is always replaced by the invocation result when the call
		// succeeds, which is null for a void method.
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception ex) {
			// Reflection wraps exceptions thrown inside the plugin; those are unwrapped so the
			// plugin's own exception becomes the cause and its message the text of a
			// KDBizException under wf.invokeBizPlugin. Lookup and access failures are rethrown as
			// they are.
			if (ex instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) ex;
				Throwable t = ite.getTargetException();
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
		// Same reflective call as invokeBizPlugin, used for business-event plugins; only the error
		// code of the unwrapped failure differs.
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, methodName, args);
		} catch (Exception ex) {
			if (ex instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) ex;
				Throwable t = ite.getTargetException();
				// Failures thrown inside the event plugin surface under bec.invokeEventPlugin with
				// the plugin's message as the only argument.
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
		// Same reflective call for expression-parsing plugins; unwrapped plugin failures surface
		// under wf.invokeParseExpression.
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
		// Same reflective call for bill-relation plugins; unwrapped plugin failures surface under
		// wf.invokeBillRelationMethod.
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

	/**
	 * Passes both flags to the repository service unchanged; the repository decides what disabling
	 * definitions and terminating instances means for each model.
	 */
	public void discardProcesses(List<Long> modelIds, boolean disableProcDefinition, boolean terminalProcInst) {
		getRepositoryService().discardProcesses(modelIds, disableProcDefinition, terminalProcInst);
	}

	public Long saveProcess(ProcessModel model) {
		return getRepositoryService().saveProcessModel(model);
	}

	/**
	 * Validates the model's saved graph first and publishes only when validation allows it. On a
	 * validation stop the result carries every validation entry; otherwise it carries the id of
	 * the definition produced by the deployment.
	 */
	public ProcPublishResult publishProcess(Long modelId, Map<String, Object> deploymentProperty) {
		String versionDescription = null;
		// Without a property map the version description stays null and validation warnings block
		// publishing, because ignoreValidateInfo stays false.
		boolean ignoreValidateInfo = false;
		if (deploymentProperty != null) {
			versionDescription = (String) deploymentProperty.get("versionDescription");
			// Only a Boolean TRUE counts, so a string value such as "true" leaves the flag false.
			ignoreValidateInfo = Boolean.TRUE.equals(deploymentProperty.get("ignoreValidateInfo"));
		}
		ProcPublishResult result = new ProcPublishResult();
		RepositoryService service = getRepositoryService();
		// Validation works on the graph_json resource of the model; when no such resource exists,
		// validation is skipped, a debug line is logged and publishing goes ahead.
		ResourceEntity resource = service.getResourceByModelIdAndType(modelId, "graph_json");
		if (resource != null) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(resource.getData());
			List<ValidationError> errors = service.validateProcesses(bpmnModel, null);
			if (errors != null && !errors.isEmpty()) {
				// Any entry whose info type is not warning counts as a real error; e.g. two
				// warnings and one error set the flag at the third entry and the loop stops.
				boolean hasErrorInfo =false;
				for (ValidationError error : errors) {
					if (!"warning".equals(error.getInfoType())) {
						hasErrorInfo = true;
						break;
					}
				}

				// Publishing stops when warnings are not to be ignored or when a real error
				// exists, so ignoreValidateInfo only lets warning-only results through; e.g.
				// ignore on with one error still fails. All entries, warnings included, are copied
				// into the result.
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
		
		// The outer map is keyed by the model id in string form, matching the single id passed to
		// publish, and holds that model's deployment options.
		Map<String, Map<String, Object>> deploymentProperties = new HashMap<String, Map<String, Object>>();
		Map<String, Object> config = new HashMap<String, Object>();
		if (WfUtils.isNotEmpty(versionDescription)) {
			config.put("versionDescription", versionDescription);
		}
		// Every publish through this method asks the repository to disable other processes and
		// previous versions; only the version description is optional.
		config.put("disableOtherProcess", true);
		config.put("disablePrevious", true);
		
		deploymentProperties.put(String.valueOf(modelId), config);
		Long deploymentId = service.publish(new Long[] { modelId }, deploymentProperties);
		
		// Looks up the definition created by this deployment to report its id; if none is found
		// the result is returned without a definition id.
		QFilter[] filters = new QFilter[] {
				new QFilter("deploymentid", "=", deploymentId) };
		List<ProcessDefinitionEntity> procDefEntities = service.findEntitiesByFilters(
				"wf_processdefinition", filters, "id", null);
		if (!procDefEntities.isEmpty()) {
			// When several definitions share the deployment id, the first one returned is
			// reported.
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
		// Loads only the listed columns of the definition; resourceid is among them because the
		// definition's resource is fetched next.
		ProcessDefinitionEntity entity = (ProcessDefinitionEntity)getRepositoryService().findEntityById(procDefId,
				"wf_processdefinition",
				"id,name,key,version,enable,versionstate,entrabill,entrabillid,orgunitid,operation,type,modelid,resourceid,createdate,creatorid");
		if (entity != null) {
			ProcessDefinitionInfo info = getProcessDefinitionInfo(entity);
			// The resource is fetched by the id stored on the definition; its data is what the
			// caller receives as the process content.
			ResourceEntity resource = (ResourceEntity)getRepositoryService().findEntityById(
					entity.getResourceId(), "wf_resource");
			// No-code flows are stored in workflow JSON form, so their data is converted into the
			// no-code JSON shape before returning; other types return the stored data unchanged.
			if (ModelType.NoCodeFlow.name().equals(info.getProcessType())) {
				info.setData(NoCodeFlowUtil.convertWorkflowJsonToNoCodeJson(JSONObject.parseObject(resource.getData())).toJSONString());
			} else {
				info.setData(resource.getData());
			}

			return info;
		}
		
		// An unknown definition id gives null rather than an exception.
		return null;
	}

	public ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(Long procInstId) {
		// Resolves the definition through the wf_hiprocinst record of the instance, reading only
		// its definition id; an unknown instance id gives null.
		HistoricProcessInstanceEntity hiProcInst = (HistoricProcessInstanceEntity)
				getRepositoryService().findEntityById(procInstId, "wf_hiprocinst", "processDefinitionId");
		if (hiProcInst == null) {
			return null;
		}

		return getProcessDefinitionInfoById(hiProcInst.getProcessDefinitionId());
	}

	/**
	 * Field-by-field copy into the API model: the definition key becomes the number, the enable
	 * flag the state and the entra bill fields the entity number and id. Resource data is not set
	 * here.
	 */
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

    /**
     * Packs the bill and operation into a two-entry map under the keys bill and operation; the
     * number-and-version overload below fills number and version keys into the same repository
     * call instead.
     */
    public List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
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
		// Logs all three identifiers at debug level before the configuration check, so a rejected
		// call still leaves a trace.
		logger.debug(String.format("tryTriggerProcess,bill[%s],operation[%s],entityNumber[%s]",
				billId,operation,entityNumber));

		// Throws workflowEngineNotConfiguration before any lookup when workflow may not run.
		assertInServiceAndLog("tryTriggerProcess",billId,operation,entityNumber);
		TryTriggerProcessTask tryTrigger = new TryTriggerProcessTask();
		// The bill is loaded only when the variables ask for a free flow or a process exists for
		// this entity and operation; otherwise the call does nothing at all.
		if(FreeFlowUtil.isFreeFlow(variable) || tryTrigger.existProcess(entityNumber, operation)) {
			DynamicObject obj = WfUtils.findBusinessObject(billId, entityNumber);
			// A bill that cannot be found is a business error, not a silent skip.
			if (obj == null) {
				throw new KDBizException(ResManager.loadKDString("数据不存在。", "WorkflowServiceImpl_60", "bos-wf-engine",
						new Object[0]));
			}
			// Wraps the single bill so the array-based trigger path can be reused with the same
			// variables.
			DynamicObject[] objs = new DynamicObject[] {obj};

			tryTriggerProcess(objs, operation, variable);
		}
	}
	
    public void tryTriggerProcessByProcNumber(String businessKey, String processNumber, String entityNumber, Map<String, Object> variables) {
	    logger.debug(String.format("tryTriggerProcessByProcNumber: entityNumber: %s, businessKey: %s, processNumber: %s", entityNumber, businessKey, processNumber));
		// Logs with the entity number first, unlike the debug line above, and fails when workflow
		// may not run.
		assertInServiceAndLog("tryTriggerProcessByProcNumber", entityNumber, businessKey, processNumber);
		
		DynamicObject obj = WfUtils.findBusinessObject(businessKey, entityNumber);
		// A missing bill is rejected before the process definition is checked.
		if (obj == null) {
			throw new KDBizException(ResManager.loadKDString("数据不存在。", "WorkflowServiceImpl_60", "bos-wf-engine",
					new Object[0]));
		}
		
		// 流程不存在或未启用抛出异常
        QFilter[] filters = new QFilter[]{new QFilter("key", "=", processNumber), new QFilter("enable", "=", "enable")};
        // The process must be enabled under exactly this key; a disabled or unknown process is
        // rejected with a fixed English message.
        boolean existProcess =QueryServiceHelper.exists("wf_processdefinition", filters);
        if (!existProcess) {
            throw new KDBizException("process does not exist or is not enabled.");
        }
		
        // 如果单据已经在流程中，则抛出异常
        boolean inProcess = this.getRuntimeService().inProcess(businessKey);
        // Starting a second instance for a bill already in process is refused.
        if (inProcess) {
        	throw new KDBizException(String.format("the businessKey %s is already in process.", businessKey));
        }
	    // Reaches the shared private trigger with a null operation, so the process is chosen by
	    // its number alone.
	    DynamicObject[] objs = new DynamicObject[] {obj};
		tryTriggerProcessByProcNumber(objs, processNumber, variables);
    }
	
    public void tryTriggerProcessByEvent(String entityNumber, String[] billIds, String eventNumber,
            Map<String, Object> variables) {
        // Joins the caller's transaction or opens one. Jobs are inserted inside it and sent to the
        // message queue only after it commits, through the listener registered below.
        final TXHandle tx = TX.required();
        try {
            // JobDAO is resolved as a singleton registered in TypesContainer on first use, so
            // every call shares one instance.
            JobDAO dao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
            // The runtime service returns the jobs to create for the matching bills; an empty or
            // null list means nothing is inserted or sent.
            final List<JobEntity> jobs = getRuntimeService().tryTriggerProcessByEvent(entityNumber, billIds, eventNumber, variables);
            if (jobs != null && !jobs.isEmpty()) {
                dao.insert(jobs, eventNumber, entityNumber);
                
                // The listener runs when the transaction ends. On rollback the inserted job rows
                // are rolled back with it, so nothing is sent and only a debug line names the
                // event.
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
            // Any failure marks the transaction for rollback before rethrowing, so the job rows
            // inserted in it are discarded as well.
            tx.markRollback();
            throw e;
        }
        finally {
            // The handle is closed on every path, which completes or rolls back the transaction
            // according to the mark.
            tx.close();
        }
	}

	/**
	 * Operation-based trigger: delegates with no process number, so the process is chosen by the
	 * operation.
	 */
	@Override
	public void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> variable) {
		tryTriggerProcess(objs, operation, null, variable);
	}
	
	/**
	 * Number-based trigger: delegates with no operation, so the process is chosen by its number.
	 */
	public void tryTriggerProcessByProcNumber(DynamicObject[] objs, String processNumber,
			Map<String, Object> variables) {
		tryTriggerProcess(objs, null, processNumber, variables);
	}


	private void tryTriggerProcess(final DynamicObject[] objs, final String operation,final String procNumber, final Map<String, Object> variable) {
		// Logs the bill count instead of the bills, and a null array is logged as null before
		// returning below.
		assertInServiceAndLog("tryTriggerProcess",objs == null?null:objs.length,operation,variable);
		if (objs == null || objs.length == 0) {
			logger.debug(String.format("obj is null for [%s]", operation));
			return;
		}
		// Keying by primary key string drops duplicate bills; e.g. three objects where two share
		// pk 100 give two entries, and the later object of the pair is kept.
		Map<String, DynamicObject> objsMap = new HashMap<String, DynamicObject>(objs.length);
		for (DynamicObject o : objs) {
			objsMap.put(o.getPkValue().toString(), o);
		}
		final List<String> pks = new ArrayList<>(objsMap.keySet());
		// The entity number comes from the first object, so every object in the array must belong
		// to the same entity type.
		final String entityNumber = objs[0].getDataEntityType().getName();
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		// Only the bills returned by createTableAndFilter go on to the engine; the others are not
		// triggered in this call.
		Collection<DynamicObject> insertObjs = dao.createTableAndFilter(operation, entityNumber, objsMap);
		RuntimeService rs = getRuntimeService();
		// Takes the _fromOperation_ entry through WfUtils.pop before the engine sees the
		// variables; whether a non-null value is found decides deferred sending below.
		final Object fromOperation = WfUtils.pop(variable, "_fromOperation_");
		if (runtimeService != null) {
			// The engine returns one job per process start to perform; an empty or null list means
			// no process matched and nothing is inserted.
			final List<JobEntity> jobs = rs.tryTriggerProcess(
					insertObjs.toArray(new DynamicObject[insertObjs.size()]), operation, procNumber, variable);
			if (jobs != null && !jobs.isEmpty()) {
				dao.insert(jobs, operation, entityNumber);
				// Marker key per entity and operation; e.g. entity demo_bill and operation submit
				// give release-wfJobMsg-demo_bill-submit.
				final String key = String.format("release-wfJobMsg-%1$s-%2$s", entityNumber, operation);
				// When deferred, job ids are collected in the thread truck instead of being sent to MQ at commit.
				final boolean ifSendNotDirectly = WfConfigurationUtil.ifSendMqDirect() ? false
						: fromOperation != null;
				// Deferral applies only when direct MQ sending is switched off and the call came
				// from an operation; with direct sending on, the jobs always go to the queue at
				// commit.
				if (ifSendNotDirectly) {
					// The value "false" marks this batch as not yet released. If the value under
					// the key is no longer "false" when the transaction ends, the listener sends
					// the jobs directly instead of deferring them.
					WfJobThreadTruck.put(key, "false");
					logger.debug(key);
				}

				TX.addCommitListener(new CommitListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onEnded(boolean rollbacked) {
						if (!rollbacked) {
							// After a commit the bill keys are recorded under the entity number
							// with WfCacheHelper.putAddressPks, whichever sending path follows.
							WfCacheHelper.putAddressPks(entityNumber, pks);
							if (ifSendNotDirectly && "false".equalsIgnoreCase((String) WfJobThreadTruck.get(key))) {
								WfJobThreadTruck.remove(key);
								// Deferred jobs collect in one wfJobMsg map per thread, job id to
								// job source, so batches from several triggers on the same thread
								// add to the same map; an existing map is extended, not replaced.
								Map<Long, String> wfJobMsg = (Map<Long, String>) WfJobThreadTruck.get("wfJobMsg");
								if (wfJobMsg == null) {
									wfJobMsg = new HashMap<Long, String>(jobs.size());
								}
								for (JobEntity job : jobs) {
									wfJobMsg.put(job.getId(), job.getSource());
								}
								WfJobThreadTruck.put("wfJobMsg", wfJobMsg);
								logger.debug(String.format("workflow onEnded %s", WfUtils.mapToStr(wfJobMsg)));
							} else {
								// Clears any leftover marker before sending at once, so a later
								// listener for the same key does not find it.
								if (WfJobThreadTruck.exists(key)) {
									WfJobThreadTruck.remove(key);
								}

								// Direct path: every job of this batch is sent to the queue after
								// the commit.
								JobUtil.sendJobToMQ(jobs);
							}
						} else {
							// On rollback the marker is removed and nothing is sent; the debug
							// line lists the keys of the bills whose trigger was rolled back.
							if (WfJobThreadTruck.exists(key)) {
								WfJobThreadTruck.remove(key);
							}
							logger.debug("entityNumber:" + entityNumber + "+pks:" + WfUtils.listToString(pks, ",")
									+ " error！");
						}
					}

				});
			}
		} else {
			// Reached only when the runtime service field is null after getRuntimeService, which
			// reports the engine as not started.
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		objsMap = null;
	}

	private Map<String, String> existEvent(String evtNumber) {
		Map<String, String> eventParams = null;
		// Cache first: a cached map counts only when it holds an id; otherwise the database is
		// queried and its row is written into that same map.
		if (StringUtils.isNotEmpty(evtNumber)) {
			eventParams = EvtCacheHelper.getCacheEventMap(evtNumber);
			if (eventParams != null && eventParams.size() > 0) {
				if (eventParams.get("id") != null)
					return eventParams;
			}
		}
		String appid = "";
		// Reads one active subscription joined to an active event with this number, returning the
		// event id, type and source app id.
		String sql = "select top 1 b.ftype ftype, b.fsource fsource, b.fid fid from t_evt_subscription a INNER JOIN t_evt_event b on a.FEVENT = b.fid where a.FSTATUS = '1' and a.feventnumber = ? AND b.FSTATUS = '1'";

		try (DataSet ds = DB.queryDataSet("be.event", DBRoute.workflow, sql, new Object[]{evtNumber});) {
			Iterator<Row> iter = ds.iterator();
			// With top 1 at most one row is read. When no map came from the cache, a new map is
			// created for the row.
			while (iter.hasNext()) {
				Row row = iter.next();
				if (eventParams == null)
					eventParams = new HashMap<String, String>();
				appid = row.getString("fsource");
				eventParams.put("id", row.getString("fid"));
				eventParams.put("type", row.getString("ftype"));
			}
		}
		// When no row was found and no cached map existed, the method returns null and nothing is
		// cached.
		if ((eventParams != null) && (eventParams.size() > 0)) {
			// The source app id is translated to an app number and stored under source; a blank id
			// or an id without an app number leaves source out.
			if ((appid != null) && (appid.trim().length() > 0)) {
				String appNum = BizAppServiceHelp.getAppNumByAppId(appid);
				if (WfUtils.isNotEmpty(appNum)) {
					eventParams.put("source", appNum);
				}
			}
			// The filled map is cached under the event number, so later calls for the same event
			// skip the query.
			EvtCacheHelper.addCacheEventMap(evtNumber, eventParams);
			return eventParams;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object triggerEventSubscribe(String eventNumber, String json) {
		// Checks that workflow may run and logs the event number and payload before anything else;
		// an unconfigured engine throws instead of returning a fail result.
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIBEJOB,eventNumber,json);
			StringBuilder sb = new StringBuilder();
			// sb collects a trace of this call; it is written to the log only when a runtime
			// exception is caught below.
			sb.append(
					String.format(ResManager.loadKDString("开始执行triggerEventSubscribe：%s", "WorkflowServiceImpl_63",
							"bos-wf-engine", new Object[0]), System.currentTimeMillis()));
			TriggerEventResult result = new TriggerEventResult();
			try {
				// An unknown event, or one without an active subscription, ends as a fail result
				// rather than an exception.
				Map<String, String> eventParams = existEvent(eventNumber);
				if ((eventParams == null) || (eventParams.isEmpty())) {
					result.setType("fail");
					result.setDesc(
							String.format(
									ResManager.loadKDString("未找到事件编码为“%s”的事件，或未启用服务。！", "WorkflowServiceImpl_44",
											"bos-wf-engine", new Object[0]),
									new Object[] { eventNumber }));
					return result;
				}

				// Custom events carry their data in the json argument and are dispatched as one
				// jsonEvent job; every other type goes through the entity path further down.
				if ("custom".equals(eventParams.get("type"))) {
					sb.append(String.format(
							ResManager.loadKDString("自定义事件【%1$s】被触发，参数【%2$s】；", "WorkflowServiceImpl_25",
									"bos-wf-engine", new Object[0]),
							new Object[] { eventNumber, json }));

					assertInServiceAndLog(TRIGGEREVENTSUBSCRIBEJOB, eventNumber, json);
					// A custom event without payload ends as a fail result with a fixed English
					// description.
					if (WfUtils.isEmpty(json)) {
						result.setType("fail");
						final String info = "has not event source data for[" + eventNumber + "] ! ";
						result.setDesc(info);
						logger.debug(info);
						return result;
					}
					// The event job manager lives on the engine configuration, reached by casting
					// to the implementation class.
					ProcessEngineConfigurationImpl impl = (ProcessEngineConfigurationImpl) ProcessEngines
							.getDefaultProcessEngine().getProcessEngineConfiguration();

					EvtJobManager jobManager = impl.getEvtJobManager();
					List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();

					// Job parameters name the event, carry the raw payload and the subscribed
					// event id, and, when known, the app number that owns the event.
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("eventType", "jsonEvent");
					params.put("eventNumber", eventNumber);
					params.put("json", json);
					params.put("eventParamsId", eventParams.get("id"));
					String appNum = eventParams.get("source");
					if ((appNum != null) && (appNum.trim().length() > 0)) {
						sb.append(String.format("triggerEventSubscribeAppId--[%s]", appNum));
						params.put("appNumForSubApp", appNum);
					}

					// The dispatch job is built from params with no variables, then gets an id
					// generated for evt_job before it is stored.
					EvtJobEntity job = jobManager.createEventDispatchJob(params, null);
					Long id = ORM.create().genLongId("evt_job");
					job.setId(id);

					// The job's business key is the first key of a comma-separated businesskey
					// value; e.g. "101,102" gives 101 and "101" gives 101. Without that field the
					// key stays unset.
					JSONObject jobj = JSON.parseObject(json);
					if (jobj != null) {
						String businesskeys = jobj.getString("businesskey");
						if ((businesskeys != null) && (businesskeys.trim().length() > 0)) {
							if (businesskeys.contains(",")) {
								String[] pk = businesskeys.split("\\,");
								if ((pk.length > 0) && (pk[0] != null))
									job.setBusinessKey(pk[0]);
							} else {
								job.setBusinessKey(businesskeys);
							}
						}
					}

					jobs.add(job);
					// Stamps the job with the event biz key worked out for jsonEvent and with the
					// trace id of the current request.
					dealEventShower(params, job, sb, "jsonEvent");
					sb.append(String.format(
							ResManager.loadKDString("生成事件分发job【%d】。", "WorkflowServiceImpl_27", "bos-wf-engine",
									new Object[0]),
							new Object[] { job.getId() }));

					// Insert and listener registration run inside a required transaction, so
					// sending waits for its commit; a failure marks rollback and is rethrown to
					// the outer catch.
					TXHandle tx = TX.required();
					try {
						// The payload is read again as a map only for entityNumber and appId,
						// which choose the database route of the job rows.
						Map<String, Object> evtData = (Map<String, Object>)
								SerializationUtils.fromJsonString(json, Map.class);
						// The operation passed is empty, so sendAndInsertEventJobs never defers
						// this job; custom event jobs always go to the queue at commit or at once.
						sendAndInsertEventJobs("", (String) evtData.get("entityNumber"), jobs, sb,
								(String) evtData.get("appId"));
					} catch (Exception e) {
						tx.markRollback();
						throw e;
					} finally {
						if (tx != null)
							tx.close();
					}
					result.setType("success");
					return result;
				}
				// Non-custom events need a json payload holding both businesskey and entityNumber;
				// otherwise the result is fail with a localized reason.
				if (WfUtils.isEmpty(json)) {
					result.setType("fail");
					final String errorInfo = ResManager.loadKDString("参数为空。", "WorkflowServiceImpl_38",
							"bos-wf-engine", new Object[0]);
					result.setDesc(errorInfo);
					sb.append(errorInfo);
				} else {
					Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(json,
							Map.class);
					String businesskey = (String) map.get("businesskey");
					String entityNumber = (String) map.get("entityNumber");
					if ((WfUtils.isEmpty(businesskey)) || (WfUtils.isEmpty(entityNumber))) {
						result.setType("fail");
						final String errorInfo = ResManager.loadKDString(
								"参数错误，没有实体编码（entityNumber）和主键（businesskey）。",
								"WorkflowServiceImpl_39", "bos-wf-engine", new Object[0]);
						result.setDesc(errorInfo);
						sb.append(errorInfo);
					} else {
						// success is set before the jobs are created; if creation throws, the
						// catch below replaces it with fail.
						result.setType("success");
						triggerEventSubscribeJobs(eventNumber, businesskey, entityNumber);
					}
				}
				return result;
			} catch (RuntimeException e) {
				sb.append(ResManager.loadKDString("出现error，【/r/n", "WorkflowServiceImpl_28", "bos-wf-engine",
						new Object[0])).append(WfUtils.getExceptionStacktrace(e)).append("/r/n】");
				logger.error(sb.toString());

				result.setThrowable(e);
				result.setType("fail");
				result.setDesc(e.getMessage());
			}
		return result;
	}

	/**
	 * Sets the job's biz key from the auxiliary registered for the event type, computed from
	 * params, and its source trace id from the current request context.
	 */
	private void dealEventShower(Map<String, Object> params, EvtJobEntity job, StringBuilder sb, String eventType) {
		String traceId = RequestContext.get().getTraceId();
		String eventBizkey = EventAuxiliaryFactory.getEventAuxiliary(eventType).getEventBizKey(params);
		job.setBizKey(eventBizkey);
		job.setSrcTraceId(traceId);
	}

	/**
	 * Loads the bill by key and entity type, then uses the overload that checks for an active
	 * subscription before creating the job.
	 */
	public void triggerEventSubscribeJobs(String eventNumber, String businessKey, String entityNumber) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIBEJOB, eventNumber, businessKey, entityNumber);
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[]{businessKey}, type);
		triggerEventSubscribeJobs(eventNumber, objs);
	}

	@Override
	public void triggerEventSubscribeJobs(DynamicObject[] objs, String operation, Map<String, Object> variable) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIBEJOB,objs == null?null:objs.length,operation,variable);
		if (objs != null && objs.length > 0) {
			String entityNumber = objs[0].getDataEntityType().getName();
			String eventNumber = String.format("%s.%s", entityNumber, operation);
			triggerEventSubscribeJobs(eventNumber, objs, variable);
		}
	}

	/**
	 * Returns quietly when no active subscription exists for entity.operation, so the bill is not
	 * loaded in that case.
	 */
	public void triggerEventSubscribeJobs(String businessKey, String operation, String entityNumber,
			Map<String, Object> variable) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIBEJOB,businessKey,entityNumber,operation,variable);
		String eventNumber = String.format("%s.%s", entityNumber, operation);
		if (WfUtils.isEmptyForMap(existEvent(eventNumber))) {
			return;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		triggerEventSubscribeJobs(eventNumber, BusinessDataServiceHelper.load(new Object[]{businessKey}, type), variable);
	}

	/**
	 * A null or empty event number skips the subscription check and goes straight to job creation;
	 * otherwise a missing subscription only logs at debug level.
	 */
	public void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs) {
		if (StringUtils.isNotEmpty(eventNumber)) {
			Map<String, String> eventParams = existEvent(eventNumber);
			if ((eventParams == null) || (eventParams.size() < 1)) {
				String info = "has not event source data for[" + eventNumber + "] ! ";
				logger.debug(info);
				return;
			}
		}
		triggerEventSubscribeJobs(eventNumber, objs, null);
	}

	/**
	 * Creates one entity-event dispatch job for all bills of the array and stores it through
	 * sendAndInsertEventJobs; any runtime failure becomes a KDBizException.
	 */
	private void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs,
			Map<String, Object> variable) {
		StringBuilder sb = new StringBuilder();
		long begin = System.currentTimeMillis();
		sb.append(
				String.format(ResManager.loadKDString("开始执行triggerEventSubscribeJobs：%s", "WorkflowServiceImpl_65",
						"bos-wf-engine", new Object[0]), begin));
		try {
			ProcessEngineConfigurationImpl impl = (ProcessEngineConfigurationImpl) ProcessEngines
					.getDefaultProcessEngine().getProcessEngineConfiguration();
			EvtJobManager jobManager = impl.getEvtJobManager();

			// Needs at least one object; the entity number is taken from the first.
			String entityNumber = objs[0].getDataEntityType().getName();
			List<String> pkVals = new ArrayList<String>(objs.length);
			// pkVal ends as the last object's key, which becomes the job's business key, while
			// businesskeys carries every key.
			String pkVal = "";
			for (DynamicObject obj : objs) {
				pkVal = String.valueOf(obj.getPkValue());
				pkVals.add(pkVal);
			}
			// The operation is the second dot-separated part; e.g. demo_bill.save gives save. An
			// event number without a dot fails here with an index error, which the catch below
			// wraps.
			String operation = eventNumber.split("\\.")[1];

			sb.append(String.format(
					ResManager.loadKDString("苍穹事件【%1$s】被触发，实体编码【%2$s】，pk【%3$s】，操作【%4$s】；",
							"WorkflowServiceImpl_29", "bos-wf-engine", new Object[0]),
					new Object[] { eventNumber, entityNumber, WfUtils.listToString(pkVals, ","), operation }));

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("eventType", "entityEvent");
			params.put("eventNumber", eventNumber);
			params.put("entityNumber", entityNumber);
			params.put("businesskeys", pkVals);
			params.put("operation", operation);
			// One dispatch job covers the whole batch; the caller's variables go into it.
			EvtJobEntity job = jobManager.createEventDispatchJob(params, variable);
			job.setBusinessKey(pkVal);
			List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();

			Long id = ORM.create().genLongId("evt_job");
			job.setId(id);
			dealEventShower(params, job, sb, "entityEvent");
			jobs.add(job);
			sb.append(String.format(
					ResManager.loadKDString("生成事件分发job【%d】。", "WorkflowServiceImpl_27", "bos-wf-engine",
							new Object[0]),
					new Object[] { id }));

			// appId is empty here, so the route comes from the entity metadata.
			sendAndInsertEventJobs(operation, entityNumber, jobs, sb, "");
		} catch (RuntimeException e) {
			sb.append(
					String.format(ResManager.loadKDString("出现异常，原因：%s。", "WorkflowServiceImpl_32",
							"bos-wf-engine", new Object[0]), new Object[] { WfUtils.getExceptionStacktrace(e) }));

			// Failures become a KDBizException with code triggerEventError and the cause's
			// message; the trace collected in sb is not logged on this path.
			throw new KDBizException(e, new ErrorCode("triggerEventError", e.getMessage()), new Object[]{String.format(
					ResManager.loadKDString("触发事件失败，原因：%s", "WorkflowServiceImpl_332", "bos-wf-engine",
							new Object[0]),
					new Object[]{e.getMessage()})});
		}

	}


	/**
	 * Stores the event jobs on the right database route and arranges their sending for when the
	 * current transaction ends.
	 */
	private void sendAndInsertEventJobs(String operation, String entityNumber, List<EvtJobEntity> jobs, StringBuilder sb, String appId) throws RuntimeException
    {
        try{
            EvtJobDAO dao = (EvtJobDAO)TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
            // Route precedence: the entity's own route when an entity number is given, else the
            // app's route when an app id is given, else the workflow route.
            String dbRoute = DBRoute.workflow.getRouteKey();
            if (WfUtils.isNotEmpty(entityNumber)) {
            	 MainEntityType entity = MetadataServiceHelper.getDataEntityType(entityNumber);
                 dbRoute = entity.getDBRouteKey();
            }else if(WfUtils.isNotEmpty(appId)){
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                dbRoute = appMeta.getAppElement().getDbRoute();
            }
            // Jobs are inserted on the chosen route; a null entity number is stored as an empty
            // string.
            dao.insert(jobs, operation, WfUtils.isEmpty(entityNumber) ? "" : entityNumber, dbRoute);
            // Reports the number of jobs for this entity as a devops indicator with the current
            // time.
            IndicatorInfo indicatorInfo = new IndicatorInfo("businessEventEntityNumber" , entityNumber , jobs.size());
            indicatorInfo.addToSpecialProperty("createDate" , WfUtils.now());
            WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
            sb.append(String.format(ResManager.loadKDString("jobs入库【%s】；", "WorkflowServiceImpl_33", "bos-wf-engine", new Object[0]), dbRoute));
            // An empty route key falls back to the workflow route for the deferred message text.
            DBRoute dbRoutePass = DBRoute.workflow;
            if(WfUtils.isNotEmpty(dbRoute)){
                dbRoutePass=DBRoute.of(dbRoute);
            }
            final DBRoute dbRoutes=dbRoutePass;
            final String key=String.format("release-evtJobMsg-%1$s-%2$s", entityNumber,operation);
            // Deferral needs direct sending switched off, a non-blank operation and at least one
            // job; custom event calls pass an empty operation, so they never defer.
            final boolean ifSendNotDirectly= WfConfigurationUtil.ifSendMqDirect()?false:(operation != null && operation.trim().length() > 0 && jobs!=null && jobs.size() > 0);
            if(ifSendNotDirectly){
    			WfJobThreadTruck.put(key, "false");
    		}
            TX.addCommitListener(new CommitListener()
            {
                public void onEnded(boolean rollbacked)
                {
                    if(rollbacked){
                    	// On rollback the marker for this key is removed and no message is sent.
                    	logger.debug(String.format("rollback is true,don't send.%s", operation));
                    	if(WfJobThreadTruck.exists(key)){
                    		WfJobThreadTruck.remove(key);
                    	}
                    	return;
                    }
                    if(ifSendNotDirectly && "false".equalsIgnoreCase((String)WfJobThreadTruck.get(key))){//事务+配置同时开启 才发延迟mq
                    	WfJobThreadTruck.remove(key);
                    	// Deferred event jobs collect in one evtJobMsg map per thread; an existing
                    	// map is extended.
                    	Map<Long,String> evtJobMsg=(Map<Long,String>)WfJobThreadTruck.get("evtJobMsg");
                    	if(evtJobMsg==null){
                    		evtJobMsg=new HashMap<Long,String>();
                    	}
                    	// Only the first job is recorded, with a value of route key and sub-app
                    	// number joined by a comma, e.g. "wf,demoapp"; both callers in this class
                    	// pass exactly one job.
                    	evtJobMsg.put(jobs.get(0).getId(), String.format("%1$s,%2$s", dbRoutes.getRouteKey(),jobs.get(0).getAppNumForSubApp()));
                    	WfJobThreadTruck.put("evtJobMsg", evtJobMsg);
                    	logger.debug(String.format("bec onEnded %s", WfUtils.mapToStr(evtJobMsg)));
                    }else{
                    	if(WfJobThreadTruck.exists(key)){
                    		WfJobThreadTruck.remove(key);
                    	}
                    	// Direct path: every job goes out through sendMqDirect once the
                    	// transaction has ended without rollback.
                    	JobUtil.sendMqDirect(jobs);
                    }
                }
            });
        }catch(Exception e){
        	//未开启事务-立即发送
        	if("No transaction exists(ensure call begin before).".equals(e.getMessage())){
        		// The message is compared exactly, so only that wording of the missing-transaction
        		// error leads to immediate sending; any other failure is rethrown.
        		JobUtil.sendMqDirect(jobs);
        		return;
        	}
            throw e;//NOSONAR.
        }
    }

	public void updateParticipant(Long taskId, List<Long> userIds)
	{
		assertInServiceAndLog("updateParticipant", taskId,userIds);
		// Lock key per task, e.g. task 42 gives wf/updateparticipant/42. A concurrent call for the
		// same task finds the key taken and returns without changing anything.
		String markId = String.format("wf/updateparticipant/%s", taskId);
		boolean flag = false;
		try {
			if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
				flag = true;
				taskService = getTaskService();
				// Participants are replaced through an admin transfer to the comma-joined user ids
				// with an empty opinion.
				taskService.adminTransferTasks(String.valueOf(taskId), WfUtils.listToString(userIds, ","), new LocaleString(""), false);
			}
		} finally {
			// Only the call that took the lock releases it, so a skipped call cannot free another
			// caller's lock.
			if(flag) {
				WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
			}
		}
		
	}
	
	/**
	 * 通过businesskey获取下一节点的审批人
	 * 
	 * @param businessKey 业务主键
	 * @return 下一用户任务节点信息列表，出错时为空列表
	 */
	public List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey)
	{
	    try {
	    	// Any failure, including an unconfigured engine, gives an empty list instead of an
	    	// exception.
	    	assertInServiceAndLog("getNextUserTaskNode", businessKey);
	        return this.getTaskService().getNextUserTaskNode(businessKey);
        }
        catch (Exception e)
        {
        	return Collections.<Map<String, Object>>emptyList();
        }
	}
	

	/**
	 * 批量完成普通任务
	 * 
	 * @param variables
	 *          Map<任务ID, Map<String, Object> 流程变量>
	 */
	public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables)
	{
		// Iterates over a copy of the keys. Each value map must be non-null, and its terminal
		// entry, when present, must be a String.
		Long[] taskids = variables.keySet().toArray(new Long[] {});
		for (Long taskid : taskids) {
			Map<String, Object> map = variables.get(taskid);
			// Tasks without a terminal are marked as coming from api; an existing value is kept.
			if(WfUtils.isEmpty((String)map.get("terminal"))) {
				map.put("terminal", "api");
			}
			variables.put(taskid, map);
		}
		// The configuration check runs after the variables were changed, so the terminal defaults
		// are written even when workflow may not run.
		this.assertInServiceAndLog(COMPLETETASK, variables);
		getTaskService().batchCompleteCompositeTasks(variables);
	}

    /**
     * 判断是否可以撤回
     *
     * @param objs 单据
     * @return 按撤回情况分组的单据主键
     */
    public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
        try {
            // When workflow is not configured every bill is reported under notInProcess instead of
            // failing; any other KDException propagates.
            this.assertInServiceAndLog("canWithdraw", objs);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                Map<String, List<String>> notInProcessAndWfCanUnSubmit = new HashMap<>();
                List<String> pks = new ArrayList(10);
                DynamicObject[] objArray = objs;
                int length = objs.length;

                for(int i = 0; i < length; ++i) {
                    DynamicObject o = objArray[i];
                    pks.add(o.getPkValue().toString());
                }

                notInProcessAndWfCanUnSubmit.put("notInProcess", pks);
                return notInProcessAndWfCanUnSubmit;
            }

            throw e;
        }

        // Stores the task service in the field before delegating; the grouping of bills by
        // withdraw outcome comes from the task service.
        this.taskService = this.getTaskService();
        return this.taskService.canWithdraw(objs);
    }

    /**
     * 指定单据的撤回
     */
    public void withdraw(DynamicObject obj, String operationName) {
        try {
            // Does nothing when workflow is not configured; other configuration errors propagate.
            assertInServiceAndLog("withdraw", obj);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            } else {
                throw e;//NOSONAR.
            }
        }

        // The null check runs after logging, so a null bill still appears in the invocation log
        // before the error.
        if (obj == null) {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }

        String businessKey = obj.getPkValue().toString();
        this.taskService = this.getTaskService();
        this.runtimeService = this.getRuntimeService();
        // Old withdraw mode withdraws the whole process when the bill is in one; the new mode
        // first asks canWithdraw and acts on the group the bill falls into.
        if (WfConfigurationUtil.userOldWithdraw()) {
            boolean inProcess = this.runtimeService.inProcess(businessKey);
            if (inProcess) {
                this.taskService.withdrawProcess(businessKey, operationName);
            }

        } else {
            Map<String, List<String>> ret = this.taskService.canWithdraw(new DynamicObject[]{obj});
            Map<String, Object> params = new HashMap(2);
            List inProcessPks;
            // A normal withdraw takes precedence; the abandon branch runs only when the normal
            // group is missing or empty.
            if (ret.get("wfCanWithdraw") != null && !ret.get("wfCanWithdraw").isEmpty()) {
                inProcessPks = ret.get("wfCanWithdraw");
                Iterator iterator = inProcessPks.iterator();

                while(iterator.hasNext()) {
                    String businesskey = (String)iterator.next();
                    this.getTaskService().unsubmitBillAndProc(businesskey, params);
                }
            } else if (ret.get("wfCanWithdrawByAbandonProc") != null && !ret.get("wfCanWithdrawByAbandonProc").isEmpty()) {
                // withdrawType abandon tells unsubmitBillAndProc to withdraw by abandoning the
                // process.
                params.put("withdrawType", "abandon");
                inProcessPks = ret.get("wfCanWithdrawByAbandonProc");
                Iterator abandonIterator = inProcessPks.iterator();

                while(abandonIterator.hasNext()) {
                    String businesskey = (String)abandonIterator.next();
                    this.getTaskService().unsubmitBillAndProc(businesskey, params);
                }
            } else {
                // When neither withdraw is possible, causes arrive as key_reason strings; e.g.
                // 1001_running maps bill 1001 to running, and an entry with more than one
                // underscore is skipped.
                List<String> causes = ret.get("notWithdrawCause");
                if (causes != null) {
                    Map<String, String> notWithdrawCause = new HashMap();
                    Iterator it = causes.iterator();

                    while(it.hasNext()) {
                        String cause = (String)it.next();
                        String[] arr = cause.split("_");
                        if (arr.length == 2) {
                            notWithdrawCause.put(arr[0], arr[1]);
                        }
                    }

                    // Only a cause for this bill raises canNotWithdraw; without one the method
                    // returns quietly.
                    String cause = notWithdrawCause.get(businessKey);
                    if (WfUtils.isNotEmpty(cause)) {
                        throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{cause});
                    }
                }

            }
        }
    }

    public void billUnsubmit(DynamicObject[] objs, String operationName, Map<String, Object> params) {
        try {
            // Unconfigured workflow makes the call a no-op; other configuration errors propagate.
            this.assertInServiceAndLog(BATCHWITHDRAW, objs, operationName);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }

            throw e;
        }

        // A null or empty array fails with businessKeynullError after the configuration check.
        if (objs != null && objs.length != 0) {
            try {
                // Old mode withdraws all bills through one batch call and returns at once.
                if (WfConfigurationUtil.userOldWithdraw()) {
                    List<String> pks = new ArrayList(16);
                    DynamicObject[] objArray = objs;
                    int length = objs.length;

                    for(int i = 0; i < length; ++i) {
                        DynamicObject obj = objArray[i];
                        pks.add(String.valueOf(obj.getPkValue()));
                    }

                    this.getTaskService().batchWithdrawProcess(pks.toArray(new String[0]), operationName);
                    return;
                }

                // params must be non-null; its abandonPks value names the bills that are withdrawn
                // by abandoning the process.
                String abandonPks = (String)params.get("abandonPks");
                if (WfUtils.isEmpty(abandonPks)) {
                    abandonPks = "";
                }

                DynamicObject[] objArray = objs;
                int length = objs.length;

                for(int i = 0; i < length; ++i) {
                    DynamicObject obj = objArray[i];
                    String businesskey = String.valueOf(obj.getPkValue());
                    // params is shared across bills, so withdrawType is reset to empty before each
                    // bill and set to abandon only for listed ones.
                    params.put("withdrawType", "");
                    if (abandonPks.contains(businesskey)) {
                        params.put("withdrawType", "abandon");
                    }

                    this.getTaskService().unsubmitBillAndProc(businesskey, params);
                }
            } catch (WFBizException e) {
                // WFBizException becomes businessUnknowOperationError carrying the stack trace of
                // its cause.
                throw new KDBizException(e.getCause(), WFErrorCode.businessUnknowOperationError(), new Object[]{WfUtils.getExceptionStacktrace(e.getCause())});
            } catch (KDException e) {
                String tip = e.getMessage();
                if (tip != null && e.getErrorCode() != null) {
                    // Formatting the code's message with an empty argument gives its fixed text,
                    // which is then cut from the tip; e.g. pattern "Withdraw failed: %s" leaves
                    // only the specific reason.
                    tip = tip.replace(String.format(e.getErrorCode().getMessage(), ""), "");
                }

                throw new KDBizException(e, e.getErrorCode(), new Object[]{tip});
            } catch (Exception e) {
                // Any other failure becomes withdrawErrorWithMessage; an empty message is replaced
                // by a localized try-again text.
                String exceptionMessage = WfUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("当前状态暂不可以撤回，请稍后再试。", "WorkflowServiceImpl_62", "bos-wf-engine", new Object[0]) : e.getMessage();
                throw new KDBizException(e, WFErrorCode.withdrawErrorWithMessage(), new Object[]{exceptionMessage});
            }
        } else {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
    }

    public String batchWithdraw(DynamicObject[] objs, String operationName) {
        try {
            // Returns an empty string when workflow is not configured.
            this.assertInServiceAndLog(BATCHWITHDRAW, objs, operationName);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return "";
            } else {
                throw e;
            }
        }

        if (objs != null && objs.length != 0) {
            Map<String, Object> params = new HashMap();

            try {
                // Unlike withdraw, both the normal and the abandon groups are processed in the
                // same call.
                Map<String, List<String>> ret = this.getTaskService().canWithdraw(objs);
                List inProcessPks;
                Iterator iterator;
                String businesskey;

                if (ret.get("wfCanWithdraw") != null) {
                    inProcessPks = ret.get("wfCanWithdraw");
                    iterator = inProcessPks.iterator();

                    while(iterator.hasNext()) {
                        businesskey = (String)iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                }

                if (ret.get("wfCanWithdrawByAbandonProc") != null) {
                    // withdrawType is set only before the abandon group, so bills of the normal
                    // group are withdrawn with the map still empty.
                    params.put("withdrawType", "abandon");
                    inProcessPks = ret.get("wfCanWithdrawByAbandonProc");
                    iterator = inProcessPks.iterator();

                    while(iterator.hasNext()) {
                        businesskey = (String)iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                }

                // Returns the withdrawDeleteBizJobIds entry of the check comma-joined, or an empty
                // string when there is none.
                List<String> bizJobIds = ret.get("withdrawDeleteBizJobIds");
                if (bizJobIds != null && !bizJobIds.isEmpty()) {
                    return WfUtils.listToString(bizJobIds, ",");
                } else {
                    return "";
                }
            } catch (WFBizException e) {
                // Error translation matches billUnsubmit: cause trace for WFBizException, stripped
                // tip for KDException, default text for an empty message.
                throw new KDBizException(e.getCause(), WFErrorCode.businessUnknowOperationError(), new Object[]{WfUtils.getExceptionStacktrace(e.getCause())});
            } catch (KDException e) {
                String tip = e.getMessage();
                if (tip != null && e.getErrorCode() != null) {
                    tip = tip.replace(String.format(e.getErrorCode().getMessage(), ""), "");
                }

                throw new KDBizException(e, e.getErrorCode(), new Object[]{tip});
            } catch (Exception e) {
                String exceptionMessage = WfUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("当前状态暂不可以撤回，请稍后再试。", "WorkflowServiceImpl_62", "bos-wf-engine", new Object[0]) : e.getMessage();
                throw new KDBizException(e, WFErrorCode.withdrawErrorWithMessage(), new Object[]{exceptionMessage});
            }
        } else {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
    }
    

	/**
	 * 指定业务对象是否在流程中
	 * 
	 * @param businessKey 业务主键
	 * @return 是否在流程中
	 */
	@Override
	public boolean inProcess(String businessKey) {
		try {
			// Unconfigured workflow means no bill is in process, so false is returned rather than
			// an error.
			this.assertInServiceAndLog("inProcess", businessKey);
		} catch (KDException e) {
			if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return false;
			} else {
				throw e;
			}
		}
		// An empty key is rejected only after the configuration check.
		if(WfUtils.isEmpty(businessKey)) {
			throw new KDException(WFErrorCode.businessKeynullError(), new Object[] { ResManager.loadKDString("是否在流程中", "WorkflowServiceImpl_4", "bos-wf-engine", new Object[0])});
		}
		this.runtimeService = this.getRuntimeService();
		return this.runtimeService.inProcess(businessKey);
	}

	
	public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities) {

		try {
			assertInServiceAndLog("getInProcessDataEntity", (Object)dataEntities);
			// Null or empty input is returned as it was given.
			if (dataEntities == null || dataEntities.length <= 0) {
                return dataEntities;
            }

            // 判断是否有启用流程的
            String entityNumber = dataEntities[0].getDataEntity().getDataEntityType().getName();
            // Without any process definition for the entity no bill can be in process, so an empty
            // array is returned before any cache lookup.
            if (!ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber)) {
                logger.debug(String.format("no process definition exists, entityNumber[%s].", entityNumber));
                return new ExtendedDataEntity[0];
            }

            // 从缓存中获取正在执行的工作流数据
            List<String> entityPks = Arrays.stream(dataEntities)
                    .map(entity -> entity.getDataEntity().getPkValue().toString()).collect(Collectors.toList());
            // Asks the cache which of these keys it lists as executing for the entity; the split
            // below depends on that answer.
            String[] businessKeys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber, entityPks);

            List<ExtendedDataEntity> inProcessExtendedDataEntity = new ArrayList<>();

            // 将缓存中的所有pk放入一个Set中
            Set<String> businessKeysSet = new HashSet<>(businessKeys.length);
            // A set gives fast membership tests when the input is split into cached and uncached
            // bills below.
            Collections.addAll(businessKeysSet, businessKeys);
            logger.debug(String.format("正在工作流中执行的pk[%s]", WfUtils.listToString(businessKeysSet, ",")));

            Map<String, ExtendedDataEntity> notInCacheEntitys = new HashMap<>(dataEntities.length);
            Map<String, ExtendedDataEntity> inCacheEntitys = new HashMap<>(dataEntities.length);

            // 判断是否存在于缓存中，缓存中不存在的需要进入下面的判断
            // 这个仅验证缓存结果非DB结果，缓存中存在的单据需要做一轮是否仅普通FLOW，而非业务流
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // Bills are keyed by primary key string, so two inputs with the same key keep only
                // the later one in either map.
                String pk = dataEntity.getDataEntity().getPkValue().toString();
                if (businessKeysSet.contains(pk)) {
                    inCacheEntitys.put(pk, dataEntity);
                } else {
                    notInCacheEntitys.put(pk, dataEntity);
                }
            }

            // Uncached bills go through up to three checks in turn: engine instances, the address
            // cache, then the job record table.
            if (!notInCacheEntitys.isEmpty()) {
                logger.debug(String.format("不在缓存中的pks[%s]",
                        WfUtils.listToString(notInCacheEntitys.keySet(), ",")));

                // 不存在于缓存中的，需要再通过引擎查询一遍
                Collection<ExtendedDataEntity> inWfDbObjs = getRuntimeService().getInProcessEntitys(notInCacheEntitys);

                // Membership is tested with the entity objects' own equality, to find which
                // uncached bills the engine did not report.
                Set<ExtendedDataEntity> inWfDbObjsSet = new HashSet<>(inWfDbObjs);
                inProcessExtendedDataEntity.addAll(inWfDbObjs);
                List<String> notInCacheAndNotInWfDbPks = new ArrayList<>();
                for (ExtendedDataEntity notInCacheEntity : notInCacheEntitys.values()) {
                    if (!inWfDbObjsSet.contains(notInCacheEntity)) {
                        notInCacheAndNotInWfDbPks.add(String.valueOf(notInCacheEntity.getDataEntity().getPkValue()));
                    }
                }

                // 缓存中没有，流程实例中也没有的全都到这里了，需要找一下是不是存在于寻址消息地址中
                List<String> onlyAddressPks = new ArrayList<>();
                // Keys found neither in the cache nor by the engine are looked up in the address
                // cache of the entity.
                if (!notInCacheAndNotInWfDbPks.isEmpty()) {
                    for (String pk : notInCacheAndNotInWfDbPks) {
                        if (!businessKeysSet.contains(pk) && WfCacheHelper.existAddressPk(entityNumber, pk)) {
                            onlyAddressPks.add(pk);
                        }
                    }
                    // 已在寻址缓存中找到的pk不再参与后续的业务表查询
                    notInCacheAndNotInWfDbPks.removeAll(onlyAddressPks);
                    logger.debug(String.format("获取还没有过来的寻址消息剔除已经在运行缓存中的[%s]",
                            WfUtils.listToString(onlyAddressPks, ",")));
                }

                // The job record table is consulted on the entity's own database route, only when
                // the table exists there and keys are still left to check.
                String routeKey = dataEntities[0].getDataEntity().getDataEntityType().getDBRouteKey();
                // 判断是否业务判断工作的pks
                if (DB.exitsTable(DBRoute.of(routeKey), "t_wf_jobrecord") && !notInCacheAndNotInWfDbPks.isEmpty()) {
                    // 通过业务表关系表批量获取所有的在流程中的pk
                    List<String> inBizDBJobPks = getRuntimeService().getInBizJobPks(routeKey, notInCacheAndNotInWfDbPks);
                    // Keys found in the job record table are treated like addressed keys and added
                    // to the result set.
                    onlyAddressPks.addAll(inBizDBJobPks);
                }
                logger.debug(String.format("通过查询业务表获取的寻址消息[%s]", WfUtils.listToString(onlyAddressPks, ",")));

                // Maps the collected keys back to their input entities; a key that is not among
                // the uncached input is ignored.
                for (String apk : onlyAddressPks) {
                    ExtendedDataEntity ede = notInCacheEntitys.get(apk);
                    if (ede != null) {
                        inProcessExtendedDataEntity.add(ede);
                    }
                }
            }

            // 针对在缓存中的单据，有可能存在这些单据仅做了businesskey的插入，但是根本就没有在流程中，这时候不能阻止其提交，需要过滤掉
            if (!inCacheEntitys.isEmpty()) {
                // Cached bills are passed through removeOnlyBizFlowEntitys, and only what it
                // returns counts as in process.
                inProcessExtendedDataEntity.addAll(getRuntimeService().removeOnlyBizFlowEntitys(inCacheEntitys));
            }

            return inProcessExtendedDataEntity.toArray(new ExtendedDataEntity[inProcessExtendedDataEntity.size()]);
        } catch (KDException e) {
            // 如果是不存在引擎或者其他原因导致的引擎不可用
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                // Only the not-configured error becomes an empty result; other KDExceptions,
                // including engine-not-started, propagate.
                return new ExtendedDataEntity[0];
            }
            throw e;
        }
	}

	/**
	 * 获取当前流程审批人
	 */
	public List<Long> getApproverByBusinessKey(String businessKey) {
	    // The outer catch turns every KDException into an empty list, including an empty key and
	    // the errors rethrown by the inner check, so callers never receive a KDException here.
	    try {
            try {
                assertInServiceAndLog("getApproverByBusinessKey", businessKey);
            } catch (KDException e) {
                // 如果是不存在引擎或者其他原因导致的引擎不可用
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }
            if (WfUtils.isEmpty(businessKey)) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                        ResManager.loadKDString("获取当前审批人", "WorkflowServiceImpl_5", "bos-wf-engine", new Object[0]));
            }
            taskService = getTaskService();
            return taskService.getApproverByBusinessKey(businessKey);
        } catch (KDException e) {
            return Collections.emptyList();
        }
	}

	/*
	 * 获取最近一次审批意见
	 */
	public List<Comment> getLastNodesComment(String businessKey) {
	    // Returns an empty list when workflow is not configured but null for any other
	    // KDException, such as an empty key.
	    try {
            try {
                assertInServiceAndLog("getLastNodesComment", businessKey);
            } catch (KDException e) {
                // 如果是不存在引擎或者其他原因导致的引擎不可用
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }
            if (WfUtils.isEmpty(businessKey)) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                        ResManager.loadKDString("获取最近审批记", "WorkflowServiceImpl_6", "bos-wf-engine", new Object[0]));
            }
            taskService = getTaskService();
            return taskService.getGetLastNodesCommentsByBusinesskey(businessKey);
        } catch (KDException e) {
            return null;
        }
	}

	/**
	 * 批量获取最近一次审批意见
	 */
	public Map<String, List<Comment>> getLastNodesComments(List<String> businessKeys) {
        // Like getLastNodesComment for many keys: an empty map when not configured, null for any
        // other KDException, including a null or empty key list.
        try {
			try {
				assertInServiceAndLog("getLastNodesComment", businessKeys);
			} catch (KDException e) {
				// 如果是不存在引擎或者其他原因导致的引擎不可用
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyMap();
				}
				throw e;
			}
			if (businessKeys == null || businessKeys.isEmpty()) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                        ResManager.loadKDString("获取最近审批记", "WorkflowServiceImpl_6", "bos-wf-engine", new Object[0]));
            }
            taskService = getTaskService();
            return taskService.getGetLastNodesCommentsByBusinesskeys(businessKeys);
        } catch (KDException e) {
            return null;
        }
	}

	/**
	 * 获取任务节点上的所有审批意见
	 */
	public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
	    // Returns null when workflow is not configured; other errors propagate.
	    try {
            assertInServiceAndLog("getCommentsByTaskId", taskId);
        } catch (KDException e) {
            // 如果是不存在引擎或者其他原因导致的引擎不可用
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        taskService = getTaskService();

        // The archive route is looked up by task id for wf_hicomment before the comment query
        // runs.
        ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("taskid", taskId);
        // 为当前请求注入归档表路由信息
        ArchiveService.create().injectArchiveRouteInfo("wf_hicomment", condition);

        return taskService.getCommentsByTaskId(taskId);
	}

	/**
	 * 更新任务信息及参与者
	 *
	 * @param taskinfo
	 *            任务信息
	 * @param userIds
	 *            参与者的用户id列表
	 */
	public void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds) {
		// Logs and checks configuration first; taskinfo must be non-null because its id builds the
		// lock key.
		assertInServiceAndLog("updateTaskInfoAndParticipant", taskinfo,userIds);

		// Lock key per task id; a second concurrent call for the same task is skipped without
		// error.
		String markId = String.format("wf/updatetaskandparticipant/%s", taskinfo.getId());
		boolean flag = false;
		try {
			if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                taskService = getTaskService();
                taskService.updateTaskInfoAndParticipant(taskinfo, userIds);
            }
		} finally {
			// 更新完成后放锁
			if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
		}
	}

	/**
	 * 添加审批意见
	 *
	 * @param comment
	 *            审批意见
	 */
	public void addComment(Comment comment) {
		assertInServiceAndLog("addComment", comment);

		// The lock key is shared with addCommentWithAttachment, so the two cannot run at once for
		// one task; a blocked call drops its comment without error.
		String markId = String.format("wf/updatecomment/%s", comment.getTaskId());
		boolean flag = false;
		try {
			// 防止重复提交
			if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                taskService = getTaskService();
                taskService.addComment(comment);
            }
		} finally {
			// 添加意见完成后放锁
			if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
		}

	}

	@Override
	public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
		// Passes the relation value and comment straight to the task service after the
		// configuration check.
		assertInServiceAndLog("updateTrdRelatedProcComment", relationValue, comment);

		getTaskService().updateTrdRelatedProcComment(relationValue, comment);
	}

	public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        Long taskId = thirdCommentInfo.getTaskId();
        String businesskey = thirdCommentInfo.getBusinesskey();
        Long processInstanceId = thirdCommentInfo.getProcessInstanceId();
        // At least one of task id, business key and process instance id must be given; this check
        // runs before the configuration check.
        if (WfUtils.isEmpty(taskId) && WfUtils.isEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
            throw new KDException(WFErrorCode.emptyErrorCode(),
                    new Object[] { "interface input parameter of [taskId or businessKey or procId] is empty" });
        }

        assertInServiceAndLog("addTrdComment", thirdCommentInfo);

        taskService = getTaskService();
        taskService.addTrdComment(thirdCommentInfo);
    }

    /**
     * 更新第三方系统审批意见
     *
     * @param thirdCommentInfo
     *            第三方审批意见信息
     */
    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        // No lock is taken here, unlike addComment.
        assertInServiceAndLog("updateTrdComment", thirdCommentInfo);

        taskService = getTaskService();
        taskService.updateTrdComment(thirdCommentInfo);
    }

	public void addCommentWithAttachment(Comment comment, List<Map<String, Object>> attch) {
		assertInServiceAndLog("addComment", comment);

		// Uses the same wf/updatecomment lock as addComment.
		String markId = String.format("wf/updatecomment/%s", comment.getTaskId());
		boolean flag = false;
		try {
			// 防止重复提交
			if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                taskService = getTaskService();
                Map<String, Object> variables = new HashMap<>();
                // Attachments travel as a JSON string under procAttachInfos; a null or empty list
                // adds no entry.
                if (attch != null && !attch.isEmpty()) {
                    variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
                }
                taskService.addCommentWithAttachment(comment, variables);
            }
		} finally {
			// 添加意见完成后放锁
			if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
		}
	}

	public TaskInfo findTaskById(Long taskId) {
        try {
            // Returns null when workflow is not configured.
            assertInServiceAndLog("findTaskById", taskId);
        } catch (KDException e) {
            // 如果是不存在引擎或者其他原因导致的引擎不可用
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        taskService = getTaskService();
        return taskService.getTask(taskId);
	}

	@Override
	public Comment createNewComment() {
		return new CommentEntityImpl();
	}

    public ThirdCommentInfo createNewTrdComment() {
        return new ThirdCommentInfo();
    }

	public IApprovalRecordItem createApprovalRecordItem() {
		return new ApprovalRecordItem();
	}

	/**
	 * First page-style query for the user's to-do tasks; the outer catch only rethrows, so
	 * KDExceptions pass through unchanged.
	 */
	public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid) {
        try {
            try {
                assertInServiceAndLog("getToHandleTasksByUserId", start, limit, uid);
            } catch (KDException e) {
                // 如果是不存在引擎或者其他原因导致的引擎不可用
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return null;
                }
                throw e;
            }
            taskService = getTaskService();
            // The legacy SQL path is used when isNotQueryByNewSql is set or
            // isUpdateTaskToParticipantComplete is false; otherwise the query-object path is used
            // with the uid parsed as a Long.
            if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
                return taskService.getTasksDataForApi(start, limit, uid, null, "pc", Collections.emptyList(), "");
            } else {
                ProcessDataEntityQueryParams processDataEntityQueryParams =
                        new ProcessDataEntityQueryParams(Long.valueOf(uid), start, limit, "toHandle", "")
                                .setEndType("pc");
                return taskService.getProcessDataForApi(processDataEntityQueryParams);
            }
        } catch (KDException e) {
            throw e;
        }
	}

	public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid,
			Map<String, String> sqlFilterMap) {
        // Delegates with an empty order-by.
        return getToHandleTasksByUserId(start, limit, uid, sqlFilterMap, "");
	}

    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid,
			Map<String, String> sqlFilterMap, String orderBy) {
        try {
            try {
                assertInServiceAndLog("getToHandleTasksByUserId", start, limit, uid, sqlFilterMap);
            } catch (KDException e) {
                // 如果是不存在引擎或者其他原因导致的引擎不可用
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return null;
                }
                throw e;
            }
            taskService = getTaskService();
            // sqlFilterMap must be non-null here; its subject, billno and entityName entries
            // become SQL fragments on the legacy path.
            if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
                String filterSql = "";
                List<Object> params = new ArrayList<>();
                // Fragments are appended in a fixed order so the params list lines up with the
                // placeholders; e.g. subject and billno give two placeholders and two params.
                if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                    filterSql = SUBJECTLIKESQL;
                    params.add("%" + sqlFilterMap.get("subject") + "%");
                }
                if (WfUtils.isNotEmpty(sqlFilterMap.get("billno"))) {
                    filterSql += " and ( a.fbillno = ? ) ";
                    params.add(sqlFilterMap.get("billno"));
                }
                if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
                    filterSql += " and ( b.fentityName like ? ) ";
                    // entityName matches as a prefix, e.g. Pur binds Pur%.
                    params.add(sqlFilterMap.get("entityName") + "%");
                }
                return taskService.getTasksDataForApi(start, limit, uid, filterSql,
                        sqlFilterMap.get("terminalType"), params, orderBy);
            } else {
                // On the query-object path the whole filter map is handed over and interpreted by
                // the task service.
                ProcessDataEntityQueryParams processDataEntityQueryParams =
                        new ProcessDataEntityQueryParams(Long.valueOf(uid), start, limit, "toHandle", orderBy)
                                .setSqlFilterMap(sqlFilterMap);
                return taskService.getProcessDataForApi(processDataEntityQueryParams);
            }
        } catch (KDException e) {
            throw e;
        }
	}

	public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
			Map<String, String> sqlFilterMap) {
        // Delegates with an empty order-by.
        return getHandledTasksByUserId(start, limit, uid, sqlFilterMap, "");
	}

	@Override
    public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
                                                           Map<String, String> sqlFilterMap, String orderBy) {
        try {
            try {
                assertInServiceAndLog("getHandledTasksByUserId", start, limit, uid, sqlFilterMap);
            } catch (KDException e) {
                // 如果是不存在引擎或者其他原因导致的引擎不可用
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return null;
                }
                throw e;
            }
            // An archiveRouteKey entry is injected before querying, so the history query uses that
            // route.
            if (sqlFilterMap.containsKey("archiveRouteKey")) {
                ArchiveService.create().injectArchiveRouteInfo(sqlFilterMap.get("archiveRouteKey"));
            }
            taskService = getTaskService();
            // Handled tasks use isUpdateHiTaskToHiCommentComplete rather than the participant flag
            // to choose between the two paths.
            if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
                String filterSql = "";
                List<Object> params = new ArrayList<>();
                if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                    filterSql = SUBJECTLIKESQL;
                    params.add("%" + sqlFilterMap.get("subject") + "%");
                }
                if (WfUtils.isNotEmpty(sqlFilterMap.get("billno"))) {
                    filterSql += " and ( a.fbillno = ? ) ";
                    params.add(sqlFilterMap.get("billno"));
                }
                if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
                    filterSql += " and ( b.fentityName like ? ) ";
                    params.add(sqlFilterMap.get("entityName") + "%");
                }
                return taskService.getHistoryTasksDataForApi(start, limit, uid, filterSql,
                        sqlFilterMap.get("terminalType"), params, orderBy);
            } else {
                ProcessDataEntityQueryParams processDataEntityQueryParams =
                        new ProcessDataEntityQueryParams(Long.valueOf(uid), start, limit, "handled", orderBy)
                                .setEndType(sqlFilterMap.get("terminalType")).setSqlFilterMap(sqlFilterMap);
                return taskService.getProcessDataForApi(processDataEntityQueryParams);
            }
        } catch (KDException e) {
            throw e;
        }
    }
	

	/**
	 * 查询当前用户待提交单据列表
	 */
	@Override
	public DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String uid, final Map<String, String> sqlFilterMap) {
		try {
			try {
				assertInServiceAndLog("getApplyTasksByStartId", start, limit, uid, sqlFilterMap);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return null;
				}
				throw e;
			}
			taskService = this.getTaskService();

			// Here only isNotQueryByNewSql chooses the path; no completion flag is checked.
			if(!WfConfigurationUtil.isNotQueryByNewSql()){
				ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(Long.valueOf(uid), start, limit, "toApply", "").setSqlFilterMap(sqlFilterMap);
				return taskService.getProcessDataForApi(processDataEntityQueryParams);
			} else {
				List<Object> params = new ArrayList<Object>();
				String filterSql = "";
				if(WfUtils.isNotEmpty(sqlFilterMap.get("subject"))){// 单据标题
					filterSql = SUBJECTLIKESQL;
					params.add("%" + sqlFilterMap.get("subject") + "%");
				}
				if(WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))){// 流程名称
					// Process name filter matches b.FENTRABILLNAME by prefix.
					filterSql += " and ( b.FENTRABILLNAME like ? ) ";
					params.add(sqlFilterMap.get("entityName")+"%");
				}

				return taskService.getApplyTasksDataForApi(start, limit, uid, filterSql, params);
			}
		} catch (KDException e) {
			// Any KDException gives null, unlike the other task-list methods, which rethrow.
			return null;
		}
	}

	/**
	 * 根据单据pk列表，获取流程当前待审批人列表
	 */
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeyArr) {
		try{
			try {
				// An unconfigured engine and any other KDException both give an empty map.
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
			// A null query object is rejected, and the outer catch turns that rejection into an
			// empty list.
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
			// The new count path is taken when new SQL is enabled and either the type is applyed
			// or toApply, or it is handled or toHandle with its flag complete; e.g. toHandle with
			// the participant flag off falls back to getTaskCenterDataCount.
			if(!WfConfigurationUtil.isNotQueryByNewSql() &&(("handled".equals(type) && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete())
				|| ("toHandle".equals(type) && WfConfigurationUtil.isUpdateTaskToParticipantComplete())
				|| "applyed".equals(type)
				|| "toApply".equals(type))){
				ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(type, Long.valueOf(uid)).setEndType("pc");
				return taskService.getProcessDataCountForApi(processDataEntityQueryParams);
			} else {
				return taskService.getTaskCenterDataCount(uid, type, null, "", Collections.emptyList());
			}
		}catch (Exception e) {
			// Any exception, including a non-numeric uid on the new path, is logged as a warning
			// and counted as 0.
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
			// A topCount below 1 raises an error that the outer catch turns into an empty list.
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
		// Caption map keyed by approval record field; each caption is loaded from the
		// bos-wf-engine resources by its key, with the escaped literal as default.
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
			// Each node's bizIdentifyKey and activityName are paired with the same caption map, so
			// all entries share one meta map instance.
			Collection<Map<String, String>> bizIdentifyKey = taskService.getBizIdentifyKeyByEntityNumber(entityNumber);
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
		// Delegates with an empty print parameter map.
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
		// Logs the start request before the configuration check.
		logger.debug(String.format("businessObject[%s] is preparing to start process[%s],version is [%s]", busId, processKey, version));
		this.assertInServiceAndLog("startProcessInstanceByKeyAndVersion", busId, processKey, version, variables);
		// A null map is replaced, so the caller's map is changed only when one is given; the bill
		// id is always written as _businessKey_.
		if (variables == null) {
			variables = new HashMap<String, Object>();
		}
		variables.put("_businessKey_", busId);
		// The current user becomes the initiator unless the caller set one.
		if (variables.get("_initiator_") == null) {
			variables.put("_initiator_", RequestContext.get().getUserId());
		}
		
		RuntimeService runtimeService = this.getRuntimeService();
		if (runtimeService != null){
			// Starting goes through an asynchronous signal event, so this method returns before
			// the instance exists and gives no id.
			runtimeService.signalEventReceivedAsync(processKey, version, variables);
		}
	}

	/**
	 * 检测工作流是否启用
	 */
	private void assertInServiceAndLog(Object... args) {
		// Logs before deciding, so rejected calls still appear in the log; the first argument is
		// the method label.
		boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
		dispatchBizInvokeLog(args);
		if (!canRunWf) {
			throw new KDException(WFErrorCode.workflowEngineNotConfiguration(), new Object[0]);
		}
	}

	private void dispatchBizInvokeLog(Object... args) {
		if (args != null) {
			// e.g. args inProcess and 1001 log "OuterInvoke-Method:[inProcess]Params:[1001,]";
			// each parameter is followed by a comma, the last one included. The line is written at
			// info level.
			final List<Object> params = Arrays.asList(args);
			if (params != null && params.size() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("OuterInvoke-Method:[%s]", params.get(0))).append("Params:[");
				for (int i = 1; i < params.size(); i++) {
					sb.append(params.get(i)).append(",");
				}
				sb.append("]");
				logger.info(sb.toString());
			}
		}
	}
	
	/**
	 * 查看流程图
	 */
	public void viewFlowchart(String pageId, Object billId){
		// All public viewFlowchart variants end in the private overload, which hands everything to
		// WorkflowFormService.
		this.viewFlowchart(pageId, billId, null);
	}
	
	/**
	 * 查看流程图
	 */
	public void viewFlowchart(String pageId, Object billId, OpenStyle openStyle){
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
		// entityId carries the entity number when a WithEntityNumber variant was used, else null;
		// procDefId is null unless given.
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
		// Delegates unchanged to WorkflowFormService.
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
		// Returns a JSON object with the deploy file's name and content.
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
		// Deserializes the DCXML package with collection primary keys ignored.
		DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);
		DeployModel deployModel = (DeployModel)serializer.deserializeFromString(content, null);
		// Only the first model's key is checked; an existing wf_model with that key makes the
		// deployment cover it.
		DynamicObject model = (DynamicObject)deployModel.getModels().get(0);
		QFilter filter = new QFilter("key", "=", model.getString("key"));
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
			// Returns an empty list when workflow is not configured.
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
		// The archive route is looked up by business key for wf_hiprocinst before the record
		// query.
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);
		List<IApprovalRecordGroup> approvalRecordGroups = taskService.queryApprovalRecordForApi(null, businessKey);
		// Signatures on the returned groups are processed before they are handed back.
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
		// auditParams must be a non-null mutable map; isNotUsePlugin is set to true for this
		// query, and no signature processing follows.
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
		assertInServiceAndLog("getApprovalRecords", entityNumber, businessKey, legacyReturn);
		// Both entity number and business key must be non-empty; the error names every empty one.
		// This method does not catch the not-configured error.
		Map<String, Object> checkParams = new HashMap<>();
		checkParams.put("entityNumber", entityNumber);
		checkParams.put("businessKey", businessKey);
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
		if (null == checkParams || checkParams.isEmpty()) {
			return;
		}
		// Empty values are collected in map iteration order, each followed by a comma.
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
		// Drops the trailing comma, e.g. "entityNumber,businessKey," becomes
		// "entityNumber,businessKey".
		String checkMsgStr = exceptionMsg.substring(0, exceptionMsg.length() - 1);
		throw new KDBizException(
				String.format(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getDesc(), checkMsgStr));
	}

    /**
     * 根据业务主键和用户标识获取待办任务标识
     * 
     * @param businessKey 业务主键
     * @param userId 用户标识
     *
     */
    public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        try {
            // Returns 0 when workflow is not configured.
            assertInServiceAndLog("getTaskIdByBusinessKeyAndUserId", businessKey, userId);
        } catch (KDException e) {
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
        // The current request user is the owner; the user id string must parse as a long.
        taskService = getTaskService();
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
        // The owner is given explicitly instead of being read from the request.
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
        // Same transfer as taskTransferNew, with the current request user as owner.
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
        // The current request user is the sender of the circulation.
        taskService = getTaskService();
        return taskService.taskCirculation(taskId, userIds, circulationMsg,
                Long.valueOf(RequestContext.get().getUserId()));
    }

    @Override
    public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
            Long senderUserId, ILocaleString circulationMsg) {
        // Batch circulation with an explicit sender; the per-task outcome comes back in the
        // result.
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
        // Sends a coordinate request with the current user as sender; every overload here passes
        // false as the second argument.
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

        // Loads the model by process instance, then reads the property from the node of the main
        // process.
        repositoryService = getRepositoryService();
        BpmnModel model = repositoryService.getBpmnModel(
        null, processInstanceId);

        if (model != null) {

            FlowElement elem = model.getMainProcess().getFlowElement(nodeId);

            if (elem != null) {

                try {
                    // A failure while reading is logged and yields null, as does a missing model
                    // or node.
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

        // Delegates to ExtractMultiLanguageWordsUtil, as do the other multi-language methods
        // below.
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
            // Returns an empty map when workflow is not configured.
            assertInServiceAndLog("getBizProcessStatus", businessKeys);
        } catch (KDException e) {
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
        // Wraps the check result in a map under the key numberHasExit.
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
        // A marker already set means a rebuild is running on this thread, so a nested call returns
        // at once.
        if (WfUtils.isNotEmpty(threadLocalForWfsValue)) {
            return;
        }

        try {

            // Set before the rebuild so any nested call on this thread sees it.
            threadLocalForWfs.set("rebuildAllMetadataOfBillSummaryCfg");
            BillSummaryRebuildUtil.rebuildAllMetadataOfBillSummaryCfg(summaryTplId, billSummaryCfgNumber);

        } catch (Exception e) {
            // A rebuild failure is logged as a warning and rethrown to the caller.
            logger.warn(e.getMessage());
            throw e;
        } finally {
            // Always cleared, even on failure, so the thread's next call is not skipped.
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
        // Runs the rule for the user with the false flag; the scene argument is not passed on.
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

        // Delegates with an empty parameter map.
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

        // Failing to obtain the task service, including an unconfigured engine, gives null.
        try {
            taskService = getTaskService();
        } catch (Exception e1) {
            // 未初始化工作流配置返回null
            return null;
        }
        try {
            // basicCheck on form and operation gates the lookup; failing it gives null.
            boolean isThroughBasicCheck = AssignPersonUtil.basicCheck(formId, opKey);
            if (!isThroughBasicCheck) {
                return null;
            }
            return taskService.getWfAssignPersons(formId, opKey, dataEntity, param);
        } catch (Exception e) {
            // Five stop-the-operation codes are rethrown so the bill operation is blocked; every
            // other failure is logged and null returned.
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

        return getTaskService().enterSensitiveFieldCmd(entityId, dataEntities, operationKey, wfVar, category, fromApi);
    }

    private DynamicObject getFullDataEntity(String entityId, DynamicObject dataEntity, Map<String, Object> wfVar) {
        // Reloads the bill only when wfVar holds byIds that parses as true and the bill has a key;
        // a failed reload is logged and the given object returned.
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
        // Targets the first user task of the definition; procdefid and procinstid are added only
        // when present.
        UserTask userTask = getFirstUserTask(processDefinitionId);
        Map<String, String> variables = new HashMap<>();
        if (WfUtils.isNotEmpty(processDefinitionId)) {
            variables.put("procdefid", processDefinitionId.toString());
        }
        if (WfUtils.isNotEmpty(processInstId)) {
            variables.put("procinstid", processInstId.toString());
        }
        if (userTask != null) {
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
        // Loads the BPMN model by definition id and takes the first user task of its main process.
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
        // A bill that already has tasks starts from the first task's node; otherwise it is treated
        // as not yet started.
        String businessKey = GetNextUseableUserTaskNodeUtil.getBusinessKeyFromBillModel(dataEntity);
        if (WfUtils.isNotEmpty(businessKey)) {
            QFilter[] filters = new QFilter[] {new QFilter("businessKey", "=", businessKey)};
            List<TaskEntity> taskEntities = getTaskService().findTasksByFilter(filters);
            if (WfUtils.isNotEmptyForCollection(taskEntities)) {
                TaskEntity taskEntity = taskEntities.get(0);
                // The variables map is a new HashMap filled from the bill's values, built for the
                // next-node call.
                Map<String, Object> variables = new HashMap<>(dataEntity.getValues());
                VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
                UserTask userTask = ParticipantRangeUtil.getFlowElement(taskEntity.getProcessDefinitionId(),
                        taskEntity.getProcessInstanceId(), taskEntity.getTaskDefinitionKey(), variableScope);

                return getTaskService().getNextUserTaskNode(userTask, taskEntity, variables);
            }
        }

        return getNextUseableNodeInfoForFirstStart(dataEntity, operation, entityNumber, businessKey);
    }

    private List<Map<String, Object>> getNextUseableNodeInfoForFirstStart(DynamicObject dataEntity, String operation,
            String entityNumber, String businessKey) {
        List<Map<String, Object>> list = new ArrayList<>();

        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
        // 获取单据对应的最新流程定义
        Map<String, Object> processDefMap = getRuntimeService().findFinalLatestProcessDefinitionByEntityType(dataEntity,
                businessKey, operation, entityNumber);
        // Without a definition, or without its id, the result stays empty.
        if (WfUtils.isNotEmptyForMap(processDefMap)) {
            Object processDefIdObj = processDefMap.get("id");
            if (WfUtils.isNotEmptyString(processDefIdObj)) {
                Long processDefinitionId = Long.parseLong(processDefIdObj.toString());
                UserTask userTask = getFirstUserTask(processDefinitionId);
                // Next nodes are computed from the first user task; only the first result is used,
                // so at most one entry is returned.
                List<Map<String, Object>> nextNodes = GetNextUseableUserTaskNodeUtil.getNextUseableUserTaskNode(
                        processDefinitionId, userTask.getId(), dataEntity);
                if (WfUtils.isNotEmptyForCollection(nextNodes)) {
                    Map<String, Object> node = nextNodes.get(0);
                    FlowNode flowNode = (FlowNode) node.get("nextNode");
                    UserTask nextNodeTask = ParticipantRangeUtil.getFlowElement(processDefinitionId, null,
                            flowNode.getId(), variableScope);
                    // Participants of that node are resolved and their id and name loaded from
                    // bos_user.
                    List<Object> userIds = ParticipantRangeUtil.getTaskDefinitionKeyPersons(nextNodeTask, businessKey,
                            variableScope);
                    ORM orm = ORM.create();
                    QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", userIds)};
                    DynamicObjectCollection users = orm.query("bos_user", "id,name", qFilters);
                    Map<String, Object> map = new HashMap<>();
                    map.put("nextNode", nextNodeTask);
                    // SSCApprove nodes get no users entry.
                    if (!"SSCApprove".equals(nextNodeTask.getType())) {
                        map.put("users", users);
                    }
                    list.add(map);
                }
            }
        }

        return list;
    }

    /**
     * 设置流程实例参数
     * @param procInstId 流程实例Id
     * @param variableName 参数名
     * @param value 参数值
     */
    public void setProcessInstanceVariable(Long procInstId, String variableName, Object value) {
        // Logs the variable name but not its value.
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
        // Logs under the label getExecutionByTaskId before setting the participants.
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
        // Passes null for the extra filters, so no custom dates or entity name apply.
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
        // paramFilter must be non-null; entityName defaults to empty.
        if (WfUtils.isNotEmptyString(paramFilter.get("entityName"))) {
            entityName = (String) paramFilter.get("entityName");
        }

        String beginDate = null;
        String endDate = null;
        // Custom dates apply only with timeFilter timecustom; otherwise both stay null.
        if ("timecustom".equals(timeFilter)) {
            beginDate = (String) paramFilter.get("beginDate");
            endDate = (String) paramFilter.get("endDate");
        }
        if (paramFilter.containsKey("archiveRouteKey")) {
            ArchiveService.create().injectArchiveRouteInfo((String) paramFilter.get("archiveRouteKey"));
        }

        // The new SQL path packs the filters into a map under the names the query object reads;
        // the legacy path passes them positionally.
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


	@Override
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start,
			Integer limit, String starterOrSubjectFilter,
			String timeFilter, Map<String, Object> paramFilter) {
		String entityName = "";
	    if(WfUtils.isNotEmptyString(paramFilter.get("entityName"))) {
			entityName = (String)paramFilter.get("entityName");
		}
		String beginDate = null;
		String endDate = null;
		if("timecustom".equals(timeFilter)) {
			beginDate = (String)paramFilter.get("beginDate");
			endDate = (String)paramFilter.get("endDate");
		}
		if (paramFilter.containsKey("archiveRouteKey")){//injectArchiveRouteInfo
			ArchiveService.create().injectArchiveRouteInfo((String)paramFilter.get("archiveRouteKey"));
		}
		if(!WfConfigurationUtil.isNotQueryByNewSql()) {//新sql查询方式
			Map<String, String> sqlFilterMap = new HashMap<String, String>();
			// Same inputs as getApplyedProcessAssistantDatas, but the new path names the filters
			// subject and entrabillname and returns a DynamicObjectCollection.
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
		// Two-argument overloads record terminal api.
		return batchAgreeTask(taskIds, opinion, "api");
	}


	public String batchAgreeTask(String taskIds, String opinion,
			String terminalWay) {
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("terminal", terminalWay);
		return getTaskService().updateBillAndCompleteForBatch(taskIds, new LocaleString(opinion), variables);
	}

	public String batchAgreeTaskWithUserId(String taskIds, ILocaleString opinion, Long userId) {
		// taskIds is a comma-separated list of numeric ids; a non-number fails with
		// NumberFormatException before any lookup.
		String[] taskIdStrings = taskIds.split(",");
		List<Long> taskIdList = new ArrayList<Long>(taskIdStrings.length);
		for (String id : taskIdStrings) {
			taskIdList.add(Long.valueOf(id));
		}
		List<TaskEntity> taskEntities = getTaskService().findTasksByFilter(new QFilter[]{new QFilter("id", "in", taskIdList)});
		// Returns a JSON failure object instead of throwing when no listed id matches a task.
		if(CollectionUtil.isEmpty(taskEntities)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
		    map.put("success", false);
		    map.put("message", ResManager.loadKDString("任务不存在，可能已被处理。","workflowserviceimpl_158","bos-wf-engine"));
		    return SerializationUtils.toJsonString(map);
		}
		// Unless API permission checks are disabled, the user must pass isTaskParticipant for the
		// listed ids.
		if(!WfConfigurationUtil.disableServiceApiPer() && !WfPermUtils.isTaskParticipant(taskIdList, userId)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
		    map.put("success", false);
		    map.put("message", ResManager.loadKDString("userId不是所有任务的参与人，不能批量处理任务。","workflowserviceimpl_58","bos-wf-engine"));
		    return SerializationUtils.toJsonString(map);
		}
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("terminal", "api");
		// The acting user travels in the variables with terminal api.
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
	    // Only the two http_api add-sign types are validated; the nine-character prefix is cut
	    // from the passed object first, e.g. http_api_addsignbefore becomes addsignbefore.
	    ManagementService workflowService=((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
	    if(addSignInfo!=null&&("http_api_addsignbefore".equals(addSignInfo.getAddSignType())||"http_api_addsignafter".equals(addSignInfo.getAddSignType()))){
	        addSignInfo.setAddSignType(addSignInfo.getAddSignType().substring(9));
	        String validate = workflowService.validateApi(taskId, "addsign", addSignInfo);
	        // A non-null validation code aborts with the description registered for that code.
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
	    // The instance is validated for preComputor before the record is read.
	    ManagementService workflowService=((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
	    String validate = workflowService.validateApi(procInstId, "preComputor");
        if(validate != null) {
            throw new KDException(new ErrorCode(validate,EngineAPIExceptionEnum.getDescByCode(validate)));
        }
	    return getTaskService().getPreComputorRecord(procInstId);
	}

	public void createProcessAndStart(String businessKey, String operation,
			String entityNumber, Map<String,Object> variables,WFProcess wfProcess) {
		// variables must be non-null, and procdefid, when present, must be a String.
		String prodefId=(String)variables.get("procdefid");
		//未设置流程信息，指定流程为自由流程固定模型
		if(WfUtils.isEmpty(prodefId)){
			prodefId="886006942529487872";
		}
		variables.put("procdefid",prodefId);
		variables.put("dynType", "freeflow");
	    variables.put("entityNumber", entityNumber);
	    // The free-flow model travels as JSON under freeflowmodelstr.
	    variables.put("freeflowmodelstr",SerializationUtils.toJsonString(wfProcess));
	    // The trigger runs in its own new transaction. A license check failure from the engine is
	    // rethrown as KDBizException. Any other exception marks this transaction for rollback
	    // and is rethrown. The finally block always closes the handle.
	    TXHandle tx=TX.requiresNew();
		// Triggers through the single-bill path, so the bill must exist and the variables mark a
		// free flow.
		try {
			tryTriggerProcess(businessKey, operation,  entityNumber, variables);
		}catch(WFEngineException e) {
            if (e.getErrorCode()!=null&&WFErrorCode.licenseVerifyException().getCode().equalsIgnoreCase(e.getErrorCode().getCode())){
                throw new KDBizException(e.getMessage());
            }
            tx.markRollback();
            throw e;
        }catch(Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
	}


	public void abandonProInstance(long proInstanceId) {
	    // Uses the standard abandon caption as the cause.
	    ILocaleString cause = WFMultiLangConstants.getAbandonName();
		getManagementService().abandonProcessInstance( proInstanceId, cause);
	}

	@Override
	public void addExistTaskToFold(Long userId, Long folderId,
			boolean async) {
		// Runs the folder for the user with the false flag.
		getTaskService().executeFodler(userId, folderId, false);
	}

	public void addJointAuditParticipants(String businesskey, String nodeId,
			List<Long> userIds, Map<String, String> variables) {
		// Logs the user ids comma-joined.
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
        // procdefid and procinstid, when present, must parse as longs.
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
		// Assignee lists from the nextNodes JSON are gathered as the already selected people.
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
		Object pkValue = dataEntity.getPkValue();
		String businesskey = "";
		if (pkValue != null) {
			businesskey = String.valueOf(pkValue);
		}
		formFormShow = ParticipantRangeUtil.getListShowParameter(processDefinitionId, nextNodeId, businesskey, closeCallBack, Boolean.TRUE,nextNodeName, selectedPersonValues,variableScope, processInstId);
		// Custom params are added only when a list parameter was built; schemeid is parsed as a
		// Long.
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
        // An empty participant way is renamed emptyallow.
        if("empty".equals(participantway)) {
            participantway = "emptyallow";
        }
		formFormShow = ShowFormHelper.createShowListForm("bos_user", false);
        String participantscene = null;
        if(inMap.get("participantscene") != null) {
            participantscene = inMap.get("participantscene");
        }
        String caption = null;
        // Scene assign becomes afterAssignNode and only becomes nextNode; the caption names the
        // node when nextnodename is given. Any other scene keeps its value with a null caption.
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
		// dataEntity must be non-null, since its entity name and key are read.
		formFormShow.setCustomParam("formnum", dataEntity.getDataEntityType().getName());
        String BusinessKey = null;
        Object pkValue = dataEntity.getPkValue();
        if (pkValue != null) {
            BusinessKey = String.valueOf(pkValue);
        }
        //设置parentpageid
        formFormShow.setCustomParam("parentPageId", inMap.get("parentPageId"));
        // The bill's key goes in formid; null when the bill has no key.
        formFormShow.setCustomParam("formid", BusinessKey);
        formFormShow.setMultiSelect(true);
        // Shows bos_user in the task node handler F7 form, multi-select.
        formFormShow.setFormId("wf_tasknodehandlerlistf7");
        formFormShow.setCloseCallBack(closeCallBack);
        formFormShow.setShowFrequent(true);
		return formFormShow;
	}
	
	@Override
	public boolean hasTrueCondition(String expression,
			VariableScope variableScope) {
		assertInServiceAndLog("hasTrueCondition",expression,variableScope);
		// Evaluates the expression against the given variable scope.
		RuntimeService runtimeService = getRuntimeService();
		if(runtimeService!=null){
			return runtimeService.hasTrueCondition(expression, variableScope);
		}else{
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
	}

	public void suspendProcessInstanceByUserId(Long userId,
			ILocaleString suspendReason) {
		// A null or zero user, or an empty reason, is an argument error.
		if(userId==null || userId==0|| WfUtils.isEmpty(suspendReason)){
 			throw new WFIllegalArgumentException(ResManager.loadKDString("参数错误","WorkflowServiceImpl_43","bos-wf-engine",new Object[0]));
 		}
		getManagementService().suspendProcessInstanceAndRuleByUserId(userId, suspendReason);
	}

	public void activateProcessInstanceByUserId(Long userId) {
		// A null or zero user is an argument error.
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
		taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe, Long.parseLong(RequestContext.get().getUserId()), true, dynInfo);
	}
	
	public String taskCoordinate(Long taskId, List<Long> sendReceiverIds, ILocaleString sendMsg,Boolean sendSubscribe, Map<String, Object> dynInfo) {
 		taskService = getTaskService();
 		return taskService.taskCoordinateRequest(taskId, false, sendReceiverIds, sendMsg, Long.parseLong(RequestContext.get().getUserId()), sendSubscribe, dynInfo);
	}
	
	public void completeTask(String businessKey, String operatorKey, Long AuditorId, String opinionType, String opinionText, boolean checkTaskParticipant) {
		completeTask(businessKey, operatorKey, AuditorId, opinionType, opinionText, checkTaskParticipant, new HashMap<String, Object>());
	}
	
	public void completeTask(String businessKey, String operatorKey, Long AuditorId,
						  	 String opinionType, String opinionText, boolean checkTaskParticipant, Map<String, Object> pars) {
		assertInServiceAndLog(COMPLETETASK,businessKey,operatorKey,AuditorId,opinionType,opinionText);
		// Finds the user's current task on the bill at the node named by operatorKey; no task is a
		// business error.
		Long task=getTaskService().findCurTaskByBusinessKeyAndNodeId(businessKey, operatorKey,AuditorId,checkTaskParticipant);
		if(task!=null){
			completeTask(task, AuditorId, opinionType, opinionText, pars);
		}else{
		    throw new KDBizException(ResManager.loadKDString("未找到对应的任务，或传递了不可用的用户。","WorkflowServiceImpl_18","bos-wf-engine",new Object[0]));
		}
	}


    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage) {
        completeTask(taskId, userId, decOptionNumber, auditMessage, new HashMap<String, Object>());
    }

    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage, Map<String, Object> variables) {
        assertInServiceAndLog(new Object[]{COMPLETETASK, taskId, userId, decOptionNumber, auditMessage, variables});
        if (WfUtils.isEmpty(decOptionNumber)) {
            throw new KDBizException(ResManager.loadKDString("传入的决策项编码不能为空。", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
        }
        // Lock key per task; unlike the comment methods, a concurrent call fails with a business
        // error instead of returning.
        String markId = String.format("wf/taskcomplete/%s", taskId);
        boolean flag = false;
        try {
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
            } else {
                throw new KDBizException(ResManager.loadKDString("当前任务已被锁定，可能正在处理中，请稍后再试。", "WorkflowServiceImpl_51", "bos-wf-engine", new Object[0]));
            }
            //默认走complete完成流程
            boolean varify = true;
            // verify defaults to true; only a Boolean value switches it.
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
            // An ILocaleString already in the variables wins over auditMessage.
            if (!(auditMessageVariables instanceof ILocaleString)) {
                variables.put("auditMessage", auditMessage);
            }
            variables.put("auditNumber", decOptionNumber);
            if (WfUtils.isEmpty((String)variables.get("terminal"))) {
                variables.put("terminal", "api");
            }
            Object rejectBackTonode = variables.get("rejectBackToNode");
            // 两个驳回参数保持同一取值
            if (rejectBackTonode == null) {
                // e.g. rejectBackToNode true sets both entries to "true"; a missing value sets
                // both to "false".
                variables.put("allowRejectAndGoBack", "false");
                variables.put("rejectBackToNode", "false");
            } else {
                variables.put("allowRejectAndGoBack", String.valueOf(rejectBackTonode));
                variables.put("rejectBackToNode", String.valueOf(rejectBackTonode));
            }

            String jsonObject = null;
            // Verify on runs the full check before completing; off saves the bill data and
            // completes.
            if (varify) {//全量校验
                jsonObject = getTaskService().completeWithCheck(taskId, userId, variables);
            } else {//单据数据直接保存
                jsonObject = getTaskService().updateBillAndComplete(taskId, userId, variables);
            }

            // An empty response, one parsing to null, or success false all fail; success false
            // uses the engine's result text.
            if (jsonObject == null || !WfUtils.isNotEmpty(jsonObject)) {
                throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }
            JSONObject val = JSON.parseObject(jsonObject);
            if (val == null) {
                throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }
            boolean ret = val.getBoolean("success");
            String msg = val.getString("result");
            if (!ret) {//异常流程处理，抛出异常
                throw new KDBizException(msg);
            }
        } finally {
            // The lock is released whether completion succeeded or failed.
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    @Override
    public void completeTaskForNewPage(Long taskId, Long userId, String decOptionNumber, String auditMessage, Map<String, Object> variables) {
        // Same completion steps as completeTask, without the lock and without setting the reject
        // entries.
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
        taskService = getTaskService();
        return taskService.taskReminders(processInstanceId, reminderMsg, type);
    }

    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg) {
        taskService = getTaskService();
        // Defaults the reminder type to submit.
        return taskService.taskReminders(processInstanceId, reminderMsg, "submit");
    }

    public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
        return getTaskService().taskReminders(processInstanceIds, reminderMsg);
    }

    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, List<Map<String, Object>> attch) {
        assertInServiceAndLog(new Object[]{"taskCoordinateReply", taskId, taskCoordinateOpinion, attch});
        // Lock key wf/lockjob plus task id; a blocked call returns silently. A missing task raises
        // WFException with the TASK_NOT_EXITS text.
        String markId = String.format("wf/lockjob/%s", taskId);
        boolean flag = false;

        try {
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
        // Same lock as the overload above; the user id is passed on to the reply.
        String markId = String.format("wf/lockjob/%s", taskId);
        boolean flag = false;

        try {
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
        // Returns null, not an empty list, when there are no entities.
        List<Map<String, Object>> operationLogs = null;
        if (WfUtils.isNotEmptyForCollection(entities)) {
            operationLogs = new ArrayList<>(entities.size());
            Map<String, Object> operationLog = null;
            ILocaleString opinion = null;
            for (OperationLogEntity operationLogEntity : entities) {
                operationLog = new HashMap<>(4);
                operationLog.put("ownerId", operationLogEntity.getOwnerId());
                operationLog.put("assigneeId", operationLogEntity.getAssigneeId());
                // Prefers the NOpinion value and falls back to opinion when it is empty.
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
        FormShowParameter showParameter = null;
        // pc and mob choose the builder; any other scene gives null.
        if ("pc".equals(scene)) {
            showParameter = getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
        } else if ("mob".equals(scene)) {
            ListShowParameter mobParameter = getMobAllowPersonList(variables, dataEntity, closeCallBack);
            showParameter = ParticipantRangeUtil.getAllowPersonParameterForMob(mobParameter, closeCallBack);
        }
        return showParameter;
    }

    @Override
    public void withdrawTaskByBusinessKeyAndUserId(String businessKey, Long userId) {
        if (WfUtils.isEmpty(businessKey)) {
            throw new KDException(WFErrorCode.businessKeynullError(),
                new Object[] {ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
        try {
            // Withdraws the user's latest historic task on the bill.
            Long hiTaskId = getTaskService().getLatestHiTaskIdByBusinessKeyAndUserId(businessKey, userId);
            if (WfUtils.isNotEmpty(hiTaskId)) {
                getTaskService().withdrawTask(hiTaskId, null);
            } else {
                throw new KDException(WFErrorCode.canNotWithdraw(),
                    new Object[] {ResManager.loadKDString("该用户没有对应的已办任务，请检查单据和用户参数的有效性。",
                        "UpgradeWithdrawTaskCmd_112", "bos-wf-engine", new Object[0])});
            }
        } catch (Exception e) {
            // KDException subtypes, including the two raised above, pass through unchanged. Any
            // other failure is wrapped, with its message, as the cause.
            if (e instanceof KDException) {
                // KDException subtypes pass through unchanged.
                throw e;
            }
            throw new KDBizException(e, new ErrorCode("wf.withdrawTaskByBusinessKeyAndUserId", "%s"),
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
        // The archive route is looked up by business key before the query.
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
            // Empty conditions short-circuit; any error is logged and gives an empty list.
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
        // param must be non-null; terminal defaults to api in the caller's map.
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


    @Override
    public Map<String, Object> withdrawTransferTask(Long taskId, Long ownerId) {
        Map<String, Object> result = new HashMap<>();
        QFilter taskIdFilter = new QFilter("taskid", "=", taskId);
        // 类型为转办
        QFilter transferTypeFilter = new QFilter("type", "=", "transfer");
        // 不为管理员转办的
        QFilter notAdminForwardFilter = new QFilter("isadminforward", "=", '0');
        // Exactly one non-admin transfer log must exist; e.g. none gives NOT_EXTIS_HANDLE_LOG and
        // two or more give EXTIS_TRANSFER_TWO.
        DynamicObject[] taskhandlelogs =
            BusinessDataServiceHelper.load("wf_taskhandlelog", "id,assigneeid,ownerid", new QFilter[] {taskIdFilter, transferTypeFilter, notAdminForwardFilter});
        if (taskhandlelogs.length == 0) {
            // 无转办信息
            result.put(TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getCode(),
                TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getDesc());
            return result;
        }
        if (taskhandlelogs.length >= 2) {
            // 存在多笔有效转办
            result.put(TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getCode(), TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getDesc());
            return result;
        }
        Long taskOwnerId = taskhandlelogs[0].getLong("ownerid");
        // A log without an owner skips the owner check.
        if (taskOwnerId != null && !taskOwnerId.equals(ownerId)) {
            // 你非任务原负责人
            result.put(TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getCode(),
                TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getDesc());
            return result;
        }
        Long transferId = taskhandlelogs[0].getLong("assigneeid");
        // 查询转交人在该任务上的参与人记录
        QFilter transfereeFilter = new QFilter("userid", "=", transferId);
        // Reuses taskIdFilter, so only the transferee's participant record on this same task counts. When
        // several records match, only the first one's type decides the path.
        DynamicObject[] participants = BusinessDataServiceHelper.load("wf_participant", "id,type", new QFilter[] {taskIdFilter, transfereeFilter});
        // No participant record for the transferee gives TASK_NOT_EXITS.
        if (participants.length > 0) {
            String taskType = participants[0].getString("type");
            if ("participant".equals(taskType)) {
                // The participant path replaces the result with the engine's map; the coordinate
                // path keeps the local one. Both then get a success entry.
                result = getTaskService().withdrawTansferTask(taskId, ownerId);
            } else if ("coordinate".equals(taskType)) {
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
        // Enabled definitions of the entity, highest id first, each turned into a map through its
        // JSON form.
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
        // Returns null when the definition is missing.
        if (processDefinition != null) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(processDefinition.getDynamicObject()));
        }
        return map;
    }

    @Override
    public void disableProcess(Long procDefId) {
        RepositoryService service = getRepositoryService();
        // The id is normalised before suspending.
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
        List<DynamicConfigSchemeEntity> entitys =
            service.findEntitiesByFilters("wf_processdynamicconfig", filters, fields, orderBy);
        Map<String, Object> map = null;
        // Several schemes may share a number; the one with the highest id is returned.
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
        // Without a version, the highest-id definition for the key is returned.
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
        // variableKeys must be non-null; names not found on the instance are absent from the
        // result.
        QFilter[] filters = {new QFilter("processInstanceId", "=", procInstId), new QFilter("name", "in", variableKeys)};
        RepositoryService service = getRepositoryService();
        List<VariableInstanceEntity> entities =
            service.findEntitiesByFilters("wf_variableinstance", filters);
        Map<String, Object> result = new HashMap<>(variableKeys.length);
        for (VariableInstanceEntity entity : entities) {
            result.put(entity.getName(), entity.getValue());
        }
        return result;
    }

    @Override
    public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
        ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
        // validateApi returns an error code or null; a non-null code aborts.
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
        // A suspended instance is not an error; the jump proceeds with the true flag.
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
        if ("suspended".equals(validate)) {
            workflowService.jumpToNode(procInstId, destId, true, srcId, reason);
            return;
        }
        if (validate != null) {
            throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        // A valid jump passes false with the reason.
        workflowService.jumpToNode(procInstId, destId, false, srcId, reason);
    }

    @Override
    public WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> roles) {
        // Logs the roles before updating.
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
            // Does nothing when workflow is not configured.
            assertInServiceAndLog("withdrawByProcessInstanceId", processInstanceId);
        } catch (KDException e) {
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
                // Returns an empty map when workflow is not configured.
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
                // Returns 0 when workflow is not configured.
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
        // The single id is wrapped in a list; true means suspend.
        return getTaskService().suspendTaskById(taskIds, userId, suspendReason, true);
    }

    public Map<String, Object> activateTaskById(Long taskId, Long userId) {
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        // Activation reuses suspendTaskById with false and no reason.
        return getTaskService().suspendTaskById(taskIds, userId, null, false);
    }

    public List<WFFlowNode> getRejectedPreNode(Long taskId) {
        try {
            try {
                // Any KDException gives an empty list.
                assertInServiceAndLog("getRejectedPreNode", taskId);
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
        // No entities give an empty list; otherwise each entity's dynamic object is returned.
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
        // Any empty argument gives an empty list without touching the engine.
        if (WfUtils.isEmpty(operation) || WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
            return Collections.emptyList();
        }
        return getTaskService().getAddressAndPreCompute(operation, entityNumber, businessKey);
    }

}
