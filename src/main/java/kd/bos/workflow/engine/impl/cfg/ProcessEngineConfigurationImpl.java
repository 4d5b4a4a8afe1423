/*
 * Creates, once per configuration, every entity manager, calculator, macro parser and helper the
 * engine shares, and hands out the same instances through its getters. CommandContext forwards its
 * manager getters here, and Context falls back to the default engine's configuration when no
 * command is running. The constructor fills a map of managers keyed by entity name, adds the one
 * macro parser and reads the message channels from the platform configuration. buildProcessEngine
 * wraps this object in five services plus the event job manager. execute is the entry point for
 * commands: a nested call reuses the thread's CommandContext, while an outer call opens a
 * transaction and a new context and clears both afterwards.
 */
package kd.bos.workflow.engine.impl.cfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventDispatcherImpl;
import kd.bos.workflow.engine.impl.HistoryServiceImpl;
import kd.bos.workflow.engine.impl.ManagementServiceImpl;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.RuntimeServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.calculator.LastAssigneeMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManagerImpl;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageServiceConfig;

/**
 * The engine's configuration: entity managers, calculators, expression manager and event dispatcher,
 * and the engine built from them.
 */
public class ProcessEngineConfigurationImpl extends ProcessEngineConfiguration {

	/**
	 * The managers that have typed getters are kept in fields and also registered by name, so
	 * getEntityManager("...") and the matching typed getter return the very same object.
	 */
	private final TaskEntityManagerImpl taskEntityManager = new TaskEntityManagerImpl();
	private final ExecutionEntityManagerImpl executionEntityManager = new ExecutionEntityManagerImpl();
	private final IdentityLinkEntityManagerImpl identityLinkEntityManager = new IdentityLinkEntityManagerImpl();
	private final HistoricIdentityLinkEntityManagerImpl historicIdentityLinkEntityManager = new HistoricIdentityLinkEntityManagerImpl();
	private final DelegateSettingEntityManagerImpl delegateSettingEntityManager = new DelegateSettingEntityManagerImpl();
	private final AuditPointInstanceEntityManagerImpl auditPointInstanceEntityManager = new AuditPointInstanceEntityManagerImpl();
	private final DynamicResourceEntityManagerImpl dynamicResourceEntityManager = new DynamicResourceEntityManagerImpl();
	private final ProcessDefinitionEntityManagerImpl processDefinitionEntityManager = new ProcessDefinitionEntityManagerImpl();
	private final TaskCenterRuleEntityManagerImpl taskCenterRuleEntityManager = new TaskCenterRuleEntityManagerImpl();
	/**
	 * Keyed by each manager's own entity name; registering two managers with the same name keeps
	 * only the later one.
	 */
	private final Map<String, EntityManager<? extends Entity>> entityManagers = new HashMap<>();

	/**
	 * One calculator for every command of this configuration; code outside a command reaches it
	 * through Context.getProcessEngineConfiguration().
	 */
	private final ParticipantCalculator participantCalculator = new ParticipantCalculatorImpl();
	private final BillSubjectCalculator billSubjectCalculator = new BillSubjectCalculator();
	/**
	 * getMacroParser looks names up here; the constructor puts only "lastAssignee", so any other
	 * name yields null.
	 */
	private final Map<String, MacroParser> macroParsers = new HashMap<>();
	private final TaskHelper taskHelper = new TaskHelper();
	private final ExpressionManager expressionManager = new ExpressionManager();
	private final ActivitiEventDispatcher eventDispatcher = new ActivitiEventDispatcherImpl();
	private final EvtJobManager evtJobManager = new EvtJobManager();
	/**
	 * Filled once in the constructor and returned as this same list by getMessageServiceConfigs,
	 * so a caller that changes it changes it for every later caller.
	 */
	private final List<MessageServiceConfig> messageServiceConfigs = new ArrayList<>();

