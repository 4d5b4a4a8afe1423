package kd.bos.workflow.engine.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Finds the user-task nodes a bill's process would reach next.
 */
public class GetNextUseableUserTaskNodeUtil {

	private GetNextUseableUserTaskNodeUtil() {
	}

	/**
	 * The bill's business key: its primary key as text, or "" for a bill not saved yet (no key, or 0).
	 */
	public static String getBusinessKeyFromBillModel(DynamicObject bill) {
		Object pk = bill == null ? null : bill.getPkValue();
		return pk == null || "0".equals(pk.toString()) ? "" : pk.toString();
	}

	public static List<Map<String, Object>> getNextUseableUserTaskNode(Long processDefinitionId, String nodeId,
			DynamicObject bill) {
		throw new UnsupportedOperationException("not written yet");
	}
}
