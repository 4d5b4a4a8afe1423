/*
 * Plain bean pairing a user task's participant list with the flag that allows it to have none.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * Who handles a user task, and whether it may have nobody.
 */
public class ParticipantModel {

	/**
	 * Starts as an empty list, so the getter returns null only after setParticipant(null). The
	 * setter keeps the caller's list, so later changes to that list show here.
	 */
	private List<ParticipantModelEntityImpl> participant = new ArrayList<>();
	/**
	 * False unless set.
	 */
	private boolean allowNoneParticipant;

	public List<ParticipantModelEntityImpl> getParticipant() {
		return participant;
	}

	public void setParticipant(List<ParticipantModelEntityImpl> participant) {
		this.participant = participant;
	}

	public boolean isAllowNoneParticipant() {
		return allowNoneParticipant;
	}

	public void setAllowNoneParticipant(boolean allowNoneParticipant) {
		this.allowNoneParticipant = allowNoneParticipant;
	}
}
