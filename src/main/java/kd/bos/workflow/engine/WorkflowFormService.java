package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.form.OpenStyle;
import kd.bos.workflow.api.model.BillCard;

/**
 * Opens the workflow's own forms: the flow chart of a bill and the graph of related bills.
 */
public class WorkflowFormService {

	public static WorkflowFormService create() {
		return new WorkflowFormService();
	}

	public void showBillRelationGraph(String hostId, List<BillCard> bills, String selectFormId, String selectBillId) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void viewFlowchart(Object billId, String entityId, String pageId, OpenStyle openStyle, Long procDefId) {
		throw new UnsupportedOperationException("not written yet");
	}
}
