/*
 * Wraps one AutoCoordinate so the coordination settings can be absent as a whole.
 */
package kd.bos.workflow.bpmn.model;

/**
 * Automatic coordination of a user task.
 */
public class AutoCoordinateModel {

	/**
	 * Null until set, so check it before reaching the participants.
	 */
	private AutoCoordinate autoCoordinate;

	public AutoCoordinate getAutoCoordinate() {
		return autoCoordinate;
	}

	public void setAutoCoordinate(AutoCoordinate autoCoordinate) {
		this.autoCoordinate = autoCoordinate;
	}
}
