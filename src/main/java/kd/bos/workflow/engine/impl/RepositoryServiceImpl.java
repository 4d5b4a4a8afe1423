package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

/**
 * The repository service: process models and definitions. Any entity that has an entity manager
 * can be read by id or by filters.
 */
public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

	public RepositoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void activateProcessDefinitionById(Long processDefinitionId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void addNodeTemplate(NodeTemplate nodeTemplate) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void deployModel(DeployModel deployModel, boolean isCover) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void discardProcesses(List<Long> modelIds, boolean disableProcDefinition, boolean terminalProcInst) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public <T> List<T> findEntitiesByFilters(String entityName, QFilter[] filters) {
		return findEntitiesByFilters(entityName, filters, null, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> findEntitiesByFilters(String entityName, QFilter[] filters, String fields, String orderBy) {
		EntityManager<Entity> entityManager = processEngineConfiguration.getEntityManager(entityName);
		if (!(entityManager instanceof EntityManagerImpl)) {
			throw new WFIllegalArgumentException(String.format("No entity manager serves entity %s.", entityName));
		}
		EntityManagerImpl<Entity> manager = (EntityManagerImpl<Entity>) entityManager;
		return execute(commandContext -> {
			List<T> entities = new ArrayList<>();
			for (DynamicObject obj : ORM.create().query(entityName, fields, filters, orderBy)) {
				entities.add((T) manager.wrap(obj));
			}
			return entities;
		});
	}

	@Override
	public Object findEntityById(Long id, String entityName) {
		return findEntityById(id, entityName, null);
	}

	@Override
	public Object findEntityById(Long id, String entityName, String fields) {
		if (id == null) {
			return null;
		}
		List<Object> entities = findEntitiesByFilters(entityName, new QFilter[] { new QFilter("id", "=", id) }, fields,
				null);
		return entities.isEmpty() ? null : entities.get(0);
	}

	@Override
	public DynamicObject[] getAllProcessCategory() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DeployFile getDeployModel(long modelId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public long getEnableProcessCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DynamicObject[] getModelByAppId(String appId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public DynamicObject[] getModelByProcessCategoryId(Long categoryId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<WFFlowElement> getProcessElements(Map<String, Object> params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<ProcessModel> getProcessesByEntityNumber(String entityNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public WFProcess getProcessInfo(DynamicObject bill, String operation) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public WFProcess getProcessInfo(String number, String version) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<ProcessNode> getProcessNodes(String procType) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public ResourceEntity getResourceByModelIdAndType(Long modelId, String type) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<WFFlowElement> getSchemeProcessElements(Map<String, Object> params) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public ProcessModel loadProcessModel(Long modelId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long publish(Long[] modelIds, Map<String, Map<String, Object>> deploymentProperties) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Long saveProcessModel(ProcessModel model) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void suspendProcessDefinitionById(Long processDefinitionId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void updateLatestProcessDefaultScheme(Long modelId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void updateNodeTemplateInfo(String nodeTemplateNumber, Map<String, Object> nodeTemplateInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<ValidationError> validateProcesses(BpmnModel bpmnModel, Object validateParams) {
		throw new UnsupportedOperationException("not written yet");
	}
}
