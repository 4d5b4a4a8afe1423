package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Builds the engine's exceptions.
 */
public class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * A bill conversion failure, told with the node and the bills it was converting.
	 */
	public static RuntimeException createBotpCalcExeption(KDBizException e, ExecutionEntity execution,
			BillCalculatorCtx context) {
		// The arguments are positional (1$ to 5$), so a translation may reorder them. The source
		// keys print right after the source entity.
		String message = String.format(ResManager.loadKDString("节点[%1$s]将单据[%2$s]%3$s转换为[%4$s]失败：%5$s",
				"ExceptionUtil_1", "bos-wf-engine"), execution.getActivityId(), context.getSrcEntityNumber(),
				context.getSrcPkIds(), context.getTagEntityNumber(), e.getMessage());
		// The cause is kept. billCalculateError's pattern is just "%s", so the text built here is
		// the whole message.
		return new WFBizException(e, WFErrorCode.billCalculateError(), message);
	}
}
