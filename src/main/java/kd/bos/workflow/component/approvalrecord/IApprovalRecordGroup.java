package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * The approval record lines of one node.
 */
public interface IApprovalRecordGroup {

	/**
	 * The node name shared by every line in getChildren().
	 */
	String getActivityName();

	List<IApprovalRecordItem> getChildren();
}
