package kd.bos.workflow.engine.impl.util.condition;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * Evaluates the conditions of rules: ${...} expressions over an execution or a task.
 */
public class ConditionUtil {

	private static final Log logger = LogFactory.getLog(ConditionUtil.class);

	private ConditionUtil() {
	}

	/**
	 * The key of one condition instance, for logs: owner + "_" + kind.
	 */
	public static String getConInstKey(String owner, String kind) {
		// For example, "node1" and "participant" give "node1_participant".
		return owner + "_" + kind;
	}

	/**
	 * Whether the rule holds for the execution. A rule without an expression or a plugin holds.
	 */
	public static boolean hasTrueCondition(ConditionalRuleEntity rule, DelegateExecution execution, String key) {
		// The plugin runs only when there is no expression. A rule with both uses the expression.
		if (WfUtils.isEmpty(rule.getExpression()) && WfUtils.isNotEmpty(rule.getPlugin())) {
			Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, rule.getPlugin(), execution);
			// Boolean true, or any value whose text is "true" in any case, passes. Null and
			// everything else is false.
			return Boolean.TRUE.equals(result) || "true".equalsIgnoreCase(String.valueOf(result));
		}
		return hasTrueCondition(rule.getExpression(), execution, key);
	}

	/**
	 * Whether the expression holds for the scope (a task, an execution, a bill). An empty expression
	 * holds.
	 */
	public static boolean hasTrueCondition(String expression, VariableScope scope, String key) {
		if (WfUtils.isEmpty(expression)) {
			return true;
		}
		Object value = Context.getProcessEngineConfiguration().getExpressionManager().createExpression(expression)
				.getValue(scope);
		boolean result = value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
		// Scene and rule come from ConditionType's thread values and are null unless set on this
		// thread.
		logger.debug(String.format("condition[%s] scene[%s] rule[%s] expression[%s] result[%s]", key,
				ConditionType.getConditionKey(), ConditionType.getOpDesc(), expression, result));
		return result;
	}
}
