package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A flow from one node to another, taken when its condition (a {@code ${...}} expression, empty
 * means always) holds. Source and target elements are linked by the codec and not serialised.
 */
public class SequenceFlow extends FlowElement {

	/**
	 * Ids of the end nodes. These are what gets serialised; the element links below are filled
	 * from them by the codec.
	 */
	private String sourceRef;
	private String targetRef;
	private String conditionExpression;
	/**
	 * Both null until set. They concern the bills of the two end nodes.
	 */
	private BillRelationshipModel billRelationshipModel;
	private BillCloseConfig billCloseConfig;
	/**
	 * Null after deserialisation until the codec links them. They are kept out of JSON, so the
	 * flow and its nodes do not reference each other in output.
	 */
	private FlowElement sourceFlowElement;
	private FlowElement targetFlowElement;

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public String getConditionExpression() {
		return conditionExpression;
	}

	public void setConditionExpression(String conditionExpression) {
		this.conditionExpression = conditionExpression;
	}

	/**
	 * How the target node's bills relate to the source node's bills.
	 */
	public BillRelationshipModel getBillRelationshipModel() {
		return billRelationshipModel;
	}

	public void setBillRelationshipModel(BillRelationshipModel billRelationshipModel) {
		this.billRelationshipModel = billRelationshipModel;
	}

	/**
	 * When the target bills close the target node.
	 */
	public BillCloseConfig getBillCloseConfig() {
		return billCloseConfig;
	}

	public void setBillCloseConfig(BillCloseConfig billCloseConfig) {
		this.billCloseConfig = billCloseConfig;
	}

	@JSONField(serialize = false, deserialize = false)
	public FlowElement getSourceFlowElement() {
		return sourceFlowElement;
	}

	@JSONField(serialize = false, deserialize = false)
	public void setSourceFlowElement(FlowElement sourceFlowElement) {
		this.sourceFlowElement = sourceFlowElement;
	}

	@JSONField(serialize = false, deserialize = false)
	public FlowElement getTargetFlowElement() {
		return targetFlowElement;
	}

	@JSONField(serialize = false, deserialize = false)
	public void setTargetFlowElement(FlowElement targetFlowElement) {
		this.targetFlowElement = targetFlowElement;
	}
}
