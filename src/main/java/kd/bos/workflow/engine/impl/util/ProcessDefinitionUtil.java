package kd.bos.workflow.engine.impl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * The process models of deployed definitions.
 */
public class ProcessDefinitionUtil {

	/** Parsed models by process definition id. */
	private static final Map<Long, BpmnModel> MODELS = new ConcurrentHashMap<>();

	private ProcessDefinitionUtil() {
	}

	public static BpmnModel getBpmnModel(String json) {
		return GraphCodecUtils.fromJson(json);
	}

	/**
	 * The model of the process instance when it has its own (a free flow), else of the definition,
	 * or, without a definition id, of the process instance's definition; null when there is none.
	 */
	public static BpmnModel getBpmnModel(Long procDefId, Long procInstId) {
		// An explicit definition id wins over the instance's definition.
		Long defId = procDefId != null ? procDefId : findProcessDefinitionId(procInstId);
		if (defId == null) {
			return null;
		}
		// The instance's own model, stored with no activity id, comes first and is never cached.
		// The cache is keyed by definition, and this model belongs to one instance.
		if (procInstId != null) {
			DynamicObjectCollection dynamic = ORM.create().query("wf_dynamicresource", "id,content", new QFilter[] {
					new QFilter("processinstanceid", "=", procInstId), new QFilter("activityid", "=", null) });
			if (!dynamic.isEmpty()) {
				return getBpmnModel(dynamic.get(0).getString("content"));
			}
		}
		// Each definition's model is parsed once and kept. Missing models are not cached, so they
		// are looked up again on the next call.
		BpmnModel model = MODELS.get(defId);
		if (model == null) {
			ProcessDefinitionEntity definition = Context.getProcessEngineConfiguration()
					.getProcessDefinitionEntityManager().findById(defId);
			if (definition == null || definition.getResourceId() == null) {
				return null;
			}
			DynamicObjectCollection rows = ORM.create().query("wf_resource", "id,data",
					new QFilter[] { new QFilter("id", "=", definition.getResourceId()) });
			model = rows.isEmpty() ? null : getBpmnModel(rows.get(0).getString("data"));
			if (model != null) {
				MODELS.put(defId, model);
			}
		}
		return model;
	}

	public static Process getProcess(Long procDefId, Long procInstId) {
		BpmnModel model = getBpmnModel(procDefId, procInstId);
		return model == null ? null : model.getMainProcess();
	}

	/**
	 * Whether an enabled process definition exists for the entity.
	 */
	public static boolean existProcessDefinitionByEntityNumber(String entityNumber) {
		QFilter filter = new QFilter("entrabill", "=", entityNumber).and(new QFilter("enable", "=", "enable"));
		return ORM.create().count("wf_processdefinition", new QFilter[] { filter }) > 0;
	}

	/**
	 * The definition of the process instance: from its history, else from its executions.
	 */
	private static Long findProcessDefinitionId(Long procInstId) {
		if (procInstId == null) {
			return null;
		}
		DynamicObjectCollection rows = ORM.create().query("wf_hiprocinst", "id,processdefinitionid",
				new QFilter[] { new QFilter("id", "=", procInstId) });
		// If the instance is not in history, the first execution's definition is used; one row is
		// enough.
		if (rows.isEmpty()) {
			rows = ORM.create().query("wf_execution", "id,processdefinitionid",
					new QFilter[] { new QFilter("processinstanceid", "=", procInstId) }, null, 0, 1);
		}
		return rows.isEmpty() ? null : rows.get(0).getLong("processdefinitionid");
	}
}
