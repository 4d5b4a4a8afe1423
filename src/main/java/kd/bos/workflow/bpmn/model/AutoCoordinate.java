/*
 * Holds the list of people for automatic coordination as a plain bean. The setter keeps the
 * caller's list itself rather than a copy.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * The people asked to coordinate on a task automatically.
 */
public class AutoCoordinate {

	/**
	 * Starts null, unlike ParticipantModel's list, so check for null before iterating.
	 */
	private List<ParticipantModelEntityImpl> participant;

	public List<ParticipantModelEntityImpl> getParticipant() {
		return participant;
	}

	public void setParticipant(List<ParticipantModelEntityImpl> participant) {
		this.participant = participant;
	}
}
