/*
 * Static factory for engine events: createEntityEvent wraps an event type and an entity in an
 * anonymous event that returns both unchanged and prints as the type, a space, then the entity.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Builds engine events.
 */
public class ActivitiEventBuilder {

	private ActivitiEventBuilder() {
	}

	public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity) {
		return new ActivitiEntityEvent() {
			@Override
			public ActivitiEventType getType() {
				return type;
			}

			@Override
			public Object getEntity() {
				return entity;
			}

			@Override
			public String toString() {
				return type + " " + entity;
			}
		};
	}
}
