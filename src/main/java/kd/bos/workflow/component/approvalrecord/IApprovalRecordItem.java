package kd.bos.workflow.component.approvalrecord;

import java.util.Date;

/**
 * One line of a bill's approval record: who handled which node, with what result and comment, and
 * when.
 */
public interface IApprovalRecordItem {

	/**
	 * Long and Date are boxed here, so callers need a null check before unboxing.
	 */
	Long getTaskId();

	String getAssignee();

	String getActivityName();

	String getResult();

	String getMessage();

	Date getTime();
}
