/*
 * Stores and reads process models, their resources and published definitions through the ORM. A
 * model is a wf_model row plus design resources, i.e. resource rows with no deployment id, chief
 * among them the graph_json resource holding the design. Publishing copies those resources under a
 * new deployment row and adds an enabled definition whose version is one above the highest stored
 * for the model key. Definitions are switched on and off through setEnable, the service's own
 * writes run inside execute, and reads by entity name wrap ORM rows through the entity manager
 * registered for that name.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

/**
 * The repository service: process models and definitions. Any entity that has an entity manager
 * can be read by id or by filters.
 */
public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

	/**
	 * Resource type of a model's design graph; deploy and deployModel look for it among the
	 * resources to record its new id.
	 */
	private static final String GRAPH_JSON = "graph_json";
	private static final String PROCDEF = "wf_processdefinition";
	private static final String ENABLE = "enable";
	private static final String DISABLE = "disable";
	private static final String ERROR = "error";
	private static final String WARNING = "warning";
	/**
	 * Dynamic-config table whose rows point a scheme id or number at a process definition and
	 * resource.
	 */
	private static final String SCHEME = "wf_processdynamicconfig";
	private static final String NODE_TEMPLATE = "wf_nodetemplate";
	/** The node kinds of an approval process and of a business flow. */
	private static final List<String> AUDIT_FLOW_NODES = List.of("StartEvent", "EndEvent", "AuditTask", "UserTask",
			"AutoTask", "YunzhijiaTask", "ExclusiveGateway");
	/**
	 * getProcessNodes lists these names verbatim as both the type and the name of each node.
	 */
	private static final List<String> BIZ_FLOW_NODES = List.of("StartEvent", "EndEvent", "BillTask", "AutoTask",
			"ExclusiveGateway");

	public RepositoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void activateProcessDefinitionById(Long processDefinitionId) {
		// Disables every definition sharing this one's key and then enables this one, so it ends
		// up the only enabled version of the key; an unknown id matches no row and changes
		// nothing.
		execute(commandContext -> {
			for (DynamicObject row : ORM.create().query(PROCDEF, "key", byId(processDefinitionId))) {
				setEnable(new QFilter[] { new QFilter("key", "=", row.getString("key")) }, DISABLE);
				setEnable(byId(processDefinitionId), ENABLE);
			}
			return null;
		});
	}

	private static QFilter[] byId(Object id) {
		return new QFilter[] { new QFilter("id", "=", id) };
	}

	@Override
	public void addNodeTemplate(NodeTemplate nodeTemplate) {
		execute(commandContext -> {
			ORM orm = ORM.create();
			// A duplicate number throws before anything is inserted.
			if (orm.count(NODE_TEMPLATE, byNumber(nodeTemplate.getNumber())) > 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("节点模板编码[%s]已存在。", "RepositoryServiceImpl_8",
						"bos-wf-engine"), nodeTemplate.getNumber()));
			}
			DynamicObject row = orm.newDynamicObject(NODE_TEMPLATE);
			row.set("number", nodeTemplate.getNumber());
			row.set("name", nodeTemplate.getName());
			row.set("type", nodeTemplate.getType());
			row.set("data", nodeTemplate.getData());
			orm.insert(row);
			return null;
		});
	}

	private static QFilter[] byNumber(String number) {
		return new QFilter[] { new QFilter("number", "=", number) };
	}

	@Override
	public Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> params) {
		// userId in params has to be a Long; any other type, a String included, falls back to the
		// current request user.
		Object user = params.get("userId");
		Long userId = user instanceof Long ? (Long) user : Long.valueOf(RequestContext.get().getUserId());
		Object opinion = params.get("auditMessage");
		TaskService taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
		Map<String, Object> failures = new HashMap<>();
		for (String businessKey : businessKeys) {
			// Each key is handled on its own: one without a task for the user, or whose completion
			// answer has success false, goes into failures with a message, and the loop carries
			// on.
			Long taskId = taskService.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
			if (taskId == null) {
				failures.put(businessKey, ResManager.loadKDString("未找到用户的待办任务。", "RepositoryServiceImpl_1", "bos-wf-engine"));
				continue;
			}
			// Each task gets its own copy of params with the resolved userId, so every call starts
			// from the caller's original entries.
			Map<String, Object> variables = new HashMap<>(params);
			variables.put("userId", userId);
			// An ILocaleString opinion is passed as is; any other value is wrapped by its
			// toString, and null becomes empty text. The answer is a JSON string read for success
			// and message.
			JSONObject answer = JSON.parseObject(taskService.updateBillAndCompleteForBatch(String.valueOf(taskId),
					opinion instanceof ILocaleString ? (ILocaleString) opinion : new LocaleString(opinion == null ? "" : opinion.toString()), variables));
			if (!answer.getBooleanValue("success")) {
				failures.put(businessKey, answer.getString("message"));
			}
		}
		Map<String, Object> result = new HashMap<>();
		// success is true only when no key failed; an empty key list gives success with no
		// failures.
		result.put("success", failures.isEmpty());
		result.put("failures", failures);
		return result;
	}

	@Override
	public void deployModel(DeployModel deployModel, boolean isCover) {
		execute(commandContext -> {
			ORM orm = ORM.create();
			// Only the first model of the deploy file is used. With isCover, a stored model of the
			// same key lends its id and loses its design resources before re-insertion; otherwise,
			// or when none is stored, the model is inserted with its id cleared.
			DynamicObject model = (DynamicObject) deployModel.getModels().get(0);
			DynamicObjectCollection old = isCover
					? orm.query("wf_model", "id", new QFilter[] { new QFilter("key", "=", model.getString("key")) })
					: new DynamicObjectCollection();
			if (old.isEmpty()) {
				model.set("id", null);
				orm.insert(model);
			} else {
				model.set("id", old.get(0).getLong("id"));
				orm.update(model);
				orm.delete("wf_resource", designResource(model.getLong("id"), null));
			}
			Long graphId = null;
			for (Object resource : deployModel.getResources()) {
				DynamicObject row = (DynamicObject) resource;
				// Each resource becomes a new row under the model; graphId ends up with the id of
				// the last graph_json resource and stays null when there is none.
				row.set("id", null);
				row.set("modelid", model.getLong("id"));
				orm.insert(row);
				graphId = GRAPH_JSON.equals(row.getString("type")) ? row.getLong("id") : graphId;
			}
			// The translations are named after the graph resource, which has a new id now.
			for (Object resource : deployModel.getResources()) {
				DynamicObject row = (DynamicObject) resource;
				if ("multilang".equals(row.getString("type"))) {
					row.set("name", String.valueOf(graphId));
					orm.update(row);
				}
			}
			return null;
		});
	}

	@Override
	public void discardProcesses(List<Long> modelIds, boolean disableProcDefinition, boolean terminalProcInst) {
		execute(commandContext -> {
			ORM orm = ORM.create();
			QFilter[] byModel = { new QFilter("modelid", "in", modelIds) };
			// With terminalProcInst, each instance that still has an execution row under a
			// definition of these models is abandoned through the management service, once per
			// such row.
			if (terminalProcInst) {
				List<Object> defIds = new ArrayList<>();
				orm.query(PROCDEF, "id", byModel).forEach(row -> defIds.add(row.get("id")));
				for (DynamicObject row : orm.query("wf_execution", "processinstanceid",
						new QFilter[] { new QFilter("processdefinitionid", "in", defIds) })) {
					ProcessEngines.getDefaultProcessEngine().getManagementService()
							.abandonProcessInstance(row.getLong("processinstanceid"), null);
				}
			}
			if (disableProcDefinition) {
				setEnable(byModel, DISABLE);
			}
			// Only the models' design resources are deleted, with the models themselves; deployed
			// copies and definitions stay.
			orm.delete("wf_resource", new QFilter[] { byModel[0].and(new QFilter("deploymentid", "=", null)) });
			orm.delete("wf_model", new QFilter[] { new QFilter("id", "in", modelIds) });
			return null;
		});
	}

	@Override
	public <T> List<T> findEntitiesByFilters(String entityName, QFilter[] filters) {
		return findEntitiesByFilters(entityName, filters, null, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> findEntitiesByFilters(String entityName, QFilter[] filters, String fields, String orderBy) {
		// The manager is checked outside execute because only an EntityManagerImpl can wrap raw
		// rows; a name with no such manager throws WFIllegalArgumentException.
		EntityManager<Entity> entityManager = processEngineConfiguration.getEntityManager(entityName);
		if (!(entityManager instanceof EntityManagerImpl)) {
			throw new WFIllegalArgumentException(String.format("No entity manager serves entity %s.", entityName));
		}
		EntityManagerImpl<Entity> manager = (EntityManagerImpl<Entity>) entityManager;
		return execute(commandContext -> {
			List<T> entities = new ArrayList<>();
			// fields and orderBy go to the ORM as given, null included; each row is wrapped and
			// cast unchecked to T, so a wrong T surfaces as a ClassCastException where the caller
			// uses the element.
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
		// A null id gives null without a query; otherwise the first match by id, or null when
		// none.
		if (id == null) {
			return null;
		}
		List<Object> entities = findEntitiesByFilters(entityName, new QFilter[] { new QFilter("id", "=", id) }, fields,
				null);
		return entities.isEmpty() ? null : entities.get(0);
	}

	@Override
	public DynamicObject[] getAllProcessCategory() {
		return rows("wf_processcategory", null);
	}

	private static DynamicObject[] rows(String entityName, QFilter filter) {
		// Rows come back ordered by id, as an array.
		return ORM.create().query(entityName, null, new QFilter[] { filter }, "id").toArray(new DynamicObject[0]);
	}

	@Override
	public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
		return ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
	}

	@Override
	public DeployFile getDeployModel(long modelId) {
		DeployModel deployModel = new DeployModel();
		// The model and its design resources are serialized together with the DeployModel binder
		// into a file named after the model key plus ".wf", e.g. key k gives k.wf; an unknown id
		// throws.
		DynamicObjectCollection models = ORM.create().query("wf_model", null, byId(modelId));
		if (models.isEmpty()) {
			throw new WFIllegalArgumentException(String.format("Process model %s does not exist.", modelId));
		}
		deployModel.getModels().addAll(models);
		deployModel.getResources().addAll(ORM.create().query("wf_resource", null, designResource(modelId, null)));
		return new DeployFile(models.get(0).getString("key") + ".wf",
				new DcxmlSerializer(DeployModel.getDCBinder()).serializeToString(deployModel, null));
	}

	@Override
	public long getEnableProcessCount() {
		// Counts enabled definitions across all keys and versions.
		return ORM.create().count(PROCDEF, new QFilter[] { new QFilter("enable", "=", ENABLE) });
	}

	@Override
	public DynamicObject[] getModelByAppId(String appId) {
		return rows("wf_model", new QFilter("applicationid", "=", appId));
	}

	@Override
	public DynamicObject[] getModelByProcessCategoryId(Long categoryId) {
		return rows("wf_model", new QFilter("processcategoryid", "=", categoryId));
	}

	@Override
	public List<WFFlowElement> getProcessElements(Map<String, Object> params) {
		Object procDefId = params.get("procDefId");
		// The definition is chosen in this order: an explicit procDefId; else, when a bill is
		// given, the enabled definition for the bill's entity type and operation; else the key
		// number with an optional version. Each path takes the highest id among its matches.
		ProcessDefinitionEntity definition = procDefId != null ? definition(byId(procDefId))
				: params.containsKey("bill") ? definition((DynamicObject) params.get("bill"), (String) params.get("operation"))
				: definition((String) params.get("number"), (String) params.get("version"));
		WFProcess process = toWFProcess(definition);
		// No matching definition gives an empty list, not null.
		return process == null ? new ArrayList<>() : process.getElements();
	}

	/**
	 * The definition of the highest id that matches, or null.
	 */
	private ProcessDefinitionEntity definition(QFilter[] filters) {
		List<ProcessDefinitionEntity> definitions = processEngineConfiguration.getProcessDefinitionEntityManager()
				.findByQueryFilters(filters, "id desc");
		return definitions.isEmpty() ? null : definitions.get(0);
	}

	private ProcessDefinitionEntity definition(DynamicObject bill, String operation) {
		return definition(new QFilter[] { new QFilter("entrabill", "=", bill.getDataEntityType().getName()),
				new QFilter("operation", "=", operation), new QFilter("enable", "=", ENABLE) });
	}

	private ProcessDefinitionEntity definition(String number, String version) {
		// With a version, only that version of the key matches; a null or empty version puts null
		// in the filter's place, and updateLatestProcessDefaultScheme takes this path to find a
		// key's latest definition.
		return definition(new QFilter[] { new QFilter("key", "=", number),
				version == null || version.isEmpty() ? null : new QFilter("version", "=", version) });
	}

	/**
	 * The definition with the nodes (not the flows) of its model; null for none.
	 */
	private WFProcess toWFProcess(ProcessDefinitionEntity definition) {
		if (definition == null) {
			return null;
		}
		WFProcess process = new WFProcess();
		process.setNumber(definition.getKey());
		process.setName(String.valueOf(definition.getName()));
		process.setEntityNumber(definition.getEntraBill());
		process.setOperation(definition.getOperation());
		process.setElements(new ArrayList<>());
		// Elements come from the definition's BPMN model with no instance id; each non-flow
		// element goes through JSON into a WFFlowElement, so only its id, number, name and type
		// carry over.
		for (FlowElement element : getBpmnModel(definition.getId(), null).getMainProcess().getFlowElements()) {
			if (!(element instanceof SequenceFlow)) {
				process.getElements().add(((JSONObject) JSON.toJSON(element)).toJavaObject(WFFlowElement.class));
			}
		}
		return process;
	}

	@Override
	public List<ProcessModel> getProcessesByEntityNumber(String entityNumber) {
		List<ProcessModel> models = new ArrayList<>();
		for (DynamicObject row : rows("wf_model", new QFilter("entrabill", "=", entityNumber))) {
			// One full ProcessModel per wf_model row of the entity, in id order, each loaded with
			// its graph data, so the resource table is read once per model.
			models.add(loadProcessModel(row.getLong("id")));
		}
		return models;
	}

	@Override
	public WFProcess getProcessInfo(DynamicObject bill, String operation) {
		return toWFProcess(definition(bill, operation));
	}

	@Override
	public WFProcess getProcessInfo(String number, String version) {
		return toWFProcess(definition(number, version));
	}

	@Override
	public List<ProcessNode> getProcessNodes(String procType) {
		List<ProcessNode> nodes = new ArrayList<>();
		// Any procType other than the BizFlow name, null included, gets the approval node list.
		for (String type : ModelType.BizFlow.name().equals(procType) ? BIZ_FLOW_NODES : AUDIT_FLOW_NODES) {
			ProcessNode node = new ProcessNode();
			node.setType(type);
			node.setName(type);
			nodes.add(node);
		}
		return nodes;
	}

	@Override
	public ResourceEntity getResourceByModelIdAndType(Long modelId, String type) {
		// The first design resource of that type in query order, or null; it is read through the
		// wf_resource entity manager.
		List<ResourceEntity> resources = findEntitiesByFilters("wf_resource", designResource(modelId, type));
		return resources.isEmpty() ? null : resources.get(0);
	}

	/**
	 * The model's own resources (not deployed copies) of that type, or of all types when null.
	 */
	private static QFilter[] designResource(Long modelId, String type) {
		// e.g. designResource(5, "graph_json") combines modelid = 5, deploymentid null and type
		// graph_json into a single filter.
		QFilter filter = new QFilter("modelid", "=", modelId).and(new QFilter("deploymentid", "=", null));
		return new QFilter[] { type == null ? filter : filter.and(new QFilter("type", "=", type)) };
	}

	@Override
	public List<WFFlowElement> getSchemeProcessElements(Map<String, Object> params) {
		// schemeId wins over schemeNumber when both are given; the scheme with the highest id
		// supplies the definition id, and no scheme gives an empty list.
		QFilter[] filters = params.containsKey("schemeId") ? byId(params.get("schemeId"))
				: byNumber((String) params.get("schemeNumber"));
		DynamicObjectCollection schemes = ORM.create().query(SCHEME, "processdefinitionid", filters, "id desc");
		return schemes.isEmpty() ? new ArrayList<>()
				: getProcessElements(Map.of("procDefId", schemes.get(0).getLong("processdefinitionid")));
	}

	@Override
	public ProcessModel loadProcessModel(Long modelId) {
		// An unknown id gives null rather than an exception; publish hands that null to deploy,
		// which throws.
		DynamicObjectCollection rows = ORM.create().query("wf_model", null, new QFilter[] { new QFilter("id", "=", modelId) });
		if (rows.isEmpty()) {
			return null;
		}
		DynamicObject row = rows.get(0);
		ProcessModel model = new ProcessModel();
		model.setId(row.getLong("id"));
		model.setNumber(row.getString("key"));
		model.setName(WfUtils.toLocaleString(row.get("name")));
		model.setDescription(row.getString("description"));
		model.setType(row.getString("type"));
		model.setEntraBill(row.getString("entrabill"));
		model.setEntraBillName(row.getString("entrabillname"));
		model.setOperation(row.getString("operation"));
		model.setApplicationId(row.getString("applicationid"));
		model.setProcessCategoryId(row.getLong("processcategoryid"));
		model.setOrgUnitId(row.getLong("orgunitid"));
		model.setVersion(row.getString("version"));
		// The design data comes from the model's graph_json resource; a model without one gets
		// null data.
		ResourceEntity resource = getResourceByModelIdAndType(modelId, GRAPH_JSON);
		model.setData(resource == null ? null : resource.getData());
		return model;
	}

	@Override
	public Long publish(Long[] modelIds, Map<String, Map<String, Object>> deploymentProperties) {
		// All models are published in one execute; the returned id is the last model's deployment,
		// null for an empty array. Options are looked up by the model id as text, e.g. key "1001"
		// for model 1001, and a missing entry means no options.
		return execute(commandContext -> {
			Long deploymentId = null;
			for (Long modelId : modelIds) {
				Map<String, Object> config = deploymentProperties == null ? null : deploymentProperties.get(String.valueOf(modelId));
				deploymentId = deploy(loadProcessModel(modelId), config == null ? new HashMap<>() : config);
			}
			return deploymentId;
		});
	}

	/**
	 * Stores a deployment of the model, a copy of its resources and a new enabled definition version
	 * of its key; gives the deployment id.
	 */
	private Long deploy(ProcessModel model, Map<String, Object> config) {
		if (model == null) {
			throw new WFIllegalArgumentException("The process model does not exist.");
		}
		ORM orm = ORM.create();
		DynamicObject deployment = orm.newDynamicObject("wf_deployment");
		deployment.set("key", model.getNumber());
		deployment.set("name", model.getName());
		deployment.set("modelid", model.getId());
		deployment.set("creatorid", currentUserId());
		// The deployment row goes in first so its id can be stamped on the copied resources and
		// the definition.
		orm.insert(deployment);
		Long deploymentId = deployment.getLong("id");
		Long resourceId = null;
		for (DynamicObject resource : orm.query("wf_resource", null, designResource(model.getId(), null))) {
			// Clearing the id makes each design resource insert as a new row tied to the
			// deployment, while the model's own rows stay in place.
			resource.set("id", null);
			resource.set("deploymentid", deploymentId);
			orm.insert(resource);
			if (GRAPH_JSON.equals(resource.getString("type"))) {
				resourceId = resource.getLong("id");
			}
		}
		// Versions are stored as text and parsed; the new one is the highest plus one, e.g. stored
		// "1" and "3" give "4", and a first publish gives "1". A non-numeric stored version throws
		// NumberFormatException.
		int version = 0;
		for (DynamicObject row : orm.query(PROCDEF, "version", new QFilter[] { new QFilter("key", "=", model.getNumber()) })) {
			version = Math.max(version, Integer.parseInt(row.getString("version")));
		}
		QFilter enabled = new QFilter("enable", "=", ENABLE);
		// disablePrevious turns off the key's enabled versions; disableOtherProcess turns off
		// enabled definitions of other keys bound to the same bill, operation and org unit. Both
		// need Boolean TRUE, not the string "true", and the new definition is inserted afterwards,
		// so these filters never catch it.
		if (Boolean.TRUE.equals(config.get("disablePrevious"))) {
			setEnable(new QFilter[] { enabled, new QFilter("key", "=", model.getNumber()) }, DISABLE);
		}
		if (Boolean.TRUE.equals(config.get("disableOtherProcess"))) {
			setEnable(new QFilter[] { enabled, new QFilter("entrabill", "=", model.getEntraBill()),
					new QFilter("operation", "=", model.getOperation()), new QFilter("orgunitid", "=", orgUnit(model)),
					new QFilter("key", "!=", model.getNumber()) }, DISABLE);
		}
		DynamicObject definition = orm.newDynamicObject(PROCDEF);
		definition.set("key", model.getNumber());
		definition.set("name", model.getName());
		definition.set("publishname", model.getName());
		definition.set("description", model.getDescription());
		definition.set("version", String.valueOf(version + 1));
		definition.set("versiondesc", config.get("versionDescription"));
		definition.set("versionstate", "published");
		definition.set("enable", ENABLE);
		definition.set("type", model.getType());
		definition.set("entrabill", model.getEntraBill());
		// entrabillid receives the same entity number as entrabill.
		definition.set("entrabillid", model.getEntraBill());
		definition.set("entrabillname", model.getEntraBillName());
		definition.set("operation", model.getOperation());
		definition.set("orgunitid", orgUnit(model));
		definition.set("applicationid", model.getApplicationId());
		definition.set("modelid", model.getId());
		definition.set("resourceid", resourceId);
		definition.set("deploymentid", deploymentId);
		definition.set("creatorid", currentUserId());
		orm.insert(definition);
		return deploymentId;
	}

	private static long orgUnit(ProcessModel model) {
		// A null org unit is stored as 0 on models and definitions alike, so the
		// disableOtherProcess filter matches 0 for such models.
		return model.getOrgUnitId() == null ? 0L : model.getOrgUnitId();
	}

	/**
	 * Sets "enable" or "disable" on the definitions that match.
	 */
	private static void setEnable(QFilter[] filters, String enable) {
		ORM orm = ORM.create();
		// Each matching row is read with only its id, given the new value and updated one at a
		// time; no match changes nothing.
		for (DynamicObject row : orm.query(PROCDEF, "id", filters)) {
			row.set("enable", enable);
			orm.update(row);
		}
	}

	private static Long currentUserId() {
		String userId = RequestContext.get().getUserId();
		// A missing or empty user id in the request context gives null; a non-numeric one throws
		// NumberFormatException.
		return userId == null || userId.isEmpty() ? null : Long.valueOf(userId);
	}

	@Override
	public Long saveProcessModel(ProcessModel model) {
		return execute(commandContext -> {
			ORM orm = ORM.create();
			// A model counts as stored only when its id is present in wf_model; one with no id, or
			// an id not stored, is inserted.
			boolean exists = model.getId() != null
					&& orm.count("wf_model", new QFilter[] { new QFilter("id", "=", model.getId()) }) > 0;
			DynamicObject row = orm.newDynamicObject("wf_model");
			row.set("id", model.getId());
			row.set("key", model.getNumber());
			row.set("name", model.getName());
			row.set("description", model.getDescription());
			// A missing type defaults to AuditFlow and a missing category to 0.
			row.set("type", model.getType() == null ? ModelType.AuditFlow.name() : model.getType());
			row.set("entrabill", model.getEntraBill());
			row.set("entrabillname", model.getEntraBillName());
			row.set("operation", model.getOperation());
			row.set("applicationid", model.getApplicationId());
			row.set("processcategoryid", model.getProcessCategoryId() == null ? 0L : model.getProcessCategoryId());
			row.set("orgunitid", orgUnit(model));
			row.set("version", model.getVersion());
			if (exists) {
				row.set("modifierid", currentUserId());
				row.set("modifydate", new Date());
				orm.update(row);
			} else {
				row.set("creatorid", currentUserId());
				orm.insert(row);
			}
			Long modelId = row.getLong("id");
			// The graph data is saved after the model row, under the model's id, replacing its
			// current graph_json resource.
			saveResource(modelId, GRAPH_JSON, model.getData());
			return modelId;
		});
	}

	/**
	 * Stores the model's resource of that type, in place of the one it has.
	 */
	private static void saveResource(Long modelId, String type, String data) {
		ORM orm = ORM.create();
		DynamicObjectCollection old = orm.query("wf_resource", "id", designResource(modelId, type));
		// The first stored row of that type is reused, else a new one is made; its name is always
		// set to the type.
		DynamicObject resource = old.isEmpty() ? orm.newDynamicObject("wf_resource") : old.get(0);
		resource.set("modelid", modelId);
		resource.set("type", type);
		resource.set("name", type);
		resource.set("data", data);
		if (old.isEmpty()) {
			orm.insert(resource);
		} else {
			orm.update(resource);
		}
	}

	@Override
	public void suspendProcessDefinitionById(Long processDefinitionId) {
		execute(commandContext -> {
			// Only the definition row is disabled; its running instances are not touched here.
			setEnable(byId(processDefinitionId), DISABLE);
			return null;
		});
	}

	@Override
	public void updateLatestProcessDefaultScheme(Long modelId) {
		execute(commandContext -> {
			ORM orm = ORM.create();
			ProcessModel model = loadProcessModel(modelId);
			// The latest definition is the highest-id one of the model's key, whatever its
			// version; with no model or no definition nothing changes.
			ProcessDefinitionEntity latest = model == null ? null : definition(model.getNumber(), null);
			if (latest == null) {
				return null;
			}
			// The key's default scheme (isdefault "1") is pointed at the latest definition and its
			// resource; when none exists one is created, numbered key plus "_default", e.g.
			// "leave_default" for key "leave".
			DynamicObjectCollection schemes = orm.query(SCHEME, "id", new QFilter[] {
					new QFilter("processdefinitionkey", "=", latest.getKey()), new QFilter("isdefault", "=", "1") });
			DynamicObject scheme = schemes.isEmpty() ? orm.newDynamicObject(SCHEME) : schemes.get(0);
			scheme.set("processdefinitionid", latest.getId());
			scheme.set("resourceid", latest.getResourceId());
			if (schemes.isEmpty()) {
				scheme.set("number", latest.getKey() + "_default");
				scheme.set("name", latest.getName());
				scheme.set("processdefinitionkey", latest.getKey());
				scheme.set("entrabill", latest.getEntraBill());
				scheme.set("isdefault", "1");
				scheme.set("creatorid", currentUserId());
				orm.insert(scheme);
			} else {
				scheme.set("modifierid", currentUserId());
				scheme.set("modifydate", new Date());
				orm.update(scheme);
			}
			return null;
		});
	}

	@Override
	public void updateNodeTemplateInfo(String nodeTemplateNumber, Map<String, Object> nodeTemplateInfo) {
		execute(commandContext -> {
			DynamicObjectCollection rows = ORM.create().query(NODE_TEMPLATE, "id", byNumber(nodeTemplateNumber));
			if (rows.isEmpty()) {
				throw new KDBizException(String.format(ResManager.loadKDString("节点模板[%s]不存在。", "RepositoryServiceImpl_9",
						"bos-wf-engine"), nodeTemplateNumber));
			}
			DynamicObject row = rows.get(0);
			// Every map entry is set on the row with its key as the field name; the modify date is
			// then set to now, overriding any value the map gave.
			nodeTemplateInfo.forEach(row::set);
			row.set("modifydate", new Date());
			ORM.create().update(row);
			return null;
		});
	}

	@Override
	public List<ValidationError> validateProcesses(BpmnModel bpmnModel, Object validateParams) {
		List<ValidationError> errors = new ArrayList<>();
		Process process = bpmnModel == null ? null : bpmnModel.getMainProcess();
		List<FlowElement> elements = process == null ? new ArrayList<>() : process.getFlowElements();
		// Missing start or end events are errors on the process as a whole, so they carry no
		// activity id.
		if (elements.stream().noneMatch(StartEvent.class::isInstance)) {
			errors.add(validationError(null, ERROR, ResManager.loadKDString("流程缺少开始节点。", "RepositoryServiceImpl_10", "bos-wf-engine")));
		}
		if (elements.stream().noneMatch(EndEvent.class::isInstance)) {
			errors.add(validationError(null, ERROR, ResManager.loadKDString("流程缺少结束节点。", "RepositoryServiceImpl_2", "bos-wf-engine")));
		}
		for (FlowElement element : elements) {
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				// A flow missing either end is an error; flows skip the node checks below.
				if (flow.getSourceFlowElement() == null || flow.getTargetFlowElement() == null) {
					errors.add(validationError(flow, ERROR, ResManager.loadKDString("连线缺少起点或终点。", "RepositoryServiceImpl_3", "bos-wf-engine")));
				}
				continue;
			}
			FlowNode node = (FlowNode) element;
			// A node other than the start with no incoming flow is an error; one other than the
			// end with no outgoing flow is only a warning.
			if (!(node instanceof StartEvent) && node.getIncomingFlows().isEmpty()) {
				errors.add(validationError(node, ERROR, ResManager.loadKDString("没有连线到达该节点。", "RepositoryServiceImpl_4", "bos-wf-engine")));
			}
			if (!(node instanceof EndEvent) && node.getOutgoingFlows().isEmpty()) {
				errors.add(validationError(node, WARNING, ResManager.loadKDString("该节点没有流出的连线。", "RepositoryServiceImpl_5", "bos-wf-engine")));
			}
			// A user task that does not allow an empty participant list and whose entries all name
			// nobody is flagged, as an error for an audit task and a warning for other user tasks.
			// An empty entry list also counts, since allMatch is true on an empty stream.
			if (node instanceof UserTask && !((UserTask) node).getParticipant().isAllowNoneParticipant()
					&& ((UserTask) node).getParticipant().getParticipant().stream().allMatch(RepositoryServiceImpl::isEmptyParticipant)) {
				errors.add(node instanceof AuditTask
						? validationError(node, ERROR, ResManager.loadKDString("审批节点没有参与人。", "RepositoryServiceImpl_6", "bos-wf-engine"))
						: validationError(node, WARNING, ResManager.loadKDString("该节点没有参与人。", "RepositoryServiceImpl_7", "bos-wf-engine")));
			}
		}
		return errors;
	}

	/**
	 * An entry that names nobody: no value, and not the process starter (who needs none).
	 */
	private static boolean isEmptyParticipant(ParticipantModelEntityImpl participant) {
		// e.g. an entry of type "starter" with an empty value is not empty, while any other type
		// with a null or "" value is.
		return (participant.getValue() == null || participant.getValue().isEmpty()) && !"starter".equals(participant.getType());
	}

	private static ValidationError validationError(FlowElement element, String infoType, String info) {
		ValidationError error = new ValidationError();
		// A null element marks a process-wide error, leaving activity id and name unset.
		if (element != null) {
			error.setActivityId(element.getId());
			error.setObjName(element.getName());
		}
		error.setInfoType(infoType);
		error.setInfo(info);
		return error;
	}
}
