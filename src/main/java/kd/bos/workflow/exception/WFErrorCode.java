/*
 * Factory of the engine's error codes. Each call builds a fresh ErrorCode with a fixed code from
 * bos.wf.001 to bos.wf.018. From bos.wf.002 on, the message is loaded through ResManager under key
 * WFErrorCode_n, where n matches the code's number. ExceptionUtil pairs billCalculateError with a
 * WFBizException whose argument fills the %s.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The engine's error codes. A message with %s takes one argument; the others take none.
 */
public class WFErrorCode {

	private WFErrorCode() {
	}

	/**
	 * The caller gives the whole message.
	 */
	public static ErrorCode billCalculateError() {
		// The bare "%s" skips ResManager, so the caller localizes and formats the whole text
		// itself, as ExceptionUtil.createBotpCalcExeption does before passing it as the single
		// argument.
		return new ErrorCode("bos.wf.001", "%s");
	}

	public static ErrorCode businessBizOperationError() {
		// This message takes one argument, placed at its end.
		return new ErrorCode("bos.wf.002", ResManager.loadKDString("单据操作失败：%s", "WFErrorCode_2", "bos-wf-engine"));
	}

	public static ErrorCode businessKeynullError() {
		// Here %s comes first, so the argument leads the message instead of ending it.
		return new ErrorCode("bos.wf.003", ResManager.loadKDString("%s：业务主键为空。", "WFErrorCode_3", "bos-wf-engine"));
	}

	public static ErrorCode businessUnknowOperationError() {
		return new ErrorCode("bos.wf.004", ResManager.loadKDString("业务操作出现未知错误：%s", "WFErrorCode_4", "bos-wf-engine"));
	}

	public static ErrorCode canNotWithdraw() {
		return new ErrorCode("bos.wf.005", ResManager.loadKDString("不能撤回：%s", "WFErrorCode_5", "bos-wf-engine"));
	}

	public static ErrorCode emptyErrorCode() {
		return new ErrorCode("bos.wf.006", ResManager.loadKDString("参数为空：%s", "WFErrorCode_6", "bos-wf-engine"));
	}

	public static ErrorCode engineError() {
		return new ErrorCode("bos.wf.007", ResManager.loadKDString("工作流引擎出错：%s", "WFErrorCode_7", "bos-wf-engine"));
	}

	public static ErrorCode engineStartErrored() {
		return new ErrorCode("bos.wf.008", ResManager.loadKDString("工作流引擎启动失败：%s", "WFErrorCode_8", "bos-wf-engine"));
	}

	public static ErrorCode getToHandleTasksMessageError() {
		return new ErrorCode("bos.wf.009", ResManager.loadKDString("获取待办任务失败：%s", "WFErrorCode_9", "bos-wf-engine"));
	}

	public static ErrorCode licenseVerifyException() {
		// This code, bos.wf.011 to bos.wf.015, bos.wf.017 and bos.wf.018 have no %s in their
		// messages and take no argument.
		return new ErrorCode("bos.wf.010", ResManager.loadKDString("工作流许可校验未通过。", "WFErrorCode_10", "bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenAfterPersonStrategyIsEmpty() {
		return new ErrorCode("bos.wf.011", ResManager.loadKDString("后续处理人策略要求的处理人为空，单据操作已终止。", "WFErrorCode_11", "bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenAfterPersonStrategyNotNodes() {
		return new ErrorCode("bos.wf.012", ResManager.loadKDString("没有后续节点，不允许操作。", "WFErrorCode_12", "bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenAfterPersonStrategyNotSingle() {
		return new ErrorCode("bos.wf.013", ResManager.loadKDString("后续处理人策略要求处理人唯一，但处理人不唯一，单据操作已终止。", "WFErrorCode_13", "bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenNextPersonEmptyConfigError() {
		return new ErrorCode("bos.wf.014", ResManager.loadKDString("下一节点处理人为空，且未配置处理人为空时的规则，单据操作已终止。", "WFErrorCode_14", "bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenNextPersonEmptyError() {
		return new ErrorCode("bos.wf.015", ResManager.loadKDString("下一节点处理人为空，单据操作已终止。", "WFErrorCode_15", "bos-wf-engine"));
	}

	public static ErrorCode withdrawErrorWithMessage() {
		// This has the same one-argument shape as canNotWithdraw but its own code, bos.wf.016.
		return new ErrorCode("bos.wf.016", ResManager.loadKDString("撤回失败：%s", "WFErrorCode_16", "bos-wf-engine"));
	}

	public static ErrorCode workflowEngineNotConfiguration() {
		return new ErrorCode("bos.wf.017", ResManager.loadKDString("未配置工作流引擎。", "WFErrorCode_17", "bos-wf-engine"));
	}

	public static ErrorCode workflowEngineUnStarted() {
		return new ErrorCode("bos.wf.018", ResManager.loadKDString("工作流引擎未启动。", "WFErrorCode_18", "bos-wf-engine"));
	}
}
