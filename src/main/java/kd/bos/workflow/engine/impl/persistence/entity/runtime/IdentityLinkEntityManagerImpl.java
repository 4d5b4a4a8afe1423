/*
 * Adds no queries of its own. The base manager handles "wf_participant" rows and builds each as an
 * IdentityLinkEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The participant links in t_wf_participant.
 */
public class IdentityLinkEntityManagerImpl extends EntityManagerImpl<IdentityLinkEntity>
		implements IdentityLinkEntityManager {

	public IdentityLinkEntityManagerImpl() {
		super("wf_participant", IdentityLinkEntityImpl::new);
	}
}
