package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl implements WorkflowService, IEventService {

	private Log logger = LogFactory.getLog(((Object) this).getClass());
	private TaskService taskService;
	
	/**
	 * Returns only those of the given entities that are currently held by a workflow. Null or
	 * empty input is returned as it is. The entity type and DB route are read from the first
	 * element, so all elements are expected to share one entity type. If the engine is not
	 * configured, the result is an empty array.
	 */
	public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities) {

		try {
			assertInServiceAndLog("getInProcessDataEntity", (Object)dataEntities);
			if (dataEntities == null || dataEntities.length <= 0) {
                return dataEntities;
            }

            // 判断是否有启用流程的
            String entityNumber = dataEntities[0].getDataEntity().getDataEntityType().getName();
            if (!ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber)) {
                logger.debug(String.format("no process definition exists, entityNumber[%s].", entityNumber));
                return new ExtendedDataEntity[0];
            }

            // 从缓存中获取正在执行的工作流数据
            List<String> entityPks = Arrays.stream(dataEntities)
                    .map(entity -> entity.getDataEntity().getPkValue().toString()).collect(Collectors.toList());
            String[] businessKeys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber, entityPks);

            List<ExtendedDataEntity> inProcessExtendedDataEntity = new ArrayList<>();

            // 将缓存中的所有pk放入一个Set中
            Set<String> businessKeysSet = new HashSet<>(businessKeys.length);
            Collections.addAll(businessKeysSet, businessKeys);
            logger.debug(String.format("正在工作流中执行的pk[%s]", WfUtils.listToString(businessKeysSet, ",")));

            Map<String, ExtendedDataEntity> notInCacheEntitys = new HashMap<>(dataEntities.length);
            Map<String, ExtendedDataEntity> inCacheEntitys = new HashMap<>(dataEntities.length);

            // 判断是否存在于缓存中，缓存中不存在的需要进入下面的判断
            // 这个仅验证缓存结果非DB结果，缓存中存在的单据需要做一轮是否仅普通FLOW，而非业务流
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String pk = dataEntity.getDataEntity().getPkValue().toString();
                if (businessKeysSet.contains(pk)) {
                    inCacheEntitys.put(pk, dataEntity);
                } else {
                    notInCacheEntitys.put(pk, dataEntity);
                }
            }

            if (!notInCacheEntitys.isEmpty()) {
                logger.debug(String.format("不在缓存中的pks[%s]",
                        WfUtils.listToString(notInCacheEntitys.keySet(), ",")));

                // 不存在于缓存中的，需要再通过引擎查询一遍
                Collection<ExtendedDataEntity> inWfDbObjs = getRuntimeService().getInProcessEntitys(notInCacheEntitys);

                // A set is used so each membership test below is a hash lookup instead of a scan
                // of the returned collection.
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

                String routeKey = dataEntities[0].getDataEntity().getDataEntityType().getDBRouteKey();
                // 判断是否业务判断工作的pks
                if (DB.exitsTable(DBRoute.of(routeKey), "t_wf_jobrecord") && !notInCacheAndNotInWfDbPks.isEmpty()) {
                    // 通过业务表关系表批量获取所有的在流程中的pk
                    List<String> inBizDBJobPks = getRuntimeService().getInBizJobPks(routeKey, notInCacheAndNotInWfDbPks);
                    // Job record pks are merged into the same list so that the single loop below
                    // maps every kind of hit back to its entity.
                    onlyAddressPks.addAll(inBizDBJobPks);
                }
                logger.debug(String.format("通过查询业务表获取的寻址消息[%s]", WfUtils.listToString(onlyAddressPks, ",")));

                for (String apk : onlyAddressPks) {
                    ExtendedDataEntity ede = notInCacheEntitys.get(apk);
                    // A pk returned by a lookup may not be a key of the not-in-cache map; such pks
                    // are skipped.
                    if (ede != null) {
                        inProcessExtendedDataEntity.add(ede);
                    }
                }
            }

            // 针对在缓存中的单据，有可能存在这些单据仅做了businesskey的插入，但是根本就没有在流程中，这时候不能阻止其提交，需要过滤掉
            if (!inCacheEntitys.isEmpty()) {
                // Entities found in the cache only count as in process if they survive this
                // filter. Entities not in the cache were resolved above by the engine, address
                // cache or job record lookups.
                inProcessExtendedDataEntity.addAll(getRuntimeService().removeOnlyBizFlowEntitys(inCacheEntitys));
            }

            // The result is grouped by source rather than kept in input order: engine hits first,
            // then address or job record hits, then cached survivors.
            return inProcessExtendedDataEntity.toArray(new ExtendedDataEntity[inProcessExtendedDataEntity.size()]);
        } catch (KDException e) {
            // 如果是不存在引擎或者其他原因导致的引擎不可用
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return new ExtendedDataEntity[0];
            }
            throw e;
        }
	}

	/**
	 * 获取当前流程审批人
	 */
	public List<Long> getApproverByBusinessKey(String businessKey) {
	    // The inner catch rethrows other KDExceptions, but the outer catch handles them too.
	    // Callers therefore never see a KDException here, and any failure, including a blank key,
	    // gives an empty list.
	    try {
            try {
                assertInServiceAndLog("getApproverByBusinessKey", (Object)businessKey);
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
	    try {
            try {
                assertInServiceAndLog("getLastNodesComment", (Object)businessKey);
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
            // Unlike the unconfigured-engine case, which returns an empty list, any other
            // KDException, including a blank key, returns null. Callers must handle both.
            return null;
        }
	}

	/**
	 * 批量获取最近一次审批意见
	 */
	public Map<String, List<Comment>> getLastNodesComments(List<String> businessKeys) {
        try {
			try {
				assertInServiceAndLog("getLastNodesComment", (Object)businessKeys);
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
            // As in the single-key version, an unconfigured engine gives an empty map, while other
            // KDExceptions and a null or empty key list give null.
            return null;
        }
	}

	/**
	 * 获取任务节点上的所有审批意见
	 */
	public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
	    try {
            assertInServiceAndLog("getCommentsByTaskId", (Object)taskId);
        } catch (KDException e) {
            // 如果是不存在引擎或者其他原因导致的引擎不可用
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        taskService = getTaskService();

        // The archive route is injected before the query so the comment lookup for this task id
        // runs against the matching archive route. Other KDExceptions from the check above
        // propagate.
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
		assertInServiceAndLog("updateTaskInfoAndParticipant", taskinfo,userIds);

		// The lock key is per task id, so taskinfo must not be null. Only one update per task runs
		// at a time.
		String markId = String.format("wf/updatetaskandparticipant/%s", taskinfo.getId());
		boolean flag = false;
		try {
			// A result of 0 or less means another call holds the key. This call then does nothing
			// and reports no error.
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

		// The same key as addCommentWithAttachment, so the two methods also exclude each other for
		// one task.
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
		assertInServiceAndLog("updateTrdRelatedProcComment", relationValue, comment);

		getTaskService().updateTrdRelatedProcComment(relationValue, comment);
	}

	public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        Long taskId = thirdCommentInfo.getTaskId();
        String businesskey = thirdCommentInfo.getBusinesskey();
        Long processInstanceId = thirdCommentInfo.getProcessInstanceId();
        // At least one of task id, business key or process instance id is required. This is
        // checked before the service assertion, so an empty request fails even when the engine is
        // absent.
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
        assertInServiceAndLog("updateTrdComment", thirdCommentInfo);

        taskService = getTaskService();
        taskService.updateTrdComment(thirdCommentInfo);
    }

	public void addCommentWithAttachment(Comment comment, List<Map<String, Object>> attch) {
		assertInServiceAndLog("addComment", comment);

		String markId = String.format("wf/updatecomment/%s", comment.getTaskId());
		boolean flag = false;
		try {
			// 防止重复提交
			if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                taskService = getTaskService();
                Map<String, Object> variables = new HashMap<>();
                // A null or empty attachment list leaves the variables empty. Otherwise the list
                // is passed as one JSON string under procAttachInfos.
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
            assertInServiceAndLog("findTaskById", taskId);
        } catch (KDException e) {
            // 如果是不存在引擎或者其他原因导致的引擎不可用
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                // An unconfigured engine yields null rather than an exception. Any other
                // KDException propagates.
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
            // The legacy query is used unless the new SQL is enabled and participant data is
            // complete. The new path parses uid as a long, so a non-numeric uid fails with
            // NumberFormatException.
            if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
                // No extra filter, no parameters, PC terminal and default ordering.
                return taskService.getTasksDataForApi(start, limit, uid, null, "pc", Collections.emptyList(), "");
            } else {
                ProcessDataEntityQueryParams processDataEntityQueryParams =
                        new ProcessDataEntityQueryParams(Long.valueOf(Long.parseLong(uid)), start, limit, "toHandle", "")
                                .setEndType("pc");
                return taskService.getProcessDataForApi(processDataEntityQueryParams);
            }
        } catch (KDException e) {
            throw e;
        }
	}

	public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid,
			Map<String, String> sqlFilterMap) {
        // Delegates with an empty orderBy.
        return getToHandleTasksByUserId(start, limit, uid, sqlFilterMap, "");
	}

    /**
     * sqlFilterMap must not be null, since both branches read from it.
     */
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
            if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
                // Filter values are bound as parameters and only fixed fragments are appended.
                // Parameters are added in the same order as their placeholders, and that order
                // must be kept if a filter is added or moved.
                String filterSql = "";
                List<Object> params = new ArrayList<>();
                if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                    filterSql = " and ( b.fsubject like ? ) ";
                    // The subject matches anywhere in the text, e.g. "inv" becomes "%inv%". The
                    // entity name below is a prefix match ("inv%"), and billno must match exactly.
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
                // The terminal type comes from the filter map and may be null if the key is
                // absent.
                return taskService.getTasksDataForApi(start, limit, uid, filterSql,
                        sqlFilterMap.get("terminalType"), params, orderBy);
            } else {
                // In the new path the whole filter map is handed over as it is, and uid must parse
                // as a long.
                ProcessDataEntityQueryParams processDataEntityQueryParams =
                        new ProcessDataEntityQueryParams(Long.valueOf(Long.parseLong(uid)), start, limit, "toHandle", orderBy)
                                .setSqlFilterMap(sqlFilterMap);
                return taskService.getProcessDataForApi(processDataEntityQueryParams);
            }
        } catch (KDException e) {
            throw e;
        }
	}

	public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
			Map<String, String> sqlFilterMap) {
        // Delegates with an empty orderBy.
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
            // The archive route is set before any query, so both query paths below read through
            // it.
            if (sqlFilterMap.containsKey("archiveRouteKey")) {
                ArchiveService.create().injectArchiveRouteInfo(sqlFilterMap.get("archiveRouteKey"));
            }
            taskService = getTaskService();
            // History tasks switch paths on a different completeness flag than to-handle tasks:
            // the comment migration rather than the participant migration.
            if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
                String filterSql = "";
                List<Object> params = new ArrayList<>();
                if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                    filterSql = " and ( b.fsubject like ? ) ";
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
                // The same parameter-order rule as the placeholders above applies here.
                return taskService.getHistoryTasksDataForApi(start, limit, uid, filterSql,
                        sqlFilterMap.get("terminalType"), params, orderBy);
            } else {
                ProcessDataEntityQueryParams processDataEntityQueryParams =
                        new ProcessDataEntityQueryParams(Long.valueOf(Long.parseLong(uid)), start, limit, "handled", orderBy)
                                .setEndType(sqlFilterMap.get("terminalType")).setSqlFilterMap(sqlFilterMap);
                return taskService.getProcessDataForApi(processDataEntityQueryParams);
            }
        } catch (KDException e) {
            throw e;
        }
    }
}
