package kd.bos.workflow.engine.impl.calculator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The engine's participant calculator.
 */
public class ParticipantCalculatorImpl implements ParticipantCalculator {

	@Override
	public List<Long> getNextTaskUsers(Long processDefinitionId, Long processInstanceId, String taskDefinitionKey,
			String businessKey, DelegateExecution execution, Map<String, String> nodeIdMapAuditNumber,
			Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Long> getUserIds(String businessKey, ExecutionEntity execution,
			List<ParticipantModelEntityImpl> participants) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public List<Long> getUserIdsWithPlugin(String businessKey, ExecutionEntity execution, UserTask userTask,
			BpmnModel bpmnModel, List<ParticipantModelEntityImpl> participants) {
		throw new UnsupportedOperationException("not written yet");
	}
}
