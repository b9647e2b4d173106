/*
 * Picks the Chinese or English text for the running UI. currentLanguage folds every locale into
 * "zh" or "en", and pick uses that key to look up a multilingual map.
 */
package com.cyralix.welcome.guide;

import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

/**
 * 引导页的双语（中文/英文）取值辅助：按当前语言取出多语言文案，
 * 缺失时回落到英文。
 */
public final class GuideI18n {

    private static final String DEFAULT_LANG = "en";

    private GuideI18n() {
    }

    /** 当前界面语言归一化为 "zh" 或 "en"。 */
    public static String currentLanguage() {
        // The platform NL setting wins, and the JVM default language is used only when it is null
        // or empty.
        String nl = Platform.getNL();
        if (nl == null || nl.isEmpty()) {
            nl = Locale.getDefault().getLanguage();
        }
        // Any "zh" prefix, such as zh_CN or zh_TW, becomes "zh"; every other language becomes
        // "en".
        if (nl != null && nl.toLowerCase(Locale.ENGLISH).startsWith("zh")) {
            return "zh";
        }
        return DEFAULT_LANG;
    }

    /** 取当前语言的文案；缺失时依次回落到英文、任意一项，再不济返回 fallback。 */
    public static String pick(Map<String, String> values, String fallback) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        String value = values.get(currentLanguage());
        if (value == null) {
            value = values.get(DEFAULT_LANG);
        }
        if (value == null) {
            // As a last resort it takes the first value in the map's iteration order, which for a
            // hash map is not defined.
            for (String anyValue : values.values()) {
                value = anyValue;
                break;
            }
        }
        return value != null ? value : fallback;
    }
}
