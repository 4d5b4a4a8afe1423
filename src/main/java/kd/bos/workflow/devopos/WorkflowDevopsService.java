package kd.bos.workflow.devopos;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.process.ProcessInstData;

/**
 * Operations support of the engine: collects indicators and repairs process data.
 */
public class WorkflowDevopsService {

	private static final Log logger = LogFactory.getLog(WorkflowDevopsService.class);

	public static WorkflowDevopsService create() {
		return new WorkflowDevopsService();
	}

	/**
	 * Records an indicator; here it is written to the log.
	 */
	public void exceutionDataCollection(IndicatorInfo indicator) {
		logger.info(String.format("indicator[%s] entity[%s] count[%s] %s", indicator.getName(),
				indicator.getEntityNumber(), indicator.getCount(), indicator.getSpecialProperties()));
	}

	public void makeProcessInst(ProcessInstData processInstData) {
		throw new UnsupportedOperationException("not written yet");
	}
}