	public ProcessEngineConfigurationImpl() {
		register(taskEntityManager);
		register(executionEntityManager);
		register(identityLinkEntityManager);
		register(historicIdentityLinkEntityManager);
		register(delegateSettingEntityManager);
		register(auditPointInstanceEntityManager);
		register(dynamicResourceEntityManager);
		register(processDefinitionEntityManager);
		register(taskCenterRuleEntityManager);
		// The managers from here on have no field and no typed getter; they are reachable only by
		// name, for example getEntityManager("wf_job") returns the manager whose factory makes
		// JobEntityImpl objects.
		register(new DynamicConfigSchemeEntityManagerImpl());
		register(new EntityManagerImpl<>("wf_resource", ResourceEntityImpl::new));
		register(new EntityManagerImpl<>("wf_hiprocinst", HistoricProcessInstanceEntityImpl::new));
		register(new EntityManagerImpl<>("wf_variableinstance", VariableInstanceEntityImpl::new));
		register(new EntityManagerImpl<>("wf_job", JobEntityImpl::new));
		register(new EntityManagerImpl<>("wf_operationlog", OperationLogEntityImpl::new));
		register(new EntityManagerImpl<>("wf_hicomment", CommentEntityImpl::new));
		macroParsers.put("lastAssignee", new LastAssigneeMacroParserImpl());
		// The message channels: "number:name" pairs, comma-separated, each enabled.
		String channels = WfConfigurationUtil.get("wf.messageServices");
		// A null or blank setting gives no channels. Example: "sms:Text, mail" splits at the
		// commas into "sms:Text" and " mail", and each entry becomes one enabled channel.
		for (String channel : channels == null || channels.isBlank() ? new String[0] : channels.split(",")) {
			// Trimming drops the spaces around an entry, and the limit of 2 splits at the first
			// colon only, so "a:b:c" gives number "a" and name "b:c".
			String[] parts = channel.trim().split(":", 2);
			MessageServiceConfig config = new MessageServiceConfig();
			config.setNumber(parts[0]);
			// An entry without a colon uses its number as the name too, so " mail" becomes number
			// "mail" and name "mail".
			config.setName(parts.length > 1 ? parts[1] : parts[0]);
			config.setEnable(true);
			messageServiceConfigs.add(config);
		}
	}

	/**
	 * The key comes from the manager itself, so it always equals the manager's getEntityName and
	 * lookups by that name find it.
	 */
	private void register(EntityManagerImpl<? extends Entity> entityManager) {
		entityManagers.put(entityManager.getEntityName(), entityManager);
	}

	@Override
	public ProcessEngine buildProcessEngine() {
		// Each service receives this configuration, so the commands it runs use the managers and
		// calculators created here.
		Map<Class<?>, Object> services = new HashMap<>();
		services.put(RepositoryService.class, new RepositoryServiceImpl(this));
		services.put(RuntimeService.class, new RuntimeServiceImpl(this));
		services.put(TaskService.class, new TaskServiceImpl(this));
		services.put(HistoryService.class, new HistoryServiceImpl(this));
		services.put(ManagementService.class, new ManagementServiceImpl(this));
		Map<Class<?>, Object> jobManagers = new HashMap<>();
		jobManagers.put(EvtJobManager.class, evtJobManager);
		return new ProcessEngine(this, services, jobManagers);
	}

	/**
	 * Runs a command in a command context and a transaction, joining those of the caller when there
	 * are some. A command that fails marks the transaction for rollback.
	 */
	public <T> T execute(Command<T> command) {
		// A command started inside another command runs in the outer one's context and
		// transaction; no transaction is opened and nothing is removed here, and the outer call's
		// finally block does the cleanup.
		CommandContext current = Context.getCommandContext();
		if (current != null) {
			return command.execute(current);
		}
		// The handle is obtained before the context is set, so the finally block can close it even
		// if the command fails at once.
		TXHandle tx = TX.required();
		Context.setCommandContext(new CommandContext(this));
		try {
			// Reads back the context just stored for this thread, which is also what
			// Context.getProcessEngineConfiguration and nested execute calls will see.
			return command.execute(Context.getCommandContext());
		} catch (RuntimeException e) {
			// Only a RuntimeException marks rollback; an Error passes through the finally block
			// without marking, and the transaction is then only closed.
			tx.markRollback();
			throw e;
		} finally {
			// The context is removed before the transaction closes, so a pooled thread never
			// carries this context into a later, unrelated command.
			Context.removeCommandContext();
			tx.close();
		}
	}

	/**
	 * The cast is unchecked: the caller chooses T, a wrong choice fails only when an entity is
	 * used as that type, and an unknown name returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityManager<T> getEntityManager(String entityName) {
		return (EntityManager<T>) entityManagers.get(entityName);
	}

	public TaskEntityManager getTaskEntityManager() {
		return taskEntityManager;
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return executionEntityManager;
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return identityLinkEntityManager;
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return historicIdentityLinkEntityManager;
	}

	public DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return delegateSettingEntityManager;
	}

	public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return auditPointInstanceEntityManager;
	}

	public DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return dynamicResourceEntityManager;
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processDefinitionEntityManager;
	}

	public TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
		return taskCenterRuleEntityManager;
	}

	public ParticipantCalculator getParticipantCalculator() {
		return participantCalculator;
	}

	public BillSubjectCalculator getBillSubjectCalculator() {
		return billSubjectCalculator;
	}

	/**
	 * Returns null for every name except "lastAssignee".
	 */
	public MacroParser getMacroParser(String name) {
		return macroParsers.get(name);
	}

	public TaskHelper getTaskHelper() {
		return taskHelper;
	}

	public ExpressionManager getExpressionManager() {
		return expressionManager;
	}

	public ActivitiEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	public EvtJobManager getEvtJobManager() {
		return evtJobManager;
	}

	/**
	 * The live list is returned, not a copy.
	 */
	public List<MessageServiceConfig> getMessageServiceConfigs() {
		return messageServiceConfigs;
	}
}
