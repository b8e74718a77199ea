/*
 * Data node holding a fixed "langList" of seventeen Languages entries. It can look up an entry by
 * code and signals changes to the language screen's labels.
 */
package unnamed;

public final class LanguageSettings extends ComponentNode {

	public LanguageSettings() {
		super();
		addProperty("langList", Languages.ARMENIAN);
		addProperty("langList", Languages.AZERBAIJANI);
		addProperty("langList", Languages.BELARUSIAN);
		addProperty("langList", Languages.BULGARIAN);
		addProperty("langList", Languages.DUTCH);
		addProperty("langList", Languages.ENGLISH);
		addProperty("langList", Languages.GEORGIAN);
		addProperty("langList", Languages.GERMAN);
		addProperty("langList", Languages.KAZAKH);
		addProperty("langList", Languages.KYRGYZ);
		addProperty("langList", Languages.MONGOLIAN);
		addProperty("langList", Languages.ROMANIAN);
		addProperty("langList", Languages.RUSSIAN);
		addProperty("langList", Languages.TAJIK);
		addProperty("langList", Languages.TURKMEN);
		addProperty("langList", Languages.UKRAINIAN);
		addProperty("langList", Languages.UZBEK);
	}

	/**
	 * This node exposes no named values of its own; every name yields null.
	 */
	protected Object lookup(String name) {
		return null;
	}

	/**
	 * Scans the whole list and keeps the last case-insensitive match; with no match it falls back
	 * to the first node. A null langCode throws NullPointerException once the list has entries.
	 */
	public LanguageItem findLanguage(String langCode) {
		LanguageItem lng = (LanguageItem) getFirstNode("langList");

		FilteredIterator lngs = resolveValue("langList", false);
		while (lngs.hasNext()) {
			LanguageItem testLng = (LanguageItem) lngs.next();
			if (langCode.equalsIgnoreCase(testLng.getCode())) {
				lng = testLng;
			}
		}
		return lng;
	}

	/**
	 * The lng argument is not used; only the three label keys are signalled, so bound views
	 * re-read them.
	 */
	public void refreshLabels(LanguageItem lng) {
		notifyChanged("langLang");
		notifyChanged("langSelect");
		notifyChanged("langExit");
	}

}
