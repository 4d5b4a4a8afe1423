/*
 * Stand-in for the platform's business-event service: triggers the subscriptions of an event.
 */
package kd.bos.bec.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEventService {

	/**
	 * Triggers the event of that number with its data as JSON; gives the outcome.
	 */
	Object triggerEventSubscribe(String eventNumber, String json);

	/**
	 * Triggers the event "entity.operation" for the given bills.
	 */
	void triggerEventSubscribeJobs(DynamicObject[] objs, String operation, Map<String, Object> variable);
}
