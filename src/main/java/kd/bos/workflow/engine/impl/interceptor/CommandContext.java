/*
 * One is created for each outer command by ProcessEngineConfigurationImpl.execute and stored in
 * Context for the running thread; nested commands share it. The manager getters forward to the
 * configuration, so managers outlive any context, while the three maps exist only for this context
 * and let the steps of one command hand values to each other and reuse results they have already
 * read.
 */
package kd.bos.workflow.engine.impl.interceptor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;

/**
 * The context of one engine call: its entity managers, attributes and cached results.
 */
public class CommandContext {

	private final ProcessEngineConfigurationImpl processEngineConfiguration;
	/**
	 * Free-form values keyed by name, visible to every step of the same command and gone when the
	 * context is dropped.
	 */
	private final Map<String, Object> attributes = new HashMap<>();
	/**
	 * Written by setResolvedResult and read by getResoledResult; keys are whatever the callers
	 * choose.
	 */
	private final Map<String, Object> resolvedResults = new HashMap<>();
	/**
	 * Plain maps are enough because a context is bound to one thread through Context.
	 */
	private final Map<String, Object> cachedDynamicObj = new HashMap<>();

	public CommandContext(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public <T extends Entity> EntityManager<T> getEntityManager(String entityName) {
		return processEngineConfiguration.getEntityManager(entityName);
	}

	public TaskEntityManager getTaskEntityManager() {
		return processEngineConfiguration.getTaskEntityManager();
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return processEngineConfiguration.getExecutionEntityManager();
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return processEngineConfiguration.getIdentityLinkEntityManager();
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return processEngineConfiguration.getHistoricIdentityLinkEntityManager();
	}

	public DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return processEngineConfiguration.getDelegateSettingEntityManager();
	}

	public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return processEngineConfiguration.getAuditPointInstanceEntityManager();
	}

	public TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
		return processEngineConfiguration.getTaskCenterRuleEntityManager();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public Object getResoledResult(String key) {
		return resolvedResults.get(key);
	}

	public void setResolvedResult(String key, Object value) {
		resolvedResults.put(key, value);
	}

	/**
	 * Business objects read during this command, by "findbizobj_entity.pk".
	 */
	public Map<String, Object> getCachedDynamicObj() {
		// The map itself is returned, so callers add to and read from it directly; entries last
		// only as long as this command.
		return cachedDynamicObj;
	}
}
