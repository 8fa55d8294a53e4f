/*
 * Stand-in for the host platform's text resources, which no registry serves: it returns the
 * default text given in the call.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String module) {
		return text;
	}
}
