package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * The kinds of process model, as stored in the type of a model and of a process definition.
 */
public enum ModelType {
	/** An approval process. */
	AuditFlow,
	/** A business flow that converts bills from node to node. */
	BizFlow,
	/** A process designed in the no-code designer, stored as an approval process. */
	NoCodeFlow
}
