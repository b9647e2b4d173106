/*
 * GuideDraw's text rules: wrapping at words, paragraphs and inside long words, and shortening
 * with an ellipsis.
 */
package com.cyralix.welcome.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuideDrawTest {

    private Image image;
    private GC gc;

    @BeforeEach
    void setUp() {
        image = new Image(GuideTestSupport.display(), 100, 100);
        gc = new GC(image);
    }

    @AfterEach
    void tearDown() {
        gc.dispose();
        image.dispose();
    }

    private int width(String text) {
        return gc.textExtent(text).x;
    }

    @Test
    void wrapBreaksAtWordsKeepsParagraphsAndSplitsLongWords() {
        assertEquals(Collections.singletonList(""), GuideDraw.wrap(gc, null, 100));
        assertEquals(Collections.singletonList(""), GuideDraw.wrap(gc, "text", 0));
        assertEquals(Arrays.asList("alpha beta", "gamma"),
                GuideDraw.wrap(gc, "alpha beta gamma", width("alpha beta")));
        assertEquals(Arrays.asList("a", "", "b", ""), GuideDraw.wrap(gc, "a\n\nb\n", 100));

        List<String> split = GuideDraw.wrap(gc, "abcdefghij", width("abc"));
        assertEquals("abcdefghij", String.join("", split));
        for (String line : split) {
            assertTrue(width(line) <= width("abc"), line);
        }
    }

    @Test
    void ellipsizeAndDrawWrappedShortenWhatDoesNotFit() {
        assertEquals("short", GuideDraw.ellipsize(gc, "short", width("short")));
        String cut = GuideDraw.ellipsize(gc, "a rather long sentence", width("a rather..."));
        assertEquals("a rather...", cut);
        assertEquals("a...", GuideDraw.ellipsize(gc, "abcdef", 1));

        int lineHeight = 10;
        assertEquals(2 * lineHeight, GuideDraw.drawWrapped(gc, "one two three", 0, 0, width("three"), lineHeight, 2));
        assertEquals(3 * lineHeight, GuideDraw.drawWrapped(gc, "one two three", 0, 0, width("three"), lineHeight, 0));
    }
}
