package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

/**
 * Free flows: processes whose path the starter lays out.
 */
public class FreeFlowUtil {

	private FreeFlowUtil() {
	}

	/**
	 * Whether the variables start a free flow ("dynType" = "freeflow").
	 */
	public static boolean isFreeFlow(Map<String, Object> variables) {
		return variables != null && "freeflow".equals(variables.get("dynType"));
	}
}
