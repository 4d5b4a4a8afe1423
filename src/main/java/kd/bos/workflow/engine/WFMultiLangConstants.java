package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * Fixed multi-language texts of the engine.
 */
public class WFMultiLangConstants {

	/**
	 * The resource project every key below is loaded from.
	 */
	private static final String PROJECT = "bos-wf-engine";

	private WFMultiLangConstants() {
	}

	/**
	 * The reason recorded when a process instance is abandoned.
	 */
	public static ILocaleString getAbandonName() {
		// Only these three languages get an entry. A LocaleString read in any other language has
		// no text here.
		LocaleString name = new LocaleString();
		name.put(Lang.zh_CN.name(), ResManager.loadKDString("废弃", "WFMultiLangConstants_1", PROJECT));
		name.put(Lang.en_US.name(), ResManager.loadKDString("Abandoned", "WFMultiLangConstants_2", PROJECT));
		name.put(Lang.zh_TW.name(), ResManager.loadKDString("廢棄", "WFMultiLangConstants_3", PROJECT));
		return name;
	}

	/**
	 * The pattern of a delegated participant's name, filled by String.format with the participant's
	 * name and the trustee's name, e.g. "Ann(delegated to Bob)".
	 */
	public static ILocaleString getDelegateLocaleString() {
		// Every translation must hold exactly two %s, the participant first and the trustee
		// second. Otherwise String.format fails or swaps the names.
		LocaleString pattern = new LocaleString();
		pattern.put(Lang.zh_CN.name(), ResManager.loadKDString("%s(委托给%s)", "WFMultiLangConstants_4", PROJECT));
		pattern.put(Lang.en_US.name(),
				ResManager.loadKDString("%s(delegated to %s)", "WFMultiLangConstants_5", PROJECT));
		pattern.put(Lang.zh_TW.name(), ResManager.loadKDString("%s(委託給%s)", "WFMultiLangConstants_6", PROJECT));
		return pattern;
	}
}
