package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A variable, stored in t_wf_variableinstance: its value as JSON, its type as the value's class name.
 */
public class VariableInstanceEntityImpl extends AbstractEntity implements VariableInstanceEntity {

	public VariableInstanceEntityImpl() {
		super("wf_variableinstance");
	}

	@Override
	public String getName() {
		return getString("name");
	}

	@Override
	public void setName(String name) {
		set("name", name);
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		set("processinstanceid", processInstanceId);
	}

	@Override
	public void setExecutionId(Long executionId) {
		set("executionid", executionId);
	}

	@Override
	public void setTaskId(Long taskId) {
		set("taskid", taskId);
	}

	/**
	 * A value whose class cannot be loaded is read as plain JSON (maps, lists, numbers, texts).
	 */
	@Override
	public Object getValue() {
		String json = getString("value");
		// When no value is stored, the result is null, whatever the type field says.
		if (json == null) {
			return null;
		}
		String typeName = getString("type");
		Class<?> type = Object.class;
		if (typeName != null) {
			try {
				// The type name is the class setValue saw, e.g. java.math.BigDecimal. If that
				// class cannot be loaded here, Object is used instead.
				type = Class.forName(typeName);
			} catch (ClassNotFoundException e) {
				// read as plain JSON
			}
		}
		// With Object as the type, the JSON is read into generic maps, lists, numbers and texts.
		return SerializationUtils.fromJsonString(json, type);
	}

	@Override
	public void setValue(Object value) {
		set("type", value == null ? null : value.getClass().getName());
		set("value", value == null ? null : SerializationUtils.toJsonString(value));
	}
}
