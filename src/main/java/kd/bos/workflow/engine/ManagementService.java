package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;

/**
 * Administers running process instances: abandon, suspend, jump, and workflow roles.
 */
public interface ManagementService {

	void abandonProcessInstance(long processInstanceId, ILocaleString reason);

	void abandonProInstance(Long processInstanceId);

	void activateProcessInstanceAndRuleByUserId(Long userId);

	boolean isUserBelongToRole(Long userId, String roleNumber);

	/**
	 * The destination comes before the source in all three overloads. The longer ones add
	 * suspended and then a reason.
	 */
	void jumpToNode(Long processInstanceId, String destId, String srcId);

	void jumpToNode(Long processInstanceId, String destId, boolean suspended, String srcId);

	void jumpToNode(Long processInstanceId, String destId, boolean suspended, String srcId, ILocaleString reason);

	void revokeSuspendProcessInstancesByIds(Object processInstanceIds, Long processInstanceId);

	void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString reason);

	void suspendProcessInstanceByProcessInstanceId(Long processInstanceId);

	WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> roles);

	/**
	 * Checks that an operation may run on a process instance or task: the error code, or null when
	 * it may.
	 */
	String validateApi(Long id, String operation, Object... params);
}
