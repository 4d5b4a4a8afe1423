package kd.bos.workflow.engine.impl.calculator;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Calculates a task's subject from the node's subject models and the bill.
 */
public class BillSubjectCalculator {

	public ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> billSubjectModels, String businessKey,
			String entityNumber, TaskEntity task) {
		throw new UnsupportedOperationException("not written yet");
	}
}
