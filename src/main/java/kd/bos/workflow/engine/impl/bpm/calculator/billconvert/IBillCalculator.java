package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Finds or creates the target bills of a bill-to-bill step of a process.
 */
public interface IBillCalculator {

	/**
	 * The calculation context for the flow that leads into the step.
	 */
	BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomingFlow,
			Map<String, Object> extraVars);

	/**
	 * Runs the calculation for a context made by createBillContext; the result holds the target
	 * bills found or created, per entity.
	 */
	BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context);
}
