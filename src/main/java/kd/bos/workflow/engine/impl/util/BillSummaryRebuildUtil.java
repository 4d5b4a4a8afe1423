package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Builds the runtime metadata of bill summary configurations (the bill fields a task shows).
 */
public class BillSummaryRebuildUtil {

	private BillSummaryRebuildUtil() {
	}

	/**
	 * Whether an entity of that number exists already, so a summary configuration cannot take it.
	 */
	public static boolean checkBillSummaryCfgNumber(String number) {
		// True means the number is taken, and a configuration must use another.
		return EntityMetadataCache.getDataEntityType(number) != null;
	}

	/**
	 * Rebuilds the configurations of the summary template, or only the one of that number when given.
	 */
	public static void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, String billSummaryCfgNumber) {
		QFilter filter = new QFilter("summarytplid", "=", summaryTplId);
		// A null or empty number rebuilds every configuration of the template.
		if (billSummaryCfgNumber != null && !billSummaryCfgNumber.isEmpty()) {
			filter.and(new QFilter("number", "=", billSummaryCfgNumber));
		}
		for (DynamicObject config : ORM.create().query("wf_billsummarycfg", null, new QFilter[] { filter })) {
			rebuildBillSummaryConfigRuntimeMeta(config);
		}
	}

	/**
	 * The configuration's entity metadata, in place of what it had: a bill type of its number and
	 * name that takes the bill-number, organisation and app of the summarised bill.
	 */
	public static void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfig) {
		String number = billSummaryConfig.getString("number");
		// Deleting first makes the rebuild repeatable: a second run replaces the row instead of
		// adding one more row with the same number.
		DB.execute("delete from t_bos_entitymeta where fnumber = ?", new Object[] { number });
		// The bill-number, main-org and app columns are copied from the summarised entity's row.
		// If that entity has no row, the select yields nothing, and the configuration is left with
		// no metadata row after the delete.
		DB.execute("insert into t_bos_entitymeta (fid, fnumber, fname, ftype, fbillnoprop, fmainorgprop, fappid) "
				+ "select ?, ?, ?, ?, fbillnoprop, fmainorgprop, fappid from t_bos_entitymeta where fnumber = ?",
				new Object[] { ORM.create().genLongId("bos_entitymeta"), number, billSummaryConfig.getString("name"),
						"bill", billSummaryConfig.getString("entitynumber") });
	}
}
