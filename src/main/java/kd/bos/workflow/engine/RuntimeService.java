package kd.bos.workflow.engine;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Starts, reads and ends running process instances of bills.
 */
public interface RuntimeService {

	/**
	 * Takes only the bill's business key, with no entity number.
	 */
	void abandonRootProcessInstance(String businessKey);

	/**
	 * Boxed Boolean: unboxing a null result into a boolean throws NullPointerException.
	 */
	Boolean existProcDefByEntityNumber(String entityNumber);

	Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject dataEntity, String businessKey,
			String operation, String entityNumber);

	Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys);

	List<EnabledProcessInfo> getEnabledProcesses(DynamicObject dataEntity, String operation);

	/**
	 * The given pks that have a business-flow job record on that route.
	 */
	List<String> getInBizJobPks(String routeKey, List<String> pks);

	/**
	 * The given bills that are in a running process, from the engine's tables.
	 */
	Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> dataEntities);

	/**
	 * Looks up by key and entity number together; getProcInstIdByBusKey below takes the key alone.
	 */
	Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

	/**
	 * Boxed Long: unboxing a null result into a long throws NullPointerException.
	 */
	Long getProcInstIdByBusKey(String businessKey);

	Map<String, Object> getProcInstPropertiesByBusKey(String businessKey);

	boolean hasTrueCondition(String expression, VariableScope variableScope);

	boolean inProcess(String businessKey);

	/**
	 * The given bills less those whose process is only a business flow.
	 */
	Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> dataEntities);

	void setProcessInstanceVariable(Long processInstanceId, String variableName, Object value);

	void signalEventReceivedAsync(String processKey, String version, Map<String, Object> variables);

	void tryCloseBizFlow(List<String> businessKeys);

	void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> targets);

	/**
	 * The start jobs of the processes that the operation (or the process number) triggers for the
	 * bills.
	 */
	List<JobEntity> tryTriggerProcess(DynamicObject[] objs, String operation, String procNumber,
			Map<String, Object> variables);

	/**
	 * Event form of tryTriggerProcess: the bills are named by entity number and id strings, not
	 * passed as loaded objects.
	 */
	List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] billIds, String eventNumber,
			Map<String, Object> variables);
}
