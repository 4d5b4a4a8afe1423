/*
 * Stand-in for the platform's resource manager: the text it is given is the text it returns.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
		return text;
	}
}
