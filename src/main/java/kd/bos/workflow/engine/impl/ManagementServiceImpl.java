package kd.bos.workflow.engine.impl;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * The management service: administration of running process instances and workflow roles.
 */
public class ManagementServiceImpl extends ServiceImpl implements ManagementService {

	public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void abandonProcessInstance(long processInstanceId, ILocaleString reason) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void abandonProInstance(Long processInstanceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void activateProcessInstanceAndRuleByUserId(Long userId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void jumpToNode(Long processInstanceId, String destId, String srcId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void jumpToNode(Long processInstanceId, String destId, boolean suspended, String srcId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void jumpToNode(Long processInstanceId, String destId, boolean suspended, String srcId,
			ILocaleString reason) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void revokeSuspendProcessInstancesByIds(Object processInstanceIds, Long processInstanceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString reason) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> roles) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public String validateApi(Long id, String operation, Object... params) {
		throw new UnsupportedOperationException("not written yet");
	}
}
