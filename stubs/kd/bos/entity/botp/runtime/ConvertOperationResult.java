/*
 * Stand-in for the platform's result of a bill push: the target entity, the target bills made and,
 * when none were made, why.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ConvertOperationResult {

	private final String targetEntityNumber;
	private final List<DynamicObject> targets;
	private final String message;

	public ConvertOperationResult(String targetEntityNumber, List<DynamicObject> targets, String message) {
		this.targetEntityNumber = targetEntityNumber;
		this.targets = targets;
		this.message = message;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The target bills, read again from their rows when loadAll is true, else as the push made them;
	 * the provider then fills what they refer to.
	 */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type,
			boolean loadAll) {
		List<DynamicObject> result = new ArrayList<>(targets);
		if (loadAll && !targets.isEmpty()) {
			List<Object> pks = new ArrayList<>();
			for (DynamicObject target : targets) {
				pks.add(target.getPkValue());
			}
			result = ORM.create().query(targetEntityNumber, "*", new QFilter[] { new QFilter("id", "in", pks) }, "id");
		}
		if (provider != null && !result.isEmpty()) {
			provider.fillReferenceData(result.toArray(), type);
		}
		return result;
	}
}
