package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;

/**
 * Why an engine API call is refused. ManagementService.validateApi returns one of these codes.
 */
public enum EngineAPIExceptionEnum {

	/**
	 * Codes run from wf.api.001 to 007. A new constant needs a new code, since getDescByCode
	 * returns the first match.
	 */
	PROCINST_NOT_EXIST("wf.api.001", "流程实例不存在。"),
	PROCINST_ENDED("wf.api.002", "流程实例已结束。"),
	PROCINST_SUSPENDED("wf.api.003", "流程实例已挂起。"),
	PROCINST_NOT_SUSPENDED("wf.api.004", "流程实例未挂起。"),
	TASK_NOT_EXIST("wf.api.005", "任务不存在。"),
	ADDSIGN_TYPE_ERROR("wf.api.006", "加签类型错误。"),
	NODE_NOT_EXIST("wf.api.007", "节点不存在。");

	private final String code;
	private final String desc;

	EngineAPIExceptionEnum(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		// The Chinese text is the default. The resource key is built from the constant's name, so
		// renaming a constant changes its key.
		return ResManager.loadKDString(desc, "EngineAPIExceptionEnum_" + name(), "bos-wf-engine");
	}

	/**
	 * The description of the code, or null for an unknown code.
	 */
	public static String getDescByCode(String code) {
		for (EngineAPIExceptionEnum value : values()) {
			// The constant's code is tested first, so a null code matches nothing and gives null.
			if (value.code.equals(code)) {
				return value.getDesc();
			}
		}
		return null;
	}
}
