/*
 * GuideI18n.pick: the current language first, then English, then any text, then the fallback.
 */
package com.cyralix.welcome.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GuideI18nTest {

    @Test
    void pickFallsBackFromLanguageToEnglishToAnyToFallback() {
        Map<String, String> both = new HashMap<>();
        both.put("zh", "\u4e2d");
        both.put("en", "en");
        assertEquals(both.get(GuideI18n.currentLanguage()), GuideI18n.pick(both, "x"));

        Map<String, String> other = new HashMap<>();
        other.put("en", "en");
        other.put("fr", "fr");
        assertEquals("en", GuideI18n.pick(other, "x"));

        assertEquals("fr", GuideI18n.pick(Collections.singletonMap("fr", "fr"), "x"));
        assertEquals("x", GuideI18n.pick(Collections.singletonMap("fr", null), "x"));
        assertEquals("x", GuideI18n.pick(Collections.<String, String>emptyMap(), "x"));
        assertEquals("x", GuideI18n.pick(null, "x"));
    }
}
