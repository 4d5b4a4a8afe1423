package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.validation.ValidationError;

/**
 * Process models, definitions and their resources: design, publish, enable and read.
 */
public interface RepositoryService {

	void activateProcessDefinitionById(Long processDefinitionId);

	void addNodeTemplate(NodeTemplate nodeTemplate);

	Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> params);

	void deployModel(DeployModel deployModel, boolean isCover);

	void discardProcesses(List<Long> modelIds, boolean disableProcDefinition, boolean terminalProcInst);

	/**
	 * The entities of an entity type that match the filters, with all their fields.
	 */
	<T> List<T> findEntitiesByFilters(String entityName, QFilter[] filters);

	/**
	 * The entities of an entity type that match the filters, with the given fields (all when null)
	 * in the given order (none when null).
	 */
	<T> List<T> findEntitiesByFilters(String entityName, QFilter[] filters, String fields, String orderBy);

	/**
	 * The entity of that id with all its fields, or null.
	 */
	Object findEntityById(Long id, String entityName);

	/**
	 * The entity of that id with the given fields, or null.
	 */
	Object findEntityById(Long id, String entityName, String fields);

	DynamicObject[] getAllProcessCategory();

	BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId);

	DeployFile getDeployModel(long modelId);

	long getEnableProcessCount();

	DynamicObject[] getModelByAppId(String appId);

	DynamicObject[] getModelByProcessCategoryId(Long categoryId);

	List<WFFlowElement> getProcessElements(Map<String, Object> params);

	List<ProcessModel> getProcessesByEntityNumber(String entityNumber);

	/**
	 * Two lookups: by a bill and the operation run on it, or by process number and version text.
	 */
	WFProcess getProcessInfo(DynamicObject bill, String operation);

	WFProcess getProcessInfo(String number, String version);

	List<ProcessNode> getProcessNodes(String procType);

	ResourceEntity getResourceByModelIdAndType(Long modelId, String type);

	List<WFFlowElement> getSchemeProcessElements(Map<String, Object> params);

	ProcessModel loadProcessModel(Long modelId);

	Long publish(Long[] modelIds, Map<String, Map<String, Object>> deploymentProperties);

	Long saveProcessModel(ProcessModel model);

	void suspendProcessDefinitionById(Long processDefinitionId);

	void updateLatestProcessDefaultScheme(Long modelId);

	void updateNodeTemplateInfo(String nodeTemplateNumber, Map<String, Object> nodeTemplateInfo);

	List<ValidationError> validateProcesses(BpmnModel bpmnModel, Object validateParams);
}
