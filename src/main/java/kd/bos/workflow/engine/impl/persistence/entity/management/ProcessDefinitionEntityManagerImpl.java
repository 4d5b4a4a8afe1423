/*
 * Binds the generic manager to wf_processdefinition and makes each entity with
 * ProcessDefinitionEntityImpl's constructor.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The process definitions in t_wf_processdefinition.
 */
public class ProcessDefinitionEntityManagerImpl extends EntityManagerImpl<ProcessDefinitionEntity>
		implements ProcessDefinitionEntityManager {

	public ProcessDefinitionEntityManagerImpl() {
		super("wf_processdefinition", ProcessDefinitionEntityImpl::new);
	}
}
