package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A stored resource of a model, e.g. its "graph_json" (the BPMN model as JSON).
 */
public interface ResourceEntity extends Entity {

	/**
	 * The resource content as text, such as the JSON of graph_json.
	 */
	String getData();
}
