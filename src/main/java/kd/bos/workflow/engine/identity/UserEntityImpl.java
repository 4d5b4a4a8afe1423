package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A platform user, read from t_bos_user; its name is multi-language.
 */
public class UserEntityImpl extends AbstractEntity implements User {

	public UserEntityImpl() {
		// Entity name for AbstractEntity; fields are read from it by name.
		super("bos_user");
	}

	@Override
	public ILocaleString getName() {
		return getLocaleString("name");
	}
}
