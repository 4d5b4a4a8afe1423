package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * A condition: an expression, or a plugin that decides when the expression is empty.
 */
public interface ConditionalRuleEntity {

	/**
	 * Not an Entity: it has no id or dynamic object.
	 */
	String getExpression();

	String getPlugin();
}
