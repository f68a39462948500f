/*
 * Reads the default locale's language code statically, so code that has no Context can still pick
 * language-specific text.
 */
package com.daldenix.vtecsalemaster.Widget;

import java.util.Locale;

/**
 * Facts about the signed-in user's settings that any class can read without a Context.
 */
public class UserInfoItems {

    /**
     * The language of the default locale, which follows the app's language: "zh" for Chinese
     * (Locale.CHINESE and Locale.TAIWAN both give "zh"), "en" for English.
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
