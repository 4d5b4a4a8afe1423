/*
 * Checks three behaviours of the workflow service and engine configuration. The engine starts only
 * while the wf.canRunWorkflow property allows it, message channels are read from
 * wf.messageServices, and invokeBizPlugin calls a plugin method by name. Every test that sets a
 * system property clears it in finally, so later tests see the default.
 */
package kd.bos.workflow.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.exception.WFErrorCode;

class WorkflowServiceImplTest {

	@Test
	void engineStartsWhenWorkflowMayRun() {
		assertNotNull(new WorkflowServiceImpl().getRuntimeService());
	}

	@Test
	void engineRefusesToStartWhenWorkflowMayNotRun() {
		System.setProperty("wf.canRunWorkflow", "false");
		try {
			// When the property is false, getting the runtime service throws a KDException that
			// carries the engine-not-configured code.
			KDException e = assertThrows(KDException.class, () -> new WorkflowServiceImpl().getRuntimeService());
			assertEquals(WFErrorCode.workflowEngineNotConfiguration(), e.getErrorCode());
		} finally {
			System.clearProperty("wf.canRunWorkflow");
		}
	}

	@Test
	void messageChannelsComeFromTheSettingWhenTheConfigurationIsBuilt() {
		System.setProperty("wf.messageServices", "email:Email,sms:SMS");
		try {
			// The setting "email:Email,sms:SMS" gives one config for each comma-separated pair,
			// number before the colon and name after it, and each one is enabled.
			assertEquals("[email Email true, sms SMS true]", new ProcessEngineConfigurationImpl().getMessageServiceConfigs().stream()
					.map(c -> c.getNumber() + " " + c.getName() + " " + c.isEnable()).toList().toString());
		} finally {
			System.clearProperty("wf.messageServices");
		}
	}

	@Test
	void invokeBizPluginCallsThePluginAndWrapsItsFailure() throws Exception {
		WorkflowServiceImpl service = new WorkflowServiceImpl();
		String plugin = EchoPlugin.class.getName();
		assertEquals("echo:a", service.invokeBizPlugin(plugin, "echo", "a"));
		// The plugin's IllegalStateException reaches the caller as a KDBizException with the same
		// message.
		KDBizException e = assertThrows(KDBizException.class, () -> service.invokeBizPlugin(plugin, "fail", "b"));
		assertEquals("plugin failed: b", e.getMessage());
	}

	/**
	 * This plugin is handed to the service by class name. echo prefixes its text, and fail throws
	 * every time.
	 */
	public static class EchoPlugin {

		public String echo(String text) {
			return "echo:" + text;
		}

		public String fail(String text) {
			throw new IllegalStateException("plugin failed: " + text);
		}
	}
}
