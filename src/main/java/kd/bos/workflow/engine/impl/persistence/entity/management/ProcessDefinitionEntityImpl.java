/*
 * A read-only view of a wf_processdefinition object. Each getter reads the property of the same
 * lower-case name through the typed helpers of AbstractEntity, as a string, Long, Date or, for the
 * name, a locale string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A process definition, stored in t_wf_processdefinition.
 */
public class ProcessDefinitionEntityImpl extends AbstractEntity implements ProcessDefinitionEntity {

	public ProcessDefinitionEntityImpl() {
		super("wf_processdefinition");
	}

	@Override
	public String getKey() {
		return getString("key");
	}

	@Override
	public ILocaleString getName() {
		// The name may be stored as a locale string or in another form, and getLocaleString
		// converts the other form.
		return getLocaleString("name");
	}

	@Override
	public String getVersion() {
		return getString("version");
	}

	@Override
	public String getEnable() {
		return getString("enable");
	}

	@Override
	public String getVersionState() {
		return getString("versionstate");
	}

	@Override
	public String getEntraBill() {
		return getString("entrabill");
	}

	@Override
	public String getEntraBillId() {
		// entrabillid is read as a string, unlike the Long ids around it.
		return getString("entrabillid");
	}

	@Override
	public Long getOrgUnitId() {
		return getLong("orgunitid");
	}

	@Override
	public String getOperation() {
		return getString("operation");
	}

	@Override
	public String getType() {
		return getString("type");
	}

	@Override
	public Long getModelId() {
		return getLong("modelid");
	}

	@Override
	public Long getResourceId() {
		return getLong("resourceid");
	}

	@Override
	public Date getCreateDate() {
		return getDate("createdate");
	}

	@Override
	public Long getCreatorId() {
		return getLong("creatorid");
	}
}
