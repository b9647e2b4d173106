/*
 * Job: the guide opens by itself on the first start of a fresh workspace. The plug-in's own
 * startup extension does the opening, so this test runs first and waits for it.
 */
package com.cyralix.welcome.guide;

import static com.cyralix.welcome.guide.GuideTestSupport.closeGuide;
import static com.cyralix.welcome.guide.GuideTestSupport.guideShell;
import static com.cyralix.welcome.guide.GuideTestSupport.spin;
import static com.cyralix.welcome.guide.GuideTestSupport.spinUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GuideStartupTest {

    @Test
    void startupOpensTheGuideOnceOnAFreshWorkspace() {
        assertTrue(spinUntil(() -> guideShell() != null, 30000), "the startup extension opened no guide");
        assertTrue(GuidePrefs.isAutoShown());
        assertEquals(GuideTestSupport.guideTitle(), guideShell().getText());
        closeGuide();

        GuideLauncher.openIfNeeded();
        spin(200);
        assertNull(guideShell());
    }
}
