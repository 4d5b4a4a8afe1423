/*
 * Mutable holder of everything a bill calculation works on, filled by a calculator's
 * createBillContext and read during conversion. The pk list and the extra-value map start empty,
 * so callers add to them through the getters without null checks; the setters replace them with
 * the collection given, which is then shared, not copied.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * What a bill calculation works on: the calculator type, the source entity and pks, the target
 * entity, the operation to run on new targets, the flow elements around the step and extra values.
 */
public class BillCalculatorCtx {

	private String type;
	private String srcEntityNumber;
	/**
	 * The getter returns this live list; BotpBillCalculator adds the business key through it.
	 */
	private List<String> srcPkIds = new ArrayList<>();
	private String tagEntityNumber;
	private String afterOperation;
	private FlowElement srcFlowElement;
	private FlowElement targetFlowElement;
	/**
	 * Live map; BotpBillCalculator stores "billCloseConfig" and "conversionInfo" here along with
	 * the caller's extra values.
	 */
	private Map<String, Object> extraVariable = new HashMap<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSrcEntityNumber() {
		return srcEntityNumber;
	}

	public void setSrcEntityNumber(String srcEntityNumber) {
		this.srcEntityNumber = srcEntityNumber;
	}

	public List<String> getSrcPkIds() {
		return srcPkIds;
	}

	public void setSrcPkIds(List<String> srcPkIds) {
		this.srcPkIds = srcPkIds;
	}

	public String getTagEntityNumber() {
		return tagEntityNumber;
	}

	public void setTagEntityNumber(String tagEntityNumber) {
		this.tagEntityNumber = tagEntityNumber;
	}

	public String getAfterOperation() {
		return afterOperation;
	}

	public void setAfterOperation(String afterOperation) {
		this.afterOperation = afterOperation;
	}

	public FlowElement getSrcFlowElement() {
		return srcFlowElement;
	}

	public void setSrcFlowElement(FlowElement srcFlowElement) {
		this.srcFlowElement = srcFlowElement;
	}

	public FlowElement getTargetFlowElement() {
		return targetFlowElement;
	}

	public void setTargetFlowElement(FlowElement targetFlowElement) {
		this.targetFlowElement = targetFlowElement;
	}

	public Map<String, Object> getExtraVariable() {
		return extraVariable;
	}

	public void setExtraVariable(Map<String, Object> extraVariable) {
		this.extraVariable = extraVariable;
	}
}
