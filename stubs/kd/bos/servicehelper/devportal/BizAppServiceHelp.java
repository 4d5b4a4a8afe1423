/*
 * Stand-in for the platform's business app service: apps from the stand-in table t_bos_app.
 */
package kd.bos.servicehelper.devportal;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class BizAppServiceHelp {

	/**
	 * The number of the app of that id, or null.
	 */
	public static String getAppNumByAppId(String appId) {
		List<Map<String, Object>> rows = DB.query("select fnumber from t_bos_app where cast(fid as varchar(20)) = ?",
				new Object[] { appId });
		return rows.isEmpty() ? null : (String) rows.get(0).get("fnumber");
	}
}
