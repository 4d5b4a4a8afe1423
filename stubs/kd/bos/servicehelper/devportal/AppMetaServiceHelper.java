/*
 * Stand-in for the platform's app metadata service: apps from the stand-in table t_bos_app.
 */
package kd.bos.servicehelper.devportal;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.metadata.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {

	/**
	 * The app of that id, or null. The stand-in has no cache and always reads the table.
	 */
	public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean fromCache) {
		List<Map<String, Object>> rows = DB.query("select fid, fnumber, fdbroute from t_bos_app where cast(fid as varchar(20)) = ?",
				new Object[] { appId });
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, Object> row = rows.get(0);
		return new AppMetadata(new AppElement(appId, (String) row.get("fnumber"), (String) row.get("fdbroute")));
	}
}
