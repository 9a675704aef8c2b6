// Stand-in for the Cosmic platform's resource texts: returns the given text, formatted when arguments are given.
package kd.bos.dataentity.resource;

public class ResManager {
	/**
	 * Key and project are ignored here; the platform looks the text up by them.
	 */
	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}

	/** The text as a multi-language text. */
	public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String project) {
		return new kd.bos.dataentity.entity.LocaleString(loadKDString(text, key, project));
	}
}
