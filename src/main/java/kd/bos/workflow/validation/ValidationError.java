package kd.bos.workflow.validation;

/**
 * A problem found in a process model: where (node id and name, property) and what, as a warning or
 * an error.
 */
public class ValidationError {

	/**
	 * Id of the node in the model; property names the node's property that the problem concerns.
	 */
	private String activityId;
	private String objName;
	private String property;
	private String info;
	/**
	 * Plain text, not checked against "warning" or "error" here.
	 */
	private String infoType;

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * "warning" or "error".
	 */
	public String getInfoType() {
		return infoType;
	}

	public void setInfoType(String infoType) {
		this.infoType = infoType;
	}
}
