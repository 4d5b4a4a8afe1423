/*
 * Stand-in for the platform's operation service, on the bill status column fbillstatus ('A' saved,
 * 'B' submitted, 'C' audited): "save" inserts a new bill as 'A' or writes a saved one, "submit" moves
 * 'A' to 'B', "audit" 'B' to 'C', "unsubmit" 'B' to 'A' and "unaudit" 'C' to 'B'. A bill in another
 * status, a missing bill or another operation fails for that bill with a message; the others go on.
 * An entity without a status column can only be saved.
 */
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class OperationServiceHelper {

	/** Operation key to {status before, status after}; save also takes new bills. */
	private static final Map<String, String[]> TRANSITIONS = new HashMap<>();

	static {
		TRANSITIONS.put("save", new String[] { "A", "A" });
		TRANSITIONS.put("submit", new String[] { "A", "B" });
		TRANSITIONS.put("audit", new String[] { "B", "C" });
		TRANSITIONS.put("unsubmit", new String[] { "B", "A" });
		TRANSITIONS.put("unaudit", new String[] { "C", "B" });
	}

	/**
	 * Runs the operation on the given bills. The stand-in runs no plugins or validations, so the
	 * options change nothing.
	 */
	public static OperationResult executeOperate(String opKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		return execute(opKey, entityNumber, dataEntities, true);
	}

	/**
	 * Runs the operation on the bills of those primary keys; a key with no bill fails, and "save"
	 * leaves a bill's values as they are.
	 */
	public static OperationResult executeOperate(String opKey, String entityNumber, Object[] pks, OperateOption option) {
		DynamicObject[] objs = new DynamicObject[pks.length];
		for (int i = 0; i < pks.length; i++) {
			objs[i] = ORM.create().newDynamicObject(entityNumber);
			objs[i].set("id", pks[i]);
		}
		return execute(opKey, entityNumber, objs, false);
	}

	private static OperationResult execute(String opKey, String entityNumber, DynamicObject[] objs, boolean mayInsert) {
		OperationResult result = new OperationResult();
		String[] transition = TRANSITIONS.get(opKey);
		String table = "t_" + ORM.getType(entityNumber).getName();
		for (DynamicObject obj : objs) {
			Object pk = obj.getPkValue();
			Map<String, Object> row = pk == null ? null : loadRow(table, pk);
			boolean hasStatus = row == null ? obj.getDataEntityType().getProperties().contains("billstatus")
					: row.containsKey("fbillstatus");
			String error = null;
			if (transition == null) {
				error = String.format(ResManager.loadKDString("不支持操作“%s”。", "OperationServiceHelper_1", "bos-wf-engine"), opKey);
			} else if (row == null && mayInsert && "save".equals(opKey)) {
				if (hasStatus) {
					obj.set("billstatus", "A");
				}
				ORM.create().insert(obj);
			} else if (row == null) {
				error = ResManager.loadKDString("单据不存在。", "OperationServiceHelper_2", "bos-wf-engine");
			} else if (hasStatus ? !transition[0].equals(row.get("fbillstatus")) : !"save".equals(opKey)) {
				error = String.format(ResManager.loadKDString("单据状态为“%1$s”，不能执行操作“%2$s”。", "OperationServiceHelper_3",
						"bos-wf-engine"), row.get("fbillstatus"), opKey);
			} else if ("save".equals(opKey)) {
				ORM.create().update(obj);
			} else {
				DB.execute("update " + table + " set fbillstatus = ? where fid = ?", new Object[] { transition[1], pk });
				obj.set("billstatus", transition[1]);
			}
			if (error == null) {
				result.getSuccessPkIds().add(obj.getPkValue());
			} else {
				result.getAllErrorOrValidateInfo().add(new OperateInfo(title(entityNumber, obj, row), error));
			}
		}
		return result;
	}

	private static Map<String, Object> loadRow(String table, Object pk) {
		List<Map<String, Object>> rows = DB.query("select * from " + table + " where fid = ?", new Object[] { pk });
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The bill number of the bill, else its primary key.
	 */
	private static String title(String entityNumber, DynamicObject obj, Map<String, Object> row) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		String billNoProp = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
		Object billNo = billNoProp == null ? null : row != null ? row.get("f" + billNoProp) : obj.get(billNoProp);
		return billNo != null ? billNo.toString() : String.valueOf(obj.getPkValue());
	}

	private static final class OperateInfo implements IOperateInfo {

		private final String title;
		private final String message;

		OperateInfo(String title, String message) {
			this.title = title;
			this.message = message;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}
}
