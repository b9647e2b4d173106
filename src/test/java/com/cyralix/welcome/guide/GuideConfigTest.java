/*
 * GuideConfig.load on the guide.json where the bundle keeps it: the failures it reports and the
 * defaults it fills in. Each case restores the shipped file.
 */
package com.cyralix.welcome.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class GuideConfigTest {

    private static IOException loadFails(String json) throws IOException {
        byte[] original = GuideTestSupport.replaceGuide(json);
        try {
            return assertThrows(IOException.class, GuideConfig::load);
        } finally {
            GuideTestSupport.restoreGuide(original);
        }
    }

    @Test
    void aMissingFileIsReportedAndTheGuideDoesNotOpen() throws Exception {
        File file = GuideTestSupport.guideFile();
        File aside = new File(file.getPath() + ".aside");
        assertTrue(file.renameTo(aside));
        try {
            IOException e = assertThrows(IOException.class, GuideConfig::load);
            assertTrue(e.getMessage().contains("not found"), e.getMessage());
            GuideLauncher.openManually();
            GuideTestSupport.spin(100);
            assertNull(GuideTestSupport.guideShell());
        } finally {
            assertTrue(aside.renameTo(file));
        }
    }

    @Test
    void emptyAndInvalidFilesAreReported() throws Exception {
        assertTrue(loadFails("").getMessage().contains("empty"));
        IOException invalid = loadFails("{\"groups\": [");
        assertTrue(invalid.getMessage().contains("not valid json"), invalid.getMessage());
        assertNotNull(invalid.getCause());
    }

    @Test
    void missingKeysAndNullGroupsTakeTheDefaults() throws Exception {
        byte[] original = GuideTestSupport.replaceGuide("{\"groups\": null}");
        try {
            GuideConfig config = GuideConfig.load();
            assertEquals(1, config.version);
            assertTrue(config.showOnFirstRun);
            assertNotNull(config.groups);
            assertTrue(config.groups.isEmpty());
        } finally {
            GuideTestSupport.restoreGuide(original);
        }
    }
}
