package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The runtime service: starts, reads and ends the process instances of bills.
 */
public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

	public RuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void abandonRootProcessInstance(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Boolean existProcDefByEntityNumber(String entityNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject dataEntity,
			String businessKey, String operation, String entityNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject dataEntity, String operation) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<String> getInBizJobPks(String routeKey, List<String> pks) {
		List<String> found = new ArrayList<>();
		for (DynamicObject record : ORM.create().query("wf_jobrecord", "businesskey", new QFilter[] { new QFilter("businesskey", "in", pks) })) {
			if (!found.contains(record.getString("businesskey"))) {
				found.add(record.getString("businesskey"));
			}
		}
		return found;
	}

	@Override
	public Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> dataEntities) {
		return entitiesInProcess(dataEntities, null);
	}

	@Override
	public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long getProcInstIdByBusKey(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> getProcInstPropertiesByBusKey(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean hasTrueCondition(String expression, VariableScope variableScope) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean inProcess(String businessKey) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The bills (by business key) that have an execution meeting the filter, if one is given.
	 */
	private Collection<ExtendedDataEntity> entitiesInProcess(Map<String, ExtendedDataEntity> dataEntities, QFilter filter) {
		QFilter byKeys = new QFilter("businesskey", "in", new ArrayList<>(dataEntities.keySet()));
		List<ExtendedDataEntity> found = new ArrayList<>();
		for (DynamicObject execution : ORM.create().query("wf_execution", "businesskey",
				new QFilter[] { filter == null ? byKeys : byKeys.and(filter) })) {
			ExtendedDataEntity entity = dataEntities.get(execution.getString("businesskey"));
			if (entity != null && !found.contains(entity)) {
				found.add(entity);
			}
		}
		return found;
	}

	@Override
	public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> dataEntities) {
		return entitiesInProcess(dataEntities, new QFilter("processtype", "!=", "BizFlow"));
	}

	@Override
	public void setProcessInstanceVariable(Long processInstanceId, String variableName, Object value) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void signalEventReceivedAsync(String processKey, String version, Map<String, Object> variables) {
		QFilter filter = new QFilter("key", "=", processKey).and(new QFilter("enable", "=", "enable"));
		if (WfUtils.isNotEmpty(version)) {
			filter = filter.and(new QFilter("version", "=", version));
		}
		List<ProcessDefinitionEntity> definitions = processEngineConfiguration.getProcessDefinitionEntityManager()
				.findByQueryFilters(new QFilter[] { filter }, "createdate desc");
		if (definitions.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("没有找到流程[%1$s]的版本[%2$s]。",
					"RuntimeServiceImpl_1", "bos-wf-engine"), processKey, version));
		}
		ProcessDefinitionEntity definition = definitions.get(0);
		execute(commandContext -> ProcessAgenda.start(definition.getId(), (String) variables.get("_businessKey_"),
				definition.getEntraBill(), variables));
	}

	@Override
	public void tryCloseBizFlow(List<String> businessKeys) {
		execute(commandContext -> {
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
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] billIds,
			String eventNumber, Map<String, Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}
}
