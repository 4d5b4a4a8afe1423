/*
 * Reads a task centre rule. Each call to getOperationMetas parses the stored "operationmetas" JSON
 * into immutable OperationMeta objects.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A task centre rule, stored in t_wf_taskcenterrule; its operations are a JSON list of
 * {"operationkey": .., "operateparams": ..}.
 */
public class TaskCenterRuleEntityImpl extends AbstractEntity implements TaskCenterRuleEntity {

	public TaskCenterRuleEntityImpl() {
		super("wf_taskcenterrule");
	}

	@Override
	public String getActivitstate() {
		return getString("activitstate");
	}

	@Override
	public String getExpression() {
		return getString("expression");
	}

	@Override
	public List<TaskCenterOperationMetaEntity> getOperationMetas() {
		// Builds a new list on every call, so changes a caller makes to it are never written back
		// to the entity.
		List<TaskCenterOperationMetaEntity> metas = new ArrayList<>();
		String json = getString("operationmetas");
		// A null property gives an empty list instead of a parse error. For example,
		// [{"operationkey":"Transfer","operateparams":"..."}] yields one meta with key "Transfer".
		JSONArray array = json == null ? new JSONArray() : JSON.parseArray(json);
		for (int i = 0; i < array.size(); i++) {
			JSONObject meta = array.getJSONObject(i);
			// A missing key reads as a null field rather than causing a failure.
			metas.add(new OperationMeta(meta.getString("operationkey"), meta.getString("operateparams")));
		}
		return metas;
	}

	/**
	 * Immutable holder for the two strings of one parsed array element.
	 */
	private static final class OperationMeta implements TaskCenterOperationMetaEntity {

		private final String operationkey;
		private final String operateparams;

		OperationMeta(String operationkey, String operateparams) {
			this.operationkey = operationkey;
			this.operateparams = operateparams;
		}

		@Override
		public String getOperationkey() {
			return operationkey;
		}

		@Override
		public String getOperateparams() {
			return operateparams;
		}
	}
}
