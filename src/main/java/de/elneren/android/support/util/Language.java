/*
 * Returns the first two characters of the default locale when ConfigManager lists them as
 * supported, and "en" otherwise; for example, "de_DE" yields "de".
 */
package de.elneren.android.support.util;

import de.elneren.android.support.config.ConfigManager;

import java.util.ArrayList;
import java.util.Locale;

public class Language {
		
	public static String getAppLanguage() {
		ArrayList<String> supportedLanguages = ConfigManager.getSupportedLanguages();
		String appLanguage = Locale.getDefault().toString().substring(0, 2);
		if (supportedLanguages.contains(appLanguage)) {
			return appLanguage;
		}
		return "en";		
		
	}
	
}
