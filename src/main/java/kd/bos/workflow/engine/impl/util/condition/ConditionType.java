package kd.bos.workflow.engine.impl.util.condition;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * What the current thread is evaluating a condition for: a key naming the calculation (e.g.
 * "participantAutoCoordinator") and the description of the rule. ConditionUtil writes both to its
 * log.
 */
public class ConditionType {

	private static final ThreadLocal<String> CONDITION_KEY = new ThreadLocal<>();
	private static final ThreadLocal<String> OP_DESC = new ThreadLocal<>();

	private ConditionType() {
	}

	public static void logConditionKey(String key) {
		CONDITION_KEY.set(key);
	}

	/**
	 * This clears both values. Call it when evaluation ends, or a reused thread carries the old
	 * key and rule into later logs.
	 */
	public static void removeConditionKey() {
		CONDITION_KEY.remove();
		OP_DESC.remove();
	}

	/**
	 * Records the rule about to be evaluated: its expression, else its plugin.
	 */
	public static void logOpDesc(ConditionalRuleEntity rule) {
		// An expression wins over a plugin, and a null rule clears the description.
		OP_DESC.set(rule == null ? null : rule.getExpression() != null ? rule.getExpression() : rule.getPlugin());
	}

	public static String getConditionKey() {
		return CONDITION_KEY.get();
	}

	public static String getOpDesc() {
		return OP_DESC.get();
	}
}
