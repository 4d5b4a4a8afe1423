package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;

/**
 * A process model as it is exported and deployed: its rows (DynamicObjects; the first is the wf_model
 * row) and the rows of the resources that go with it (its graph and the like). DcxmlSerializer with
 * getDCBinder() turns it into text and back.
 */
public class DeployModel {

	/**
	 * Typed Object to carry DynamicObject rows; both lists start empty.
	 */
	private List<Object> models = new ArrayList<>();
	private List<Object> resources = new ArrayList<>();

	/**
	 * Returns a new binder on each call, bound to DeployModel.class.
	 */
	public static DcBinder getDCBinder() {
		return new DcBinder(DeployModel.class);
	}

	public List<Object> getModels() {
		return models;
	}

	public void setModels(List<Object> models) {
		this.models = models;
	}

	public List<Object> getResources() {
		return resources;
	}

	public void setResources(List<Object> resources) {
		this.resources = resources;
	}
}
