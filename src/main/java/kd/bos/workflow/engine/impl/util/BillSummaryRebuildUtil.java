package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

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
		return EntityMetadataCache.getDataEntityType(number) != null;
	}

	public static void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, String billSummaryCfgNumber) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfig) {
		throw new UnsupportedOperationException("not written yet");
	}
}
