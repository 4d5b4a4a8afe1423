package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * The variable scope of a bill that has no process yet: a name is the bill's field of that name.
 */
public class BusinessModelVariableScope implements VariableScope {

	private final DynamicObject bill;

	public BusinessModelVariableScope(DynamicObject bill) {
		this.bill = bill;
	}

	@Override
	public Object getVariable(String variableName) {
		// Without a bill every name resolves to null.
		return bill == null ? null : bill.get(variableName);
	}
}
