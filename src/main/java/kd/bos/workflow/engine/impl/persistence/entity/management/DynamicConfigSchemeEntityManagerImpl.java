package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The dynamic configuration schemes in t_wf_processdynamicconfig.
 */
public class DynamicConfigSchemeEntityManagerImpl extends EntityManagerImpl<DynamicConfigSchemeEntity> {

	/**
	 * The fields of a scheme that the service API returns.
	 */
	public static final String SELECT_APIFIELDS = "id,number,name,processdefinitionid,processdefinitionkey,entrabill,"
			+ "isdefault,enable,description,creatorid,createdate,modifierid,modifydate";

	public DynamicConfigSchemeEntityManagerImpl() {
		// Implements no manager interface of its own, so only the generic EntityManager methods
		// apply.
		super("wf_processdynamicconfig", DynamicConfigSchemeEntityImpl::new);
	}
}
