/*
 * Job: "don't show on startup"; and each rule by which the automatic open stays away. Every case
 * starts from reset preferences, in which the automatic open would show the guide.
 */
package com.cyralix.welcome.guide;

import static com.cyralix.welcome.guide.GuideTestSupport.closeGuide;
import static com.cyralix.welcome.guide.GuideTestSupport.guideShell;
import static com.cyralix.welcome.guide.GuideTestSupport.spin;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuideLauncherTest {

    @BeforeEach
    void reset() {
        GuidePrefs.reset();
    }

    @AfterEach
    void tearDown() {
        closeGuide();
        GuidePrefs.reset();
    }

    private static boolean opensAutomatically() {
        GuideLauncher.openIfNeeded();
        spin(200);
        boolean opened = guideShell() != null;
        closeGuide();
        return opened;
    }

    private static Button checkBox(Composite parent) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0) {
                return (Button) child;
            }
            Button found = child instanceof Composite ? checkBox((Composite) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void dontShowCheckBoxStopsTheAutomaticOpenUntilReset() {
        GuideLauncher.openManually();
        Button dontShow = checkBox(guideShell());
        assertNotNull(dontShow);
        dontShow.setSelection(true);
        dontShow.notifyListeners(SWT.Selection, new Event());
        assertTrue(GuidePrefs.isDontShowAgain());
        closeGuide();

        assertFalse(opensAutomatically());
        GuidePrefs.reset();
        assertFalse(GuidePrefs.isDontShowAgain());
        assertTrue(opensAutomatically());
        assertTrue(GuidePrefs.isAutoShown());
    }

    @Test
    void showOnFirstRunOffKeepsItClosed() throws Exception {
        byte[] original = GuideTestSupport.replaceGuide("{\"showOnFirstRun\": false, \"groups\": []}");
        try {
            assertFalse(opensAutomatically());
        } finally {
            GuideTestSupport.restoreGuide(original);
        }
    }

    @Test
    void aUserProjectKeepsItClosedButTheToolProjectAloneDoesNot() throws Exception {
        IProject tool = ResourcesPlugin.getWorkspace().getRoot().getProject("RemoteSystemsTempFiles");
        IProject user = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
        try {
            tool.create(null);
            tool.open(null);
            user.create(null);
            user.open(null);
            assertFalse(opensAutomatically());
            user.delete(true, null);
            assertTrue(opensAutomatically());
        } finally {
            user.delete(true, null);
            tool.delete(true, null);
        }
    }

    @Test
    void aVisibleModalWindowKeepsItClosed() {
        Shell modal = new Shell(GuideTestSupport.display(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        try {
            modal.open();
            assertFalse(opensAutomatically());
        } finally {
            modal.dispose();
        }
    }

    @Test
    void offTheUiThreadNothingOpensOrIsMarked() throws Exception {
        Thread other = new Thread(GuideLauncher::openIfNeeded);
        other.start();
        other.join();
        spin(200);
        assertNull(guideShell());
        assertFalse(GuidePrefs.isAutoShown());
    }
}
