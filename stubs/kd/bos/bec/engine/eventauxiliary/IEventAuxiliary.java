/*
 * Stand-in for the platform's event helper of one event type.
 */
package kd.bos.bec.engine.eventauxiliary;

import java.util.Map;

public interface IEventAuxiliary {

	/**
	 * The business key of the event that the dispatch params describe.
	 */
	String getEventBizKey(Map<String, Object> params);
}
