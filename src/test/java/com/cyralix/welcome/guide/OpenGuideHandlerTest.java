/*
 * Job: the Help menu's command opens the guide on demand, whatever the preferences say.
 */
package com.cyralix.welcome.guide;

import static com.cyralix.welcome.guide.GuideTestSupport.closeGuide;
import static com.cyralix.welcome.guide.GuideTestSupport.guideShell;
import static com.cyralix.welcome.guide.GuideTestSupport.openGuideShells;
import static com.cyralix.welcome.guide.GuideTestSupport.spin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the guide's open command through the workbench handler service and checks that it shows the
 * guide window even with the don't-show-again preference set. It then checks that running it a
 * second time still leaves a single guide shell. After each test the guide is closed and the guide
 * preferences are reset.
 */
class OpenGuideHandlerTest {

    private static final String COMMAND = "com.cyralix.welcome.guide.open";

    @AfterEach
    void tearDown() {
        closeGuide();
        GuidePrefs.reset();
    }

    @Test
    void commandOpensTheGuideEvenWhenDontShowIsSetAndKeepsOneWindow() throws Exception {
        // Set before the first command, so a guide that appears proves the command ignores this
        // preference.
        GuidePrefs.setDontShowAgain(true);
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);

        handlers.executeCommand(COMMAND, null);
        spin(200);
        assertNotNull(guideShell());

        handlers.executeCommand(COMMAND, null);
        spin(200);
        // Counting every open guide shell catches a duplicate window that a single-shell lookup
        // would miss.
        assertEquals(1, openGuideShells());
    }
}
