/*
 * Answers runtime questions about bills' process instances by querying the instance history
 * (wf_hiprocinst), definitions, participants and job records, and treats a bill as in process when
 * it has a running or suspended instance, as decided by runningInstanceId. Starting a process is
 * never done here directly: tryTriggerProcess and signalEventReceivedAsync build "startProcess"
 * job rows through newJob. tryTriggerProcess hands those jobs back to its caller.
 * signalEventReceivedAsync inserts them and sends them to the queue once the transaction commits.
 * Methods that read or change executions and variables run through execute, so they work inside a
 * command context.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * The runtime service: starts, reads and ends the process instances of bills.
 */
public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

	public RuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void abandonRootProcessInstance(String businessKey) {
		// Only a running or suspended instance is abandoned; for any other bill nothing happens.
		Long procInstId = runningInstanceId(businessKey);
		if (procInstId != null) {
			ProcessEngines.getDefaultProcessEngine().getManagementService().abandonProcessInstance(procInstId, null);
		}
	}

	@Override
	public Boolean existProcDefByEntityNumber(String entityNumber) {
		return ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber);
	}

	@Override
	public Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject dataEntity,
			String businessKey, String operation, String entityNumber) {
		// Takes the newest enabled definition bound to the bill entity and operation, sorted by
		// creation date with id breaking ties, and reads at most one row (start 0, count 1).
		DynamicObjectCollection rows = ORM.create().query("wf_processdefinition", "id,key,name,version,type", new QFilter[] {
				new QFilter("entrabill", "=", entityNumber), new QFilter("operation", "=", operation),
				new QFilter("enable", "=", "enable") }, "createdate desc, id desc", 0, 1);
		// An empty map means no definition, so callers reading "id" get null.
		return rows.isEmpty() ? new HashMap<>() : new HashMap<>(rows.get(0).getValues());
	}

	@Override
	public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
		// Only keys with a running or suspended instance get an entry; a key with such an instance
		// but no tasks maps to an empty list.
		Map<String, List<BizProcessStatus>> result = new HashMap<>(businessKeys.length);
		for (String businessKey : businessKeys) {
			Long procInstId = runningInstanceId(businessKey);
			if (procInstId == null) {
				continue;
			}
			List<BizProcessStatus> statuses = new ArrayList<>();
			// Builds one status per task of the instance, so an instance with two open tasks
			// yields two statuses.
			for (TaskEntity task : processEngineConfiguration.getTaskEntityManager().findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", procInstId) })) {
				BizProcessStatus status = new BizProcessStatus();
				status.setProcessInstanceId(procInstId);
				status.setCurrentNodeName(String.valueOf(task.getName()));
				List<String> names = new ArrayList<>();
				for (DynamicObject participant : ORM.create().query("wf_participant", "userid", new QFilter[] {
						new QFilter("taskid", "=", task.getId()), new QFilter("type", "=", "participant") })) {
					// String.valueOf turns a missing user name into the text "null" rather than
					// skipping it.
					names.add(String.valueOf(WfUtils.findUserName(participant.getLong("userid"))));
				}
				// For example, participants "A" and "B" give "A,B"; a task without participants
				// gives an empty string.
				status.setParticipantName(String.join(",", names));
				// The state comes from the instance's history row, so every status of one instance
				// carries the same state.
				status.setProcessStatus(ORM.create().query("wf_hiprocinst", "state", new QFilter[] { new QFilter("id", "=", procInstId) }).get(0).getString("state"));
				statuses.add(status);
			}
			result.put(businessKey, statuses);
		}
		return result;
	}

	@Override
	public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject dataEntity, String operation) {
		// The bill is matched by its entity type name.
		QFilter[] filters = { new QFilter("entrabill", "=", dataEntity.getDataEntityType().getName()),
				new QFilter("operation", "=", operation), new QFilter("enable", "=", "enable") };
		List<EnabledProcessInfo> processes = new ArrayList<>();
		for (ProcessDefinitionEntity definition : processEngineConfiguration.getProcessDefinitionEntityManager()
				.findByQueryFilters(filters, "id")) {
			EnabledProcessInfo info = new EnabledProcessInfo();
			info.setProcDefId(definition.getId());
			info.setNumber(definition.getKey());
			info.setName(definition.getName());
			info.setVersion(definition.getVersion());
			processes.add(info);
		}
		return processes;
	}

	@Override
	public List<String> getInBizJobPks(String routeKey, List<String> pks) {
		List<String> inJob = new ArrayList<>();
		// Keys with a job record still in state "new"; a key with several such records is listed
		// once per record, and keys without one are absent.
		for (DynamicObject record : ORM.create().query("wf_jobrecord", "businesskey", new QFilter[] {
				new QFilter("businesskey", "in", pks), new QFilter("state", "=", "new") })) {
			inJob.add(record.getString("businesskey"));
		}
		return inJob;
	}

	@Override
	public Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> dataEntities) {
		// A null excluded type makes any running or suspended instance count.
		return inProcessEntitys(dataEntities, null);
	}

	@Override
	public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
		// Takes the latest instance by start time, whatever its state, and returns null when the
		// bill never had one.
		DynamicObjectCollection rows = ORM.create().query("wf_hiprocinst", "id", new QFilter[] { new QFilter("businesskey", "=", businessKey),
				new QFilter("entitynumber", "=", entityNumber) }, "starttime desc, id desc", 0, 1);
		return rows.isEmpty() ? null : rows.get(0).getLong("id");
	}

	@Override
	public Long getProcInstIdByBusKey(String businessKey) {
		// When the bill has no instance, the empty map yields null here.
		return (Long) getProcInstPropertiesByBusKey(businessKey).get("id");
	}

	@Override
	public Map<String, Object> getProcInstPropertiesByBusKey(String businessKey) {
		// Reads every field of the newest instance; LinkedHashMap keeps the row's field order.
		DynamicObjectCollection rows = ORM.create().query("wf_hiprocinst", "*", new QFilter[] { new QFilter("businesskey", "=", businessKey) },
				"starttime desc, id desc", 0, 1);
		return rows.isEmpty() ? new HashMap<>() : new LinkedHashMap<>(rows.get(0).getValues());
	}

	@Override
	public boolean hasTrueCondition(String expression, VariableScope variableScope) {
		// Runs as a command so that condition evaluation has a command context.
		return execute(commandContext -> ConditionUtil.hasTrueCondition(expression, variableScope, "api"));
	}

	@Override
	public boolean inProcess(String businessKey) {
		return runningInstanceId(businessKey) != null;
	}

	@Override
	public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> dataEntities) {
		return inProcessEntitys(dataEntities, "BizFlow");
	}

	@Override
	public void setProcessInstanceVariable(Long processInstanceId, String variableName, Object value) {
		execute(commandContext -> {
			// The variable is set on the execution whose id is the instance id, inside the
			// command.
			ProcessAgenda.setVariable(processEngineConfiguration.getExecutionEntityManager().findById(processInstanceId), variableName, value);
			return null;
		});
	}

	@Override
	public void signalEventReceivedAsync(String processKey, String version, Map<String, Object> variables) {
		// Only the first definition with this key and version is used; without one, no job is
		// made.
		DynamicObjectCollection definitions = ORM.create().query("wf_processdefinition", "id,entrabill", new QFilter[] {
				new QFilter("key", "=", processKey), new QFilter("version", "=", version) });
		if (definitions.isEmpty()) {
			return;
		}
		String entityNumber = definitions.get(0).getString("entrabill");
		// The bill is loaded from the business key carried in the variables themselves.
		DynamicObject bill = WfUtils.findBusinessObject((String) variables.get("_businessKey_"), entityNumber);
		// The initiator is stored in string form, so a missing initiator becomes "null".
		variables.put("_initiator_", String.valueOf(variables.get("_initiator_")));
		List<JobEntity> jobs = new ArrayList<>();
		jobs.add(newJob(bill, entityNumber, null, definitions.get(0).getLong("id"), variables));
		// The insert runs under a transaction handle that the finally block always closes.
		TXHandle tx = TX.required();
		try {
			((JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName())).insert(jobs, null, entityNumber);
			// The jobs are sent to the queue only when the transaction ends without rollback, so a
			// rolled-back insert sends nothing.
			TX.addCommitListener(new CommitListener() {
				@Override
				public void onEnded(boolean rollbacked) {
					if (!rollbacked) {
						JobUtil.sendJobToMQ(jobs);
					}
				}
			});
		} finally {
			tx.close();
		}
	}

	@Override
	public void tryCloseBizFlow(List<String> businessKeys) {
		execute(commandContext -> {
			// Among the executions of all listed bills, only those standing on an AutoTask node
			// try to leave it.
			for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("businesskey", "in", businessKeys) })) {
				if (execution.getCurrentFlowElement() instanceof AutoTask) {
					BizFlowUtil.tryLeaveBillNode(execution, (AutoTask) execution.getCurrentFlowElement());
				}
			}
			return null;
		});
	}

	@Override
	public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> targets) {
		execute(commandContext -> {
			for (Map.Entry<String, List<BusinessObject>> entry : targets.entrySet()) {
				for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
						.findByQueryFilters(new QFilter[] { new QFilter("businesskey", "=", entry.getKey()) })) {
					if (execution.getCurrentFlowElement() instanceof AutoTask) {
						// Every target is mounted before the leave attempt, so the node sees all
						// targets of this source bill.
						for (BusinessObject target : entry.getValue()) {
							BizFlowUtil.mountTargets(execution, target.getEntityNumber(), Collections.singleton(target.getBusinessKey()));
						}
						BizFlowUtil.tryLeaveBillNode(execution, (AutoTask) execution.getCurrentFlowElement());
					}
				}
			}
			return null;
		});
	}

	@Override
	public List<JobEntity> tryTriggerProcess(DynamicObject[] objs, String operation,
			String procNumber, Map<String, Object> variables) {
		List<JobEntity> jobs = new ArrayList<>();
		// The definition is chosen per bill: the free-flow id from the variables, otherwise the
		// newest enabled definition with the given key, otherwise the newest one bound to the
		// entity and operation.
		for (DynamicObject obj : objs) {
			String businessKey = obj.getPkValue().toString();
			String entityNumber = obj.getDataEntityType().getName();
			Object procDefId = null;
			if (FreeFlowUtil.isFreeFlow(variables)) {
				procDefId = variables.get("procdefid");
			} else if (WfUtils.isNotEmpty(procNumber)) {
				DynamicObjectCollection rows = ORM.create().query("wf_processdefinition", "id", new QFilter[] {
						new QFilter("key", "=", procNumber), new QFilter("enable", "=", "enable") }, "createdate desc, id desc", 0, 1);
				procDefId = rows.isEmpty() ? null : rows.get(0).getLong("id");
			} else {
				procDefId = findFinalLatestProcessDefinitionByEntityType(obj, businessKey, operation, entityNumber).get("id");
			}
			// No job is made when no definition is found or the bill already has a running or
			// suspended instance; for example, three bills with one in process give two jobs,
			// which are returned without being inserted.
			if (procDefId != null && !inProcess(businessKey)) {
				// Going through toString accepts an id held either as a number or as text.
				jobs.add(newJob(obj, entityNumber, operation, Long.valueOf(procDefId.toString()), variables));
			}
		}
		return jobs;
	}

	@Override
	public List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] billIds,
			String eventNumber, Map<String, Object> variables) {
		// The event number serves as the operation and no process key is given, so the definition
		// is found by entity and event unless the variables ask for a free flow.
		DynamicObject[] objs = BusinessDataServiceHelper.load(billIds, ORM.getType(entityNumber));
		return tryTriggerProcess(objs, eventNumber, null, variables);
	}

	private static Long runningInstanceId(String businessKey) {
		DynamicObjectCollection rows = ORM.create().query("wf_hiprocinst", "id", new QFilter[] {
				new QFilter("businesskey", "=", businessKey), new QFilter("state", "in", new String[] { "running", "suspended" }) });
		return rows.isEmpty() ? null : rows.get(0).getLong("id");
	}

	/**
	 * The entities in a running process, except those whose processes are all of the excluded type.
	 */
	private static Collection<ExtendedDataEntity> inProcessEntitys(Map<String, ExtendedDataEntity> dataEntities, String excludedType) {
		List<ExtendedDataEntity> found = new ArrayList<>();
		for (Map.Entry<String, ExtendedDataEntity> entry : dataEntities.entrySet()) {
			// A positive count means at least one running or suspended instance matches; entities
			// are returned in the map's iteration order.
			QFilter filter = new QFilter("businesskey", "=", entry.getKey()).and(new QFilter("state", "in", new String[] { "running", "suspended" }));
			if (excludedType != null) {
				filter.and(new QFilter("processtype", "!=", excludedType));
			}
			if (ORM.create().count("wf_hiprocinst", new QFilter[] { filter }) > 0) {
				found.add(entry.getValue());
			}
		}
		return found;
	}

	/**
	 * A job that starts the definition for the bill as the current user, the bill's plain variables
	 * kept as JSON.
	 */
	private JobEntity newJob(DynamicObject bill, String entityNumber, String operation, Long procDefId, Map<String, Object> variables) {
		// DynamicObject and DynamicObject[] values are left out so that only plain values are
		// serialized; null variables give an empty map.
		Map<String, Object> plain = new HashMap<>();
		if (variables != null) {
			for (Map.Entry<String, Object> variable : variables.entrySet()) {
				if (!(variable.getValue() instanceof DynamicObject) && !(variable.getValue() instanceof DynamicObject[])) {
					plain.put(variable.getKey(), variable.getValue());
				}
			}
		}
		JobEntity job = processEngineConfiguration.<JobEntity>getEntityManager("wf_job").create();
		DynamicObject row = job.getDynamicObject();
		row.set("type", "startProcess");
		// Jobs without an operation, as on the signal path, are marked with source "api".
		row.set("source", operation == null ? "api" : operation);
		row.set("businesskey", bill.getPkValue().toString());
		row.set("entitynumber", entityNumber);
		row.set("operation", operation);
		row.set("processdefinitionid", procDefId);
		row.set("variables", SerializationUtils.toJsonString(plain));
		row.set("state", "new");
		// The starter is the user of the current request, not the bill's creator.
		row.set("starterid", Long.valueOf(RequestContext.get().getUserId()));
		row.set("billno", TaskBehaviorUtil.getTaskBillNo(entityNumber, bill));
		return job;
	}
}
