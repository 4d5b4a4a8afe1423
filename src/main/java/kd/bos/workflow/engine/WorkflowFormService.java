package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.BillCard;

/**
 * Opens the workflow's own forms: the flow chart of a bill and the graph of related bills.
 */
public class WorkflowFormService {

	/**
	 * Holds no state, so a new instance per call costs nothing shared.
	 */
	public static WorkflowFormService create() {
		return new WorkflowFormService();
	}

	/**
	 * Shows the graph of the bills on the host page, the selected bill marked.
	 */
	public void showBillRelationGraph(String hostId, List<BillCard> bills, String selectFormId, String selectBillId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_billrelationgraph");
		// The bills travel as JSON text; the opened form has to parse them back.
		parameter.setCustomParam("bills", SerializationUtils.toJsonString(bills));
		parameter.setCustomParam("selectFormId", selectFormId);
		parameter.setCustomParam("selectBillId", selectBillId);
		SessionManager.getCurrent().getView(hostId).showForm(parameter);
	}

	/**
	 * Shows on the page the flow chart of the bill's latest process instance (of the entity, when
	 * given), or of the given definition; fails when there is neither.
	 */
	public void viewFlowchart(Object billId, String entityId, String pageId, OpenStyle openStyle, Long procDefId) {
		// String.valueOf turns a null billId into the text "null".
		String businessKey = String.valueOf(billId);
		QFilter filter = new QFilter("businesskey", "=", businessKey);
		if (WfUtils.isNotEmpty(entityId)) {
			filter = filter.and(new QFilter("entitynumber", "=", entityId));
		}
		DynamicObjectCollection instances = ORM.create().query("wf_hiprocinst", "id,processdefinitionid,entitynumber",
				new QFilter[] { filter }, "starttime desc, id desc", 0, 1);
		DynamicObject instance = instances.isEmpty() ? null : instances.get(0);
		// With procDefId given, a bill without an instance still opens, showing that definition
		// with procInstId null.
		if (instance == null && procDefId == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("单据[%s]没有流程。", "WorkflowFormService_1",
					"bos-wf-engine"), businessKey));
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_flowchart");
		parameter.setOpenStyle(openStyle);
		parameter.setCustomParam("businessKey", businessKey);
		// Without an instance, the entityId passed in is used, and it may be empty.
		parameter.setCustomParam("entityNumber", instance == null ? entityId : instance.getString("entitynumber"));
		parameter.setCustomParam("procInstId", instance == null ? null : instance.getLong("id"));
		// A given procDefId wins over the instance's definition. When it is null, the check above
		// guarantees an instance, so instance is not null here.
		parameter.setCustomParam("procDefId", procDefId != null ? procDefId : instance.getLong("processdefinitionid"));
		SessionManager.getCurrent().getView(pageId).showForm(parameter);
	}
}
