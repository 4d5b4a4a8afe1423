package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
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
		Object user = params.get("userId");
		Long userId = user instanceof Long ? (Long) user : Long.valueOf(RequestContext.get().getUserId());
		Object opinion = params.get("auditMessage");
		TaskService taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
		Map<String, Object> failures = new HashMap<>();
		for (String businessKey : businessKeys) {
			Long taskId = taskService.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
			if (taskId == null) {
				failures.put(businessKey, ResManager.loadKDString("未找到用户的待办任务。", "RepositoryServiceImpl_1", "bos-wf-engine"));
				continue;
			}
			Map<String, Object> variables = new HashMap<>(params);
			variables.put("userId", userId);
			JSONObject answer = JSON.parseObject(taskService.updateBillAndCompleteForBatch(String.valueOf(taskId),
					opinion instanceof ILocaleString ? (ILocaleString) opinion : new LocaleString(opinion == null ? "" : opinion.toString()), variables));
			if (!answer.getBooleanValue("success")) {
				failures.put(businessKey, answer.getString("message"));
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("success", failures.isEmpty());
		result.put("failures", failures);
		return result;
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
