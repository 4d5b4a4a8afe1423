package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

/**
 * Routes reads of history data to the archive database that holds them. There is one database here,
 * so every read stays on it; the platform's archive index (t_bos_archiveroute) names the routes.
 */
public class ArchiveService {

	public static ArchiveService create() {
		return new ArchiveService();
	}

	/**
	 * The distinct archive routes that hold rows of the entity matching any of the conditions.
	 */
	public List<String> getArchiveRouteKeys(String archiveEntity, List<ArchiveRouteIndexCondition> conditions) {
		// Starts from the always-false "1 = 0" so every condition can be appended as "or". With no
		// conditions nothing matches and the list is empty.
		StringBuilder sql = new StringBuilder("select distinct froutekey from t_bos_archiveroute where fentity = ? and (1 = 0");
		List<Object> params = new ArrayList<>(Collections.singletonList(archiveEntity));
		for (ArchiveRouteIndexCondition condition : conditions) {
			// AND binds tighter than OR, so each key/value pair is tested as a unit: (1 = 0 or k1
			// and v1 or k2 and v2).
			sql.append(" or fkey = ? and fvalue = ?");
			params.add(condition.getKey());
			// Values are compared as text, through String.valueOf.
			params.add(String.valueOf(condition.getValue()));
		}
		List<String> keys = new ArrayList<>();
		for (Map<String, Object> row : DB.query(sql.append(')').toString(), params.toArray())) {
			keys.add((String) row.get("froutekey"));
		}
		return keys;
	}

	/**
	 * Would send the next reads of history data to the given archive route. There is one database,
	 * so this does nothing.
	 */
	public void injectArchiveRouteInfo(String archiveRouteKey) {
		// one database: nothing to route
	}

	/**
	 * Would send the next reads of the entity to the archive route that holds the rows matching the
	 * condition. There is one database, so this does nothing.
	 */
	public void injectArchiveRouteInfo(String archiveEntity, ArchiveRouteIndexCondition condition) {
		// one database: nothing to route
	}
}
