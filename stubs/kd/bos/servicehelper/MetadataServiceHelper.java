/*
 * Stand-in for the platform's metadata service, over the stand-in metadata table t_bos_entitymeta.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class MetadataServiceHelper {

	/**
	 * The type of the entity of that number; an entity without metadata fails.
	 */
	public static MainEntityType getDataEntityType(String number) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(number);
		if (type == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("实体“%s”的元数据不存在。",
					"MetadataServiceHelper_1", "bos-wf-engine"), number));
		}
		return type;
	}
}
