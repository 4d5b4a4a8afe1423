package kd.bos.workflow.devopos;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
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
		// String.format writes "null" for a missing name, entity or count. The properties map
		// prints through its toString.
		logger.info(String.format("indicator[%s] entity[%s] count[%s] %s", indicator.getName(),
				indicator.getEntityNumber(), indicator.getCount(), indicator.getSpecialProperties()));
	}

	/**
	 * Starts an instance of the definition for a bill that is in no process; fails for a bill in one.
	 */
	public void makeProcessInst(ProcessInstData processInstData) {
		// execute lives on ProcessEngineConfigurationImpl, not on the abstract configuration,
		// hence the cast.
		String businessKey = processInstData.getBusinessKey();
		((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).execute(commandContext -> {
			// The check and the start run inside one command, sharing its context. Any
			// wf_execution row with this business key stops the start.
			if (ORM.create().count("wf_execution", new QFilter[] { new QFilter("businesskey", "=", businessKey) }) > 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("单据[%s]已在流程中。", "WorkflowDevopsService_1",
						"bos-wf-engine"), businessKey));
			}
			// The started instance is returned to execute and then dropped by this method.
			return ProcessAgenda.start(processInstData.getProcessDefinitionId(), businessKey, processInstData.getEntityNumber(), null);
		});
	}
}
