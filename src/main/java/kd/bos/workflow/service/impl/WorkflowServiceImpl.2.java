package kd.bos.workflow.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl implements WorkflowService, IEventService {
	private static final Object TRIGGEREVENTSUBSCRIPTJOB;
	private Log logger = LogFactory.getLog(getClass());
	private RuntimeService runtimeService;

	
	/**
	 * Null or empty objs only logs and returns. Created jobs are inserted in the current
	 * transaction and dispatched by the commit listener.
	 */
	private void tryTriggerProcess(final DynamicObject[] objs, final String operation,final String procNumber, final Map<String, Object> variable) {
		assertInServiceAndLog("tryTriggerProcess",objs == null?null:objs.length,operation,variable);
		if (objs == null || objs.length == 0) {
			logger.debug(String.format("obj is null for [%s]", operation));
			return;
		}
		// Keyed by primary key as a string, so objects with the same key collapse and the last one
		// wins.
		Map<String, DynamicObject> objsMap = new HashMap<String, DynamicObject>(objs.length);
		for (DynamicObject o : objs) {
			String bill = o.getPkValue().toString();
			objsMap.put(bill, o);
		}
		// pks covers every distinct input key, not just the objects returned by
		// createTableAndFilter, so all of them are cached on commit.
		final List<String> pks = new ArrayList<>(objsMap.keySet());
		// The entity number comes from the first object, so all objects are expected to share one
		// entity type.
		final String entityNumber = objs[0].getDataEntityType().getName();
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		Collection<DynamicObject> insertObjs = dao.createTableAndFilter(operation, entityNumber, objsMap);
		RuntimeService rs = getRuntimeService();
		// Read before the engine call. A non-null value enables deferred sending unless
		// WfConfigurationUtil.ifSendMqDirect() is true.
		final Object fromOperation = WfUtils.pop(variable, "_fromOperation_");
		if (runtimeService != null) {
			final List<JobEntity> jobs = rs.tryTriggerProcess(
					insertObjs.toArray(new DynamicObject[insertObjs.size()]), operation, procNumber, variable);
			if (jobs != null && !jobs.isEmpty()) {
				dao.insert(jobs, operation, entityNumber);
				final String key = String.format("release-wfJobMsg-%1$s-%2$s", entityNumber, operation);
				// When deferred, job ids are collected in the thread truck instead of being sent to MQ at commit.
				final boolean ifSendNotDirectly = WfConfigurationUtil.ifSendMqDirect() ? false
						: fromOperation != null;
				if (ifSendNotDirectly) {
					WfJobThreadTruck.put(key, "false");
					logger.debug(key);
				}

				// Jobs are handed on only after the transaction ends. On rollback nothing is sent
				// or cached; only the marker key is cleared.
				TX.addCommitListener(new CommitListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onEnded(boolean rollbacked) {
						if (!rollbacked) {
							// Cached only when the transaction commits.
							WfCacheHelper.putAddressPks(entityNumber, pks);
							// The "false" marker set before commit means sending is deferred: job
							// ids and sources are merged into the thread-wide "wfJobMsg" map, so
							// several calls in one thread add to one map instead of each sending
							// to MQ. Any other state sends the jobs to MQ at once.
							if (ifSendNotDirectly && "false".equalsIgnoreCase((String) WfJobThreadTruck.get(key))) {
								WfJobThreadTruck.remove(key);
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
								if (WfJobThreadTruck.exists(key)) {
									WfJobThreadTruck.remove(key);
								}

								JobUtil.sendJobToMQ(jobs);
							}
						} else {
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
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		objsMap = null;
	}

	/**
	 * A cached map is reused only if it holds an "id". Otherwise the first row of an enabled
	 * subscription joined to an enabled event is read. The map is cached and returned only when a
	 * row was found, otherwise null.
	 */
	private Map<String, String> existEvent(String evtNumber) {
		Map<String, String> eventParams = null;
		if (StringUtils.isNotEmpty(evtNumber)) {
			eventParams = EvtCacheHelper.getCacheEventMap(evtNumber);
			if (eventParams != null && eventParams.size() > 0) {
				if (eventParams.get("id") != null)
					return eventParams;
			}
		}
		String appid = "";
		String sql = "select top 1 b.ftype ftype, b.fsource fsource, b.fid fid from t_evt_subscription a INNER JOIN t_evt_event b on a.FEVENT = b.fid where a.FSTATUS = '1' and a.feventnumber = ? AND b.FSTATUS = '1'";

		try (DataSet ds = DB.queryDataSet("be.event", DBRoute.workflow, sql, new Object[]{evtNumber});) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				if (eventParams == null)
					eventParams = new HashMap<String, String>();
				appid = row.getString("fsource");
				eventParams.put("id", row.getString("fid"));
				eventParams.put("type", row.getString("ftype"));
			}
		}
		if ((eventParams != null) && (eventParams.size() > 0)) {
			// "source" is added only when the app id resolves to a non-empty app number.
			if ((appid != null) && (appid.trim().length() > 0)) {
				String appNum = BizAppServiceHelp.getAppNumByAppId(appid);
				if (WfUtils.isNotEmpty(appNum)) {
					eventParams.put("source", appNum);
				}
			}
			EvtCacheHelper.addCacheEventMap(evtNumber, eventParams);
			return eventParams;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object triggerEventSubscribe(String eventNumber, String json) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB,eventNumber,json);
			StringBuilder sb = new StringBuilder();
			sb.append(
					String.format(ResManager.loadKDString("开始执行triggerEventSubscribe：%s", "WorkflowServiceImpl_63",
							"bos-wf-engine", new Object[0]), Long.valueOf(System.currentTimeMillis())));
			TriggerEventResult result = new TriggerEventResult();
			try {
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

				// A custom event needs non-empty json and produces one dispatch job, stored in its
				// own required transaction.
				if ("custom".equals(eventParams.get("type"))) {
					sb.append(String.format(
							ResManager.loadKDString("自定义事件【%1$s】被触发，参数【%2$s】；", "WorkflowServiceImpl_25",
									"bos-wf-engine", new Object[0]),
							new Object[] { eventNumber, json }));

					assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, eventNumber, json);
					if (WfUtils.isEmpty(json)) {
						result.setType("fail");
						final String info = "has not event source data for[" + eventNumber + "] ! ";
						result.setDesc(info);
						logger.debug(info);
						return result;
					}
					ProcessEngineConfigurationImpl impl = (ProcessEngineConfigurationImpl) ProcessEngines
							.getDefaultProcessEngine().getProcessEngineConfiguration();

					EvtJobManager jobManager = impl.getEvtJobManager();
					List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();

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

					EvtJobEntity job = jobManager.createEventDispatchJob(params, null);
					Long id = ORM.create().genLongId("evt_job");
					job.setId(id);

					JSONObject jobj = JSON.parseObject(json);
					if (jobj != null) {
						String businesskeys = jobj.getString("businesskey");
						if ((businesskeys != null) && (businesskeys.trim().length() > 0)) {
							// Only the first of several keys becomes the job's business key, e.g.
							// "1001,1002" gives "1001".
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
					dealEventShower(params, job, sb, "jsonEvent");
					sb.append(String.format(
							ResManager.loadKDString("生成事件分发job【%d】。", "WorkflowServiceImpl_27", "bos-wf-engine",
									new Object[0]),
							new Object[] { job.getId() }));

					// Any failure marks the transaction for rollback before it is rethrown, so the
					// job insert is undone.
					TXHandle tx = TX.required();
					try {
						Map<String, Object> evtData = (Map<String, Object>)
								SerializationUtils.fromJsonString(json, Map.class);
						// For custom events, entityNumber and appId come from the json, and the
						// operation is empty.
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
				// Other event types need json with both businesskey and entityNumber; a missing
				// one yields "fail" without throwing.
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
						// Success is set before the call; if the call throws, the catch below
						// overwrites it with "fail".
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
	 * Tags the job with the event's business key and the caller's trace id, so the dispatch can be
	 * traced back to the request.
	 */
	private void dealEventShower(Map<String, Object> params, EvtJobEntity job, StringBuilder sb, String eventType) {
		String traceId = RequestContext.get().getTraceId();
		String eventBizkey = EventAuxiliaryFactory.getEventAuxiliary(eventType).getEventBizKey(params);
		job.setBizKey(eventBizkey);
		job.setSrcTraceId(traceId);
	}

	/**
	 * Loads one object by key. If nothing is found, the private overload gets an empty array and
	 * its failure is rethrown as KDBizException.
	 */
	public void triggerEventSubscribeJobs(String eventNumber, String businessKey, String entityNumber) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, eventNumber, businessKey, entityNumber);
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[]{businessKey}, type);
		triggerEventSubscribeJobs(eventNumber, objs);
	}

	@Override
	public void triggerEventSubscribeJobs(DynamicObject[] objs, String operation, Map<String, Object> variable) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB,objs == null?null:objs.length,operation,variable);
		if (objs != null && objs.length > 0) {
			String entityNumber = objs[0].getDataEntityType().getName();
			// The event number is "<entity>.<operation>", e.g. "ent" and "save" give "ent.save".
			String eventNumber = String.format("%s.%s", entityNumber, operation);
			triggerEventSubscribeJobs(eventNumber, objs, variable);
		}
	}

	public void triggerEventSubscribeJobs(String businessKey, String operation, String entityNumber,
			Map<String, Object> variable) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB,businessKey,entityNumber,operation,variable);
		String eventNumber = String.format("%s.%s", entityNumber, operation);
		triggerEventSubscribeJobs(eventNumber, businessKey, entityNumber);
	}

	public void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs) {
		// The subscription lookup is skipped for an empty event number; a missing subscription
		// only logs and returns.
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
	 * All objects go into one dispatch job. Any runtime error is rethrown as KDBizException with
	 * code "triggerEventError".
	 */
	private void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs,
			Map<String, Object> variable) {
		StringBuilder sb = new StringBuilder();
		long begin = System.currentTimeMillis();
		sb.append(
				String.format(ResManager.loadKDString("开始执行triggerEventSubscribeJobs：%s", "WorkflowServiceImpl_65",
						"bos-wf-engine", new Object[0]), Long.valueOf(begin)));
		try {
			ProcessEngineConfigurationImpl impl = (ProcessEngineConfigurationImpl) ProcessEngines
					.getDefaultProcessEngine().getProcessEngineConfiguration();
			EvtJobManager jobManager = impl.getEvtJobManager();

			String entityNumber = objs[0].getDataEntityType().getName();
			List<String> pkVals = new ArrayList<String>(objs.length);
			String pkVal = "";
			for (DynamicObject obj : objs) {
				pkVal = String.valueOf(obj.getPkValue());
				pkVals.add(pkVal);
			}
			// The operation is the part after the first dot, so the event number must contain a
			// dot.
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
			EvtJobEntity job = jobManager.createEventDispatchJob(params, variable);
			// pkVal holds the last object's key after the loop, so that key becomes the job's
			// business key.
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

			// Entity events pass the operation and an empty app id, the reverse of the
			// custom-event call.
			sendAndInsertEventJobs(operation, entityNumber, jobs, sb, "");
		} catch (RuntimeException e) {
			sb.append(
					String.format(ResManager.loadKDString("出现异常，原因：%s。", "WorkflowServiceImpl_32",
							"bos-wf-engine", new Object[0]), new Object[] { WfUtils.getExceptionStacktrace(e) }));

			throw new KDBizException(e, new ErrorCode("triggerEventError", e.getMessage()), new Object[]{String.format(
					ResManager.loadKDString("触发事件失败，原因：%s", "WorkflowServiceImpl_332", "bos-wf-engine",
							new Object[0]),
					new Object[]{e.getMessage()})});
		}

	}

}
