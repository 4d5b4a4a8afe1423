/*
 * Stand-in for the platform's bill conversion (push). It makes one target bill per selected source
 * bill in t_<target>: the properties of the same name are copied (not the id), the bill status is
 * 'A' (saved) and a bill number is drawn when the target has one. Each link is recorded in
 * t_botp_link. The stand-in has no conversion rules and checks no rights: a push that names a rule
 * id behaves the same as one that lets the rule be chosen automatically.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ConvertServiceHelper {

	/**
	 * Pushes the selected source bills to the target entity. The result's message says why when no
	 * target bill was made.
	 */
	public static ConvertOperationResult push(PushArgs args) {
		String source = args.getSourceEntityNumber();
		String target = args.getTargetEntityNumber();
		List<DynamicObject> targets = new ArrayList<>();
		MainEntityType targetType = target == null ? null : EntityMetadataCache.getDataEntityType(target);
		if (targetType == null || !DB.exitsTable(null, "t_" + target)) {
			return new ConvertOperationResult(target, targets, String.format(ResManager.loadKDString(
					"目标单据“%s”不存在。", "ConvertServiceHelper_1", "bos-wf-engine"), target));
		}
		List<Object> pks = new ArrayList<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			if (row.isSelected()) {
				pks.add(row.getPrimaryKeyValue());
			}
		}
		if (pks.isEmpty()) {
			return new ConvertOperationResult(target, targets, ResManager.loadKDString(
					"没有选中的源单。", "ConvertServiceHelper_2", "bos-wf-engine"));
		}
		Map<String, DynamicObject> sources = new HashMap<>();
		for (DynamicObject src : ORM.create().query(source, "*", new QFilter[] { new QFilter("id", "in", pks) })) {
			sources.put(String.valueOf(src.getPkValue()), src);
		}
		StringBuilder missing = new StringBuilder();
		for (Object pk : pks) {
			DynamicObject src = sources.get(String.valueOf(pk));
			if (src == null) {
				missing.append(missing.length() == 0 ? "" : ",").append(pk);
				continue;
			}
			DynamicObject tgt = copy(src, targetType);
			ORM.create().insert(tgt);
			DB.execute("insert into t_botp_link (fid, fsrcentity, fsrcid, ftgtentity, ftgtid) values (?, ?, ?, ?, ?)",
					new Object[] { ORM.create().genLongId("botp_link"), source, src.getPkValue(), target, tgt.getPkValue() });
			targets.add(tgt);
		}
		String message = missing.length() == 0 ? null : String.format(ResManager.loadKDString(
				"源单“%1$s”中找不到主键为%2$s的单据。", "ConvertServiceHelper_3", "bos-wf-engine"), source, missing);
		return new ConvertOperationResult(target, targets, message);
	}

	/**
	 * A new, unsaved target bill with the source's values of the properties both have.
	 */
	private static DynamicObject copy(DynamicObject src, MainEntityType targetType) {
		String name = targetType.getName();
		DynamicObject tgt = ORM.create().newDynamicObject(name);
		DynamicObjectType type = tgt.getDataEntityType();
		String billNo = targetType instanceof BillEntityType ? ((BillEntityType) targetType).getBillNo() : null;
		for (String property : type.getProperties()) {
			if (!"id".equals(property) && !"billstatus".equals(property) && !property.equalsIgnoreCase(billNo)
					&& src.getValues().containsKey(property)) {
				tgt.set(property, src.get(property));
			}
		}
		tgt.set("id", ORM.create().genLongId(name));
		if (type.getProperties().contains("billstatus")) {
			tgt.set("billstatus", "A");
		}
		if (billNo != null && type.getProperties().contains(billNo.toLowerCase(Locale.ROOT))) {
			tgt.set(billNo, String.format("%s-%s", name.toUpperCase(Locale.ROOT), tgt.getPkValue()));
		}
		return tgt;
	}
}
