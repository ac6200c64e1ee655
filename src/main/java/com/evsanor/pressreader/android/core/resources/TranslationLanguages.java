/*
 * Loads the list of translation target languages from a string array resource and reads and writes
 * translation settings in the "translation" preferences. The constructor fills the list,
 * getCurrentLanguage matches the stored ISO code against it, and saveIgnoredLanguages stores a
 * comma-separated list of codes.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;

import java.util.LinkedList;
import java.util.List;

public final class TranslationLanguages {

	public final static class Language {
		public String name;
		public String iso;
		public boolean ignored;
		public LinkedList<Language> children = new LinkedList<>();
	}

	public final LinkedList<Language> languages = new LinkedList<>();
	public final SharedPreferences prefs = PressReaderApp.App.getSharedPreferences(
			"translation", Context.MODE_PRIVATE);

	public final boolean isEnabled() {
		return prefs.getBoolean("enabled", false);
	}

	public final Language getCurrentLanguage() {
		// The match ignores case; an empty value or no match falls back to the first entry, which
		// throws on an empty list.
		String curLang = prefs.getString("name2iso", "en");
		if (curLang != null && curLang.length() != 0) {
			for (final Language lang : languages) {
				if (curLang.equalsIgnoreCase(lang.iso)) {
					return lang;
				}
			}
		}

		return languages.get(0);
	}

	public TranslationLanguages() {
		loadLanguages(languages);
	}

	// The array holds name/iso pairs in sequence
	private static void loadLanguages(final LinkedList<Language> languages) {
		final String[] array = PressReaderApp.App.getResources()
				.getStringArray(R.array.translation_languages);
		Language lang = null;
		// Even indices hold names and odd ones ISO codes, so four strings give two languages; an
		// unpaired last name is dropped. Every entry's children points to the shared list itself.
		for (int j = 0; j < array.length; ++j) {
			if (j % 2 == 0) {
				lang = new Language();
				lang.name = array[j];
				lang.children = languages;
			} else {
				lang.iso = array[j];
				languages.add(lang);
				lang = null;
			}
		}

	}

	public final void saveIgnoredLanguages(List<Language> languages) {
		StringBuilder buf = new StringBuilder();
		// Each code is followed by a comma, so en and fr become "en,fr,", and an empty list stores
		// an empty string.
		for (Language language : languages) {
			buf.append(language.iso).append(',');
		}
		prefs.edit()
				.putString("ignore_language",
						buf.toString()).apply();
	}
}
