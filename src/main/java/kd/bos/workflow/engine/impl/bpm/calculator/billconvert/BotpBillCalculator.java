/*
 * Builds the context for turning the execution's bill into the bills of the node that an incoming
 * flow leads to, then hands every source pk to the inherited conversion. createBillContext takes
 * the source entity and business key from the execution and the conversion settings from the
 * flow's bill relationship, using "automatch" when the flow has none. It then resolves the target
 * entity, operation and elements from the target node and layers the caller's extra values on top.
 * convertRestBills passes the context's source pks to doBotpConversion.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Converts the execution's bill into the bills of the node the flow leads to, by the flow's
 * conversion rule ("automatch" when none is set).
 */
public class BotpBillCalculator extends ExplicitBillCalculator {
	public static final String TYPE = "botpBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomingFlow,
			Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		ctx.setType(TYPE);
		ctx.setSrcEntityNumber(execution.getEntityNumber());
		ctx.getSrcPkIds().add(execution.getBusinessKey());
		BillRelationshipModel relation = incomingFlow == null ? null : incomingFlow.getBillRelationshipModel();
		if (relation == null) {
			relation = new BillRelationshipModel();
			relation.setConversionMethod("automatch");
		}
		// Without an incoming flow, the execution's current element is taken as the target, and no
		// source element or close config is recorded.
		FlowElement target = incomingFlow == null ? execution.getCurrentFlowElement() : incomingFlow.getTargetFlowElement();
		String targetEntity = relation.getTargetBillRage();
		// The relation's target range wins; only when it is empty and the target is an AutoTask is
		// the entity number looked up from the task's entity id, otherwise it stays as the range
		// gave it.
		if (WfUtils.isEmpty(targetEntity) && target instanceof AutoTask) {
			targetEntity = MetadataDao.getNumberById(((AutoTask) target).getEntityId());
		}
		ctx.setTagEntityNumber(targetEntity);
		ctx.setAfterOperation(target instanceof AutoTask ? ((AutoTask) target).getAfterOperation() : null);
		ctx.setTargetFlowElement(target);
		if (incomingFlow != null) {
			ctx.setSrcFlowElement(incomingFlow.getSourceFlowElement());
			ctx.getExtraVariable().put("billCloseConfig", incomingFlow.getBillCloseConfig());
		}
		ctx.getExtraVariable().put("conversionInfo", relation);
		// Added last, so caller values with the keys "billCloseConfig" or "conversionInfo" replace
		// the ones set above.
		if (extraVars != null) {
			ctx.getExtraVariable().putAll(extraVars);
		}
		return ctx;
	}

	/**
	 * Pushes all source bills of the context.
	 */
	@Override
	public void convertRestBills(BillCalculatorResult result, ExecutionEntity execution, BillCalculatorCtx context) {
		doBotpConversion(context, result, context.getSrcPkIds(), execution);
	}
}
