package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * A condition as the process model stores it: a {@code ${...}} expression, or a plugin.
 */
public class ConditionalRuleEntityImpl implements ConditionalRuleEntity {

	/**
	 * Either field may be null; this is a plain bean, not stored through ORM.
	 */
	private String expression;
	private String plugin;

	@Override
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}
}
