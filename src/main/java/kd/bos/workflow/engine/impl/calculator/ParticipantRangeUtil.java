package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The range of users that may be chosen as a node's participants, and the forms to choose them.
 */
public class ParticipantRangeUtil {

	/**
	 * Only static helpers; no instance is ever made.
	 */
	private ParticipantRangeUtil() {
	}

	/**
	 * The mobile form that shows the list's choice of users, or null without a list.
	 */
	public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter listShowParameter,
			CloseCallBack closeCallBack) {
		if (listShowParameter == null) {
			return null;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_mobnextpersonlist");
		parameter.setCaption(listShowParameter.getCaption());
		// Copies every custom param of the list, so the mobile form gets the same range and chosen
		// users. The multiSelect flag set next overrides any param of that name.
		parameter.getCustomParams().putAll(listShowParameter.getCustomParams());
		parameter.setCustomParam("multiSelect", listShowParameter.isMultiSelect());
		parameter.setCloseCallBack(closeCallBack);
		return parameter;
	}

	/**
	 * The user task of the process (the instance's own model when there is one); null for another node.
	 */
	public static UserTask getFlowElement(Long processDefinitionId, Long processInstanceId, String nodeId,
			VariableScope variableScope) {
		FlowElement element = ProcessDefinitionUtil.getProcess(processDefinitionId, processInstanceId).getFlowElement(nodeId);
		// instanceof is false for null, so an element the model lacks also gives null.
		return element instanceof UserTask ? (UserTask) element : null;
	}

	/**
	 * The look-up list of users to choose the node's participants from: "allowpersons" holds the
	 * node's participants, "selected" those already chosen. Null when the node is no user task.
	 */
	public static ListShowParameter getListShowParameter(Long processDefinitionId, String nextNodeId,
			String businessKey, CloseCallBack closeCallBack, Boolean multiSelect, String nextNodeName,
			List<Object> selected, VariableScope variableScope, Long processInstanceId) {
		UserTask userTask = getFlowElement(processDefinitionId, processInstanceId, nextNodeId, variableScope);
		if (userTask == null) {
			return null;
		}
		ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true);
		// A null multiSelect counts as single choice.
		parameter.setMultiSelect(Boolean.TRUE.equals(multiSelect));
		parameter.setCloseCallBack(closeCallBack);
		// The caption is the localized text with the node name filled in. The model's node name is
		// used when none is passed.
		parameter.setCaption(String.format(ResManager.loadKDString("指定[%s]参与人", "ParticipantRangeUtil_1", "bos-wf-engine"),
				nextNodeName == null ? userTask.getName() : nextNodeName));
		parameter.setCustomParam("processdefinitionid", processDefinitionId);
		parameter.setCustomParam("processinstanceid", processInstanceId);
		parameter.setCustomParam("taskdefinitionkey", nextNodeId);
		// Without an instance id, or when findById gives null, the participants are calculated
		// over the caller's scope instead.
		ExecutionEntity execution = processInstanceId == null ? null
				: Context.getProcessEngineConfiguration().getExecutionEntityManager().findById(processInstanceId);
		parameter.setCustomParam("allowpersons", getTaskDefinitionKeyPersons(userTask, businessKey, execution == null ? variableScope : execution));
		parameter.setCustomParam("selected", selected);
		return parameter;
	}

	/**
	 * The user ids the node's participant model gives, for the execution when the scope is one.
	 */
	public static List<Object> getTaskDefinitionKeyPersons(UserTask userTask, String businessKey,
			VariableScope variableScope) {
		// Only an execution is passed on; any other scope, such as a bill's, goes over as null.
		// The result is a new list the caller may change.
		return new ArrayList<>(Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(businessKey,
				variableScope instanceof ExecutionEntity ? (ExecutionEntity) variableScope : null, userTask.getParticipant().getParticipant()));
	}
}
