package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.util.Pair;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/**
 * Handwritten signatures on approvals.
 */
public class SignatureUtils {

	private SignatureUtils() {
	}

	/**
	 * Whether the node allows a signature (key) and whether it requires one (value), from its bill
	 * setting: adding signed data allows it, verifying signed data requires it.
	 */
	public static Pair<Boolean, Boolean> getSignatureValue(AuditTask auditTask) {
		BillSetting billSetting = auditTask == null ? null : auditTask.getBillSetting();
		if (billSetting == null) {
			// With no node or no bill setting, a signature is neither allowed nor required.
			return new Pair<>(Boolean.FALSE, Boolean.FALSE);
		}
		// The two flags are read independently, and neither is derived from the other.
		return new Pair<>(billSetting.isDataSignedAdd(), billSetting.isDataSignedVerify());
	}

	/**
	 * Would put the signature pictures into the approval records returned by the API. No pictures
	 * are stored with comments here, so the records stay as they are.
	 */
	public static void handleApprovalRecordGrpApiSignature(List<IApprovalRecordGroup> approvalRecordGroups) {
		// no signature pictures are stored: nothing to add
	}
}
