package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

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
		return ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber);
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
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> dataEntities) {
		throw new UnsupportedOperationException("not written yet");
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

	@Override
	public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> dataEntities) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void setProcessInstanceVariable(Long processInstanceId, String variableName, Object value) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void signalEventReceivedAsync(String processKey, String version, Map<String, Object> variables) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void tryCloseBizFlow(List<String> businessKeys) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> targets) {
		throw new UnsupportedOperationException("not written yet");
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
