/*
 * Stand-in for the platform's metadata store: entity ids and numbers from the stand-in table
 * t_bos_entitymeta. An id is the text of fid.
 */
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class MetadataDao {

	/**
	 * The id of the entity of that number, or null.
	 */
	public static String getIdByNumber(String number, MetaCategory category) {
		List<Map<String, Object>> rows = DB.query("select fid from t_bos_entitymeta where fnumber = ?", new Object[] { number });
		return rows.isEmpty() ? null : String.valueOf(rows.get(0).get("fid"));
	}

	/**
	 * The number of the entity of that id, or null.
	 */
	public static String getNumberById(String id) {
		List<Map<String, Object>> rows = DB.query("select fnumber from t_bos_entitymeta where cast(fid as varchar(20)) = ?",
				new Object[] { id });
		return rows.isEmpty() ? null : (String) rows.get(0).get("fnumber");
	}
}
