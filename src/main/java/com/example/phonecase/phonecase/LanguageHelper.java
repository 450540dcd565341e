/*
 * Stores and applies the app's UI language as a per-app locale, through LocaleManager on Android
 * 13 and later and AppCompatDelegate before that. TAGS and DISPLAY_NAMES are parallel: one index
 * gives both a language tag and its label. setLocale turns a shown label into a tag. restoreLocale
 * turns the index saved under the MMKV key "languageCode" into a tag. Both apply it through
 * applyLanguageTag.
 */
package com.example.phonecase.phonecase;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.example.phonecase.phonecase.filter.MMKVUtils;
import com.tencent.mmkv.MMKV;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageHelper {

    /**
     * Order must match DISPLAY_NAMES entry for entry, since both are read with the same index.
     */
    private static final String[] TAGS = {"", "zh", "ar", "de", "en", "es", "fr", "ja", "ko", "ru", "tr"};

    private static final List<String> DISPLAY_NAMES = Arrays.asList("", "简体中文", "العربية", "Deutsch", "English", "Español", "Français", "日本語", "한국어", "Русский", "Türkçe");

    public static void restoreLocale(Context context) {
        // With no saved key nothing is applied, and the current locale stays.
        if (!MMKV.defaultMMKV().containsKey("languageCode")) {
            return;
        }
        int index = MMKVUtils.getInt("languageCode", 0);
        // A saved index outside TAGS falls back to the first entry instead of throwing.
        String tag = (index >= 0 && index < TAGS.length) ? TAGS[index] : "";
        applyLanguageTag(context, tag);
    }

    public static Locale currentLocale(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return activity.getResources().getConfiguration().locale;
        }
        LocaleListCompat compat = AppCompatDelegate.getApplicationLocales();
        // AppCompat's stored list wins when non-empty, its first entry being the preferred locale;
        // otherwise the resources' configuration locale is returned.
        return !compat.isEmpty() ? compat.get(0) : activity.getResources().getConfiguration().locale;
    }

    public static void setLocale(Activity activity, String displayName) {
        int index = DISPLAY_NAMES.indexOf(displayName);
        // A label not in DISPLAY_NAMES maps to the first tag.
        String tag = (index < 0) ? "" : TAGS[index];
        applyLanguageTag(activity, tag);
    }

    private static void applyLanguageTag(Context context, String tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager mgr = context.getSystemService(LocaleManager.class);
            LocaleList newList = LocaleList.forLanguageTags(tag);
            // Skips the call when the list already matches, because setting application locales
            // triggers a configuration change.
            if (!newList.equals(mgr.getApplicationLocales())) {
                mgr.setApplicationLocales(newList);
            }
        } else {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
        }
    }
}
