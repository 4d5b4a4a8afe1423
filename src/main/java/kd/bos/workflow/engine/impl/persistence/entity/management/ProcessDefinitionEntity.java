package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A published version of a process model.
 */
public interface ProcessDefinitionEntity extends Entity {

	String getKey();

	/**
	 * Multi-language, so it is a locale string rather than plain text.
	 */
	ILocaleString getName();

	String getVersion();

	/**
	 * "enable" or "disable".
	 */
	String getEnable();

	String getVersionState();

	String getEntraBill();

	String getEntraBillId();

	Long getOrgUnitId();

	String getOperation();

	/**
	 * The process type, a ModelType name.
	 */
	String getType();

	Long getModelId();

	Long getResourceId();

	Date getCreateDate();

	Long getCreatorId();
}
