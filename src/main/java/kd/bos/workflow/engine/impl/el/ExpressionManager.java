package kd.bos.workflow.engine.impl.el;

import jakarta.el.ELContext;
import jakarta.el.ELResolver;
import jakarta.el.ExpressionFactory;
import jakarta.el.PropertyNotWritableException;
import jakarta.el.StandardELContext;
import jakarta.el.ValueExpression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Parses ${...} expressions (Jakarta EL). A top-level name is a variable of the scope the expression
 * is evaluated over; when the scope is an execution or a task and has no such variable, it is the
 * field of that name of their bill. Properties, maps, lists and operators work as in EL. A text
 * without ${ or #{ is a literal and evaluates to itself.
 */
public class ExpressionManager {

	private final ExpressionFactory factory = ExpressionFactory.newInstance();

	public Expression createExpression(String text) {
		// Null, or text without ${ or #{, is no expression. It evaluates to the text itself, null
		// included, whatever the scope.
		if (text == null || !(text.contains("${") || text.contains("#{"))) {
			return scope -> text;
		}
		// Parsed once here. Every evaluation gets a fresh context and resolver, so a loaded bill
		// lives for one evaluation only.
		ValueExpression valueExpression = factory.createValueExpression(new StandardELContext(factory), text,
				Object.class);
		return scope -> valueExpression.getValue(createContext(scope));
	}

	private ELContext createContext(VariableScope scope) {
		StandardELContext context = new StandardELContext(factory);
		context.addELResolver(new VariableScopeResolver(scope));
		return context;
	}

	/**
	 * Resolves top-level names through the variable scope, then the bill; an unknown name is null.
	 */
	private static class VariableScopeResolver extends ELResolver {

		private final VariableScope scope;
		private DynamicObject bill;

		VariableScopeResolver(VariableScope scope) {
			this.scope = scope;
		}

		@Override
		public Object getValue(ELContext context, Object base, Object property) {
			// Property access on a value (base set) is left to the standard EL resolvers; only
			// top-level names are handled here.
			if (base != null || !(property instanceof String) || scope == null) {
				return null;
			}
			// Marked resolved before the lookup, so a null value comes back as null instead of
			// going on to later resolvers.
			context.setPropertyResolved(true);
			Object value = scope.getVariable((String) property);
			// The bill is loaded at the first missing name only, and a variable set to null counts
			// as missing. A bill not found is looked up again at the next miss.
			if (value == null && bill == null) {
				if (scope instanceof ExecutionEntity) {
					ExecutionEntity execution = (ExecutionEntity) scope;
					bill = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
				} else if (scope instanceof TaskEntity) {
					TaskEntity task = (TaskEntity) scope;
					bill = WfUtils.findBusinessObject(task.getBusinessKey(), task.getEntityNumber());
				}
			}
			return value == null && bill != null ? bill.get((String) property) : value;
		}

		@Override
		public Class<?> getType(ELContext context, Object base, Object property) {
			if (base != null || !(property instanceof String)) {
				return null;
			}
			context.setPropertyResolved(true);
			return Object.class;
		}

		@Override
		public void setValue(ELContext context, Object base, Object property, Object value) {
			// Assignments to top-level names fail; isReadOnly reports the same.
			if (base == null && property instanceof String) {
				throw new PropertyNotWritableException("Variables are read-only in expressions: " + property);
			}
		}

		@Override
		public boolean isReadOnly(ELContext context, Object base, Object property) {
			if (base == null && property instanceof String) {
				context.setPropertyResolved(true);
				return true;
			}
			return false;
		}

		@Override
		public Class<?> getCommonPropertyType(ELContext context, Object base) {
			return base == null ? String.class : null;
		}
	}
}
