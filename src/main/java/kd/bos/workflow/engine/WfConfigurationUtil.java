/*
 * Loads the classpath resource into one shared Properties when the class initialises and answers
 * each lookup from the JVM's system properties first, then from that file. All flag methods except
 * the org check go through is(), so an unset or non-"true" value reads as false.
 */
package kd.bos.workflow.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * The engine's settings, read from workflow.properties; a system property of the same name wins.
 */
public class WfConfigurationUtil {

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = WfConfigurationUtil.class.getClassLoader().getResourceAsStream("workflow.properties")) {
			// A missing resource leaves SETTINGS empty, so lookups fall back to system properties
			// or null.
			if (in != null) {
				SETTINGS.load(in);
			}
		} catch (IOException e) {
			// A read failure fails class initialisation, and later uses of the class then throw
			// NoClassDefFoundError.
			throw new IllegalStateException(e);
		}
	}

	private WfConfigurationUtil() {
	}

	/**
	 * The setting of that name, a system property of the same name first.
	 */
	public static String get(String name) {
		// For example, with x=true in the file and -Dx=false, this returns "false".
		return System.getProperty(name, SETTINGS.getProperty(name));
	}

	private static boolean is(String name) {
		// Boolean.parseBoolean is true only for "true", ignoring case; null, "1" or "yes" give
		// false.
		return Boolean.parseBoolean(get(name));
	}

	public static boolean canRunWorkflow() {
		return is("wf.canRunWorkflow");
	}

	public static boolean disableServiceApiPer() {
		return is("wf.disableServiceApiPer");
	}

	public static boolean enableWorkCalendar() {
		return is("wf.enableWorkCalendar");
	}

	public static boolean getIsOpenWorkCalendarForOrg(Long orgId) {
		String orgIds = get("wf.workCalendarOrgIds");
		// Example: "1001, 1002" splits into ["1001", "1002"], so org 1002 gives true; a null org
		// or an unset list gives false.
		return orgId != null && orgIds != null && Arrays.asList(orgIds.split("\\s*,\\s*")).contains(String.valueOf(orgId));
	}

	public static boolean ifSendMqDirect() {
		return is("wf.ifSendMqDirect");
	}

	public static boolean isAllowNextParticipant() {
		return is("wf.isAllowNextParticipant");
	}

	public static boolean isBillNoWithName() {
		return is("wf.isBillNoWithName");
	}

	public static boolean isNotQueryByNewSql() {
		return is("wf.isNotQueryByNewSql");
	}

	public static boolean isUpdateHiTaskToHiCommentComplete() {
		return is("wf.isUpdateHiTaskToHiCommentComplete");
	}

	public static boolean isUpdateTaskToParticipantComplete() {
		return is("wf.isUpdateTaskToParticipantComplete");
	}

	public static boolean userOldWithdraw() {
		return is("wf.userOldWithdraw");
	}
}
