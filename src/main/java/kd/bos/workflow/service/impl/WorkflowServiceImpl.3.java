package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl implements WorkflowService, IEventService {
    
    private static final Object COMPLETETASK;
	
	private static final Object BATCHWITHDRAW;
	
	private Log logger = LogFactory.getLog(getClass());
	
	/**
	 * 运行时流程引擎Service
	 */
	private RuntimeService runtimeService;
	
	/**
	 * 任务管理Service
	 */
	private TaskService taskService;
	
	private void sendAndInsertEventJobs(String operation, String entityNumber, List<EvtJobEntity> jobs, StringBuilder sb, String appId) throws RuntimeException
    {
        try{
            EvtJobDAO dao = (EvtJobDAO)TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
            String dbRoute = DBRoute.workflow.getRouteKey();
            // The database route comes from the entity's metadata first, then from the app's
            // metadata. If neither applies, the workflow route is used.
            if (WfUtils.isNotEmpty(entityNumber)) {
            	 MainEntityType entity = (MainEntityType)MetadataServiceHelper.getDataEntityType(entityNumber);
                 dbRoute = entity.getDBRouteKey();
            }else if(WfUtils.isNotEmpty(appId)){
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                dbRoute = appMeta.getAppElement().getDbRoute();
            }
            // An empty entity number is stored as "".
            dao.insert(jobs, operation, WfUtils.isEmpty(entityNumber) ? "" : entityNumber, dbRoute);
            IndicatorInfo indicatorInfo = new IndicatorInfo("businessEventEntityNumber" , entityNumber , jobs.size());
            indicatorInfo.addToSpecialProperty("createDate" , WfUtils.now());
            WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
            sb.append(String.format(ResManager.loadKDString("jobs入库【%s】；", "WorkflowServiceImpl_33", "bos-wf-engine", new Object[0]), dbRoute));
            DBRoute dbRoutePass = DBRoute.workflow;
            // If the chosen route key is empty, the workflow route is used for sending.
            if(WfUtils.isNotEmpty(dbRoute)){
                dbRoutePass=DBRoute.of(dbRoute);
            }
            final DBRoute dbRoutes=dbRoutePass;
            // With a null entityNumber and operation "save", the key is
            // "release-evtJobMsg-null-save", so calls that share an entity and an operation also
            // share one marker in the thread truck.
            final String key=String.format("release-evtJobMsg-%1$s-%2$s", entityNumber,operation);
            // Delayed sending applies only when direct MQ sending is configured off, the operation
            // is non-blank and there is at least one job. This is what makes jobs.get(0) in the
            // listener safe.
            final boolean ifSendNotDirectly= WfConfigurationUtil.ifSendMqDirect()?false:(operation != null && operation.trim().length() > 0 && jobs!=null && jobs.size() > 0);
            if(ifSendNotDirectly){
    			WfJobThreadTruck.put(key, "false");
    		}
            TX.addCommitListener(new CommitListener()
            {
                public void onEnded(boolean rollbacked)
                {
                    // On rollback nothing is sent, and the marker is cleared so a later commit on
                    // this thread does not see a stale entry.
                    if(rollbacked){
                    	logger.debug(String.format("rollback is true,don't send.%s", operation));
                    	if(WfJobThreadTruck.exists(key)){
                    		WfJobThreadTruck.remove(key);
                    	}
                    	return;
                    }
                    // The "false" marker must still be present for the delayed path. If it is
                    // gone, the jobs are sent immediately instead.
                    if(ifSendNotDirectly && "false".equalsIgnoreCase((String)WfJobThreadTruck.get(key))){//事务+配置同时开启 才发延迟mq
                    	WfJobThreadTruck.remove(key);
                    	Map<Long,String> evtJobMsg=(Map<Long,String>)WfJobThreadTruck.get("evtJobMsg");
                    	if(evtJobMsg==null){
                    		evtJobMsg=new HashMap<Long,String>();
                    	}
                    	// Only the first job's id is recorded, with the value
                    	// "routeKey,subAppNumber". Any existing map in the truck is added to, not
                    	// replaced.
                    	evtJobMsg.put(jobs.get(0).getId(), String.format("%1$s,%2$s", dbRoutes.getRouteKey(),jobs.get(0).getAppNumForSubApp()));
                    	WfJobThreadTruck.put("evtJobMsg", evtJobMsg);
                    	logger.debug(String.format("bec onEnded %s", WfUtils.mapToStr(evtJobMsg)));
                    }else{
                    	if(WfJobThreadTruck.exists(key)){
                    		WfJobThreadTruck.remove(key);
                    	}
                    	JobUtil.sendMqDirect(jobs);
                    }
                }
            });
        }catch(Exception e){
        	//未开启事务-立即发送
        	if("No transaction exists(ensure call begin before).".equals(e.getMessage())){
        		JobUtil.sendMqDirect(jobs);
        		return;
        	}
            throw e;//NOSONAR.
        }
    }

	public void updateParticipant(Long taskId, List<Long> userIds)
	{
		assertInServiceAndLog("updateParticipant", taskId,userIds);
		String markId = String.format("wf/updateparticipant/%s", taskId);
		boolean flag = false;
		try {
			// The task is transferred only when the mark for this task id is obtained. Otherwise
			// the call quietly does nothing.
			if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
				flag = true;
				taskService = getTaskService();
				taskService.adminTransferTasks(String.valueOf(taskId), WfUtils.listToString(userIds, ","), new LocaleString(""), false);
			}
		} finally {
			// The mark is released only by the call that obtained it, so a concurrent call cannot
			// clear another call's mark.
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
	    // Any failure, including an unconfigured engine, yields an empty list rather than an
	    // exception.
	    try {
	    	assertInServiceAndLog("getNextUserTaskNode", businessKey);
	        List<Map<String, Object>> result = this.getTaskService().getNextUserTaskNode(businessKey);
	        return result;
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
		// Keys are copied to an array before the loop writes back into the map. Each value map
		// must be non-null, and "terminal", if present, must be a String.
		Long[] taskids = variables.keySet().toArray(new Long[] {});
		for (Long taskid : taskids) {
			Map<String, Object> map = variables.get(taskid);
			// A missing or empty terminal defaults to "api".
			if(WfUtils.isEmpty((String)map.get("terminal"))) {
				map.put("terminal", "api");
			}
			variables.put(taskid, map);
		}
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
            this.assertInServiceAndLog("canWithdraw", objs);
        } catch (KDException e) {
            // With no workflow engine configured, every bill is reported under "notInProcess".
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

        this.taskService = this.getTaskService();
        return this.taskService.canWithdraw(objs);
    }

    /**
     * 指定单据的撤回
     */
    public void withdraw(DynamicObject obj, String operationName) {
        try {
            assertInServiceAndLog("withdraw", obj);
        } catch (KDException e) {
            // With no engine configured, withdrawing is a silent no-op.
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            } else {
                throw e;//NOSONAR.
            }
        }

        if (obj == null) {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }

        String businessKey = obj.getPkValue().toString();
        this.taskService = this.getTaskService();
        this.runtimeService = this.getRuntimeService();
        // The old mode withdraws only bills that are still in a process. The new mode checks first
        // and unsubmits through the task service.
        if (WfConfigurationUtil.userOldWithdraw()) {
            boolean inProcess = this.runtimeService.inProcess(businessKey);
            if (inProcess) {
                this.taskService.withdrawProcess(businessKey, operationName);
            }

        } else {
            Map<String, List<String>> ret = this.taskService.canWithdraw(new DynamicObject[]{obj});
            Map<String, Object> params = new HashMap(2);
            List inProcessPks;
            // A normal withdrawal takes priority. The abandon-process withdrawal is tried only
            // when no normal withdrawal is possible.
            if (ret.get("wfCanWithdraw") != null && !((List)ret.get("wfCanWithdraw")).isEmpty()) {
                inProcessPks = (List)ret.get("wfCanWithdraw");
                Iterator iterator = inProcessPks.iterator();

                while(iterator.hasNext()) {
                    String businesskey = (String)iterator.next();
                    this.getTaskService().unsubmitBillAndProc(businesskey, params);
                }
            } else if (ret.get("wfCanWithdrawByAbandonProc") != null && !((List)ret.get("wfCanWithdrawByAbandonProc")).isEmpty()) {
                params.put("withdrawType", "abandon");
                inProcessPks = (List)ret.get("wfCanWithdrawByAbandonProc");
                Iterator abandonIterator = inProcessPks.iterator();

                while(abandonIterator.hasNext()) {
                    String businesskey = (String)abandonIterator.next();
                    this.getTaskService().unsubmitBillAndProc(businesskey, params);
                }
            } else {
                List<String> causes = (List)ret.get("notWithdrawCause");
                if (causes != null) {
                    Map<String, String> notWithdrawCause = new HashMap();
                    Iterator it = causes.iterator();

                    while(it.hasNext()) {
                        String cause = (String)it.next();
                        // Each cause has the form "key_cause". For example, "1001_text" maps key
                        // "1001" to "text". Entries without exactly one underscore are ignored.
                        String[] arr = cause.split("_");
                        if (arr.length == 2) {
                            notWithdrawCause.put(arr[0], arr[1]);
                        }
                    }

                    String cause = (String)notWithdrawCause.get(businessKey);
                    // With no cause found for this bill, the method returns without withdrawing
                    // and without an error.
                    if (WfUtils.isNotEmpty(cause)) {
                        throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{cause});
                    }
                }

            }
        }
    }

    public void billUnsubmit(DynamicObject[] objs, String operationName, Map<String, Object> params) {
        try {
            this.assertInServiceAndLog(BATCHWITHDRAW, objs, operationName);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }

            throw e;
        }

        if (objs != null && objs.length != 0) {
            try {
                if (WfConfigurationUtil.userOldWithdraw()) {
                    List<String> pks = new ArrayList(16);
                    DynamicObject[] objArray = objs;
                    int length = objs.length;

                    for(int i = 0; i < length; ++i) {
                        DynamicObject obj = objArray[i];
                        pks.add(String.valueOf(obj.getPkValue()));
                    }

                    this.taskService.batchWithdrawProcess((String[])pks.toArray(new String[0]), operationName);
                    return;
                }

                String abandonPks = (String)params.get("abandonPks");
                if (WfUtils.isEmpty(abandonPks)) {
                    abandonPks = "";
                }

                DynamicObject[] objArray = objs;
                int length = objs.length;

                for(int i = 0; i < length; ++i) {
                    DynamicObject obj = objArray[i];
                    String businesskey = String.valueOf(obj.getPkValue());
                    // The params map is shared across bills, so withdrawType is reset each time.
                    // Otherwise "abandon" from one bill would carry over to the next.
                    params.put("withdrawType", "");
                    if (abandonPks.contains(businesskey)) {
                        params.put("withdrawType", "abandon");
                    }

                    this.getTaskService().unsubmitBillAndProc(businesskey, params);
                }
            } catch (WFBizException e) {
                // Engine business errors are rethrown with the stack trace of their cause as the
                // message argument.
                throw new KDBizException(e.getCause(), WFErrorCode.businessUnknowOperationError(), new Object[]{WfUtils.getExceptionStacktrace(e.getCause())});
            } catch (KDException e) {
                String tip = e.getMessage();
                if (tip != null && e.getErrorCode() != null) {
                    // The error code's template, formatted with an empty argument, is stripped
                    // from the message. For example, "Cannot withdraw: busy" with the template
                    // "Cannot withdraw: %s" leaves "busy".
                    tip = tip.replace(String.format(e.getErrorCode().getMessage(), ""), "");
                }

                throw new KDBizException(e, e.getErrorCode(), new Object[]{tip});
            } catch (Exception e) {
                // An empty message is replaced by a generic "try again later" text.
                String exceptionMessage = WfUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("当前状态暂不可以撤回，请稍后再试。", "WorkflowServiceImpl_62", "bos-wf-engine", new Object[0]) : e.getMessage();
                throw new KDBizException(e, WFErrorCode.withdrawErrorWithMessage(), new Object[]{exceptionMessage});
            }
        } else {
            // A null or empty array is rejected, after the configuration check has passed.
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
    }

    public String batchWithdraw(DynamicObject[] objs, String operationName) {
        try {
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
                // Unlike withdraw, both the normal list and the abandon list are processed.
                Map<String, List<String>> ret = this.getTaskService().canWithdraw(objs);
                List inProcessPks;
                Iterator iterator;
                String businesskey;

                if (ret.get("wfCanWithdraw") != null) {
                    inProcessPks = (List)ret.get("wfCanWithdraw");
                    iterator = inProcessPks.iterator();

                    while(iterator.hasNext()) {
                        businesskey = (String)iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                }

                // This order matters because params is shared. Once withdrawType is set to
                // "abandon", it stays set, so normal withdrawals must run first with empty params.
                if (ret.get("wfCanWithdrawByAbandonProc") != null) {
                    params.put("withdrawType", "abandon");
                    inProcessPks = (List)ret.get("wfCanWithdrawByAbandonProc");
                    iterator = inProcessPks.iterator();

                    while(iterator.hasNext()) {
                        businesskey = (String)iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                }

                // Biz job ids deleted by the withdrawal are returned joined with commas, or ""
                // when there are none.
                List<String> bizJobIds = (List)ret.get("withdrawDeleteBizJobIds");
                if (bizJobIds != null && !bizJobIds.isEmpty()) {
                    return WfUtils.listToString(bizJobIds, ",");
                } else {
                    return "";
                }
            } catch (WFBizException e) {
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
			this.assertInServiceAndLog("inProcess", businessKey);
		} catch (KDException e) {
			// With no engine configured, the answer is false even for an empty key.
			if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return false;
			} else {
				throw e;
			}
		}
		if(WfUtils.isEmpty(businessKey)) {
			throw new KDException(WFErrorCode.businessKeynullError(), new Object[] { ResManager.loadKDString("是否在流程中", "WorkflowServiceImpl_4", "bos-wf-engine", new Object[0])});
		}
		this.runtimeService = this.getRuntimeService();
		return this.runtimeService.inProcess(businessKey);
	}
}
