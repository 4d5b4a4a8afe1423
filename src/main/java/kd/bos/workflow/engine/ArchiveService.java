package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

/**
 * Routes reads of history data to the archive database that holds them. There is one database here
 * and no archive, so every read stays on it: nothing is routed and there are no archive routes.
 */
public class ArchiveService {

	public static ArchiveService create() {
		return new ArchiveService();
	}

	/**
	 * The archive routes that hold rows of the entity matching the conditions: none, as nothing is
	 * archived.
	 */
	public List<String> getArchiveRouteKeys(String archiveEntity, List<ArchiveRouteIndexCondition> conditions) {
		return new ArrayList<>();
	}

	/**
	 * Would send the next reads of history data to the given archive route. There is no archive
	 * route to record, so this does nothing.
	 */
	public void injectArchiveRouteInfo(String archiveRouteKey) {
		// one database: nothing to route
	}

	/**
	 * Would send the next reads of the entity to the archive route that holds the rows matching the
	 * condition. Nothing is archived, so this does nothing.
	 */
	public void injectArchiveRouteInfo(String archiveEntity, ArchiveRouteIndexCondition condition) {
		// one database: nothing to route
	}
}
