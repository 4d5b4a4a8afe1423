/*
 * Task-operation errors, each pairing a fixed wf.task code with default text; getDesc looks up the
 * localized text under a key built from the constant's name.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;

/**
 * Errors of task operations, reported by code. A description with %s takes one argument.
 */
public enum TaskErrorCodeEnum {

	EXTIS_TRANSFER_TWO("wf.task.001", "存在多笔有效转交记录，无法撤回。"),
	NOT_EXTIS_HANDLE_LOG("wf.task.002", "不存在转交记录。"),
	OWNERID_ISNOT_TASK_ASSIGNEE("wf.task.003", "你不是任务的原处理人。"),
	PARAMS_CHECK_ERROR_WITHPARAM("wf.task.004", "参数[%s]不能为空。"),
	TASK_NOT_EXITS("wf.task.005", "任务不存在。"),
	TASKTYPENOTEXTIS("wf.task.006", "任务类型[%s]不存在。");

	private final String code;
	private final String desc;

	TaskErrorCodeEnum(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The text comes back unformatted, so for PARAMS_CHECK_ERROR_WITHPARAM and TASKTYPENOTEXTIS
	 * the caller still fills %s itself.
	 */
	public String getDesc() {
		return ResManager.loadKDString(desc, "TaskErrorCodeEnum_" + name(), "bos-wf-engine");
	}
}
