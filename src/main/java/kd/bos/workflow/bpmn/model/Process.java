/*
 * Holds a process's elements as one flat list, together with settings for the whole process.
 * getFlowElement finds an element by scanning the list in order, and BpmnModel's lookup delegates
 * to it. Both collections start empty rather than null, but their setters store whatever they are
 * given.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.domain.model.NodeForkJoinModel;

/**
 * A process: its elements and the settings of the whole process.
 */
public class Process {

	private String id;
	private String name;
	private String number;
	/**
	 * Insertion order is kept and lookups scan in that order, so if two elements share an id the
	 * earlier one is returned.
	 */
	private List<FlowElement> flowElements = new ArrayList<>();
	private AllowNextPersonSettingModel allowNextPersonSettingModel;
	/**
	 * A HashMap keyed by node id, so its iteration order is not defined.
	 */
	private Map<String, NodeForkJoinModel> forkJoinModels = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<FlowElement> getFlowElements() {
		return flowElements;
	}

	public void setFlowElements(List<FlowElement> flowElements) {
		this.flowElements = flowElements;
	}

	/**
	 * The element of that id, or null.
	 */
	public FlowElement getFlowElement(String id) {
		// Elements with a null id are skipped, and a null argument never matches because
		// equals(null) is false. Such a lookup, like one on an empty list, falls through to null.
		for (FlowElement element : flowElements) {
			if (element.getId() != null && element.getId().equals(id)) {
				return element;
			}
		}
		return null;
	}

	public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
		return allowNextPersonSettingModel;
	}

	public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
		this.allowNextPersonSettingModel = allowNextPersonSettingModel;
	}

	/**
	 * Fork/join facts by node id.
	 */
	public Map<String, NodeForkJoinModel> getForkJoinModels() {
		// Returns the live map, so changes made by callers land in this process.
		return forkJoinModels;
	}

	public void setForkJoinModels(Map<String, NodeForkJoinModel> forkJoinModels) {
		this.forkJoinModels = forkJoinModels;
	}
}
