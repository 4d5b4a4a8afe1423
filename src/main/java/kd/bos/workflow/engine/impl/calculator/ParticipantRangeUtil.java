package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The range of users that may be chosen as a node's participants, and the forms to choose them.
 */
public class ParticipantRangeUtil {

	private ParticipantRangeUtil() {
	}

	public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter listShowParameter,
			CloseCallBack closeCallBack) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The user task of the process (the instance's own model when there is one).
	 */
	public static UserTask getFlowElement(Long processDefinitionId, Long processInstanceId, String nodeId,
			VariableScope variableScope) {
		return (UserTask) ProcessDefinitionUtil.getProcess(processDefinitionId, processInstanceId).getFlowElement(nodeId);
	}

	public static ListShowParameter getListShowParameter(Long processDefinitionId, String nextNodeId,
			String businessKey, CloseCallBack closeCallBack, Boolean multiSelect, String nextNodeName,
			List<Object> selected, VariableScope variableScope, Long processInstanceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The user ids the node's participant model gives, before any process runs (no execution).
	 */
	public static List<Object> getTaskDefinitionKeyPersons(UserTask userTask, String businessKey,
			VariableScope variableScope) {
		return new ArrayList<>(Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(businessKey,
				null, userTask.getParticipant().getParticipant()));
	}
}
