/*
 * Job: a page's action button runs the action that guide.json names; and the rules GuideAction
 * keeps for actions it cannot run.
 */
package com.cyralix.welcome.guide;

import static com.cyralix.welcome.guide.GuideTestSupport.closeGuide;
import static com.cyralix.welcome.guide.GuideTestSupport.display;
import static com.cyralix.welcome.guide.GuideTestSupport.nextUntil;
import static com.cyralix.welcome.guide.GuideTestSupport.part;
import static com.cyralix.welcome.guide.GuideTestSupport.press;
import static com.cyralix.welcome.guide.GuideTestSupport.spinUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class GuideActionTest {

    private static final String PLUGIN = "com.cyralix.welcome";

    private static GuideItem.Action action(String pluginId, String className) {
        GuideItem.Action action = new GuideItem.Action();
        action.pluginId = pluginId;
        action.className = className;
        return action;
    }

    @Test
    void actionButtonOpensTheImportWizard() {
        GuideLauncher.openManually();
        GuideItem page = nextUntil(item -> item.action != null);
        assertTrue(page.action.className.endsWith(".OpenImportWizard"));
        GuideButton button = part("actionButton");
        assertTrue(button.isVisible());

        // The wizard is modal: a timer sees it from inside its event loop and closes it.
        final List<String> wizards = new ArrayList<>();
        Runnable watcher = new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display().getShells()) {
                    if (shell.isVisible() && shell.getData() instanceof WizardDialog) {
                        WizardDialog dialog = (WizardDialog) shell.getData();
                        wizards.add(shell.getText());
                        dialog.close();
                        return;
                    }
                }
                display().timerExec(100, this);
            }
        };
        display().timerExec(100, watcher);
        try {
            press(button);
            assertTrue(spinUntil(() -> !wizards.isEmpty(), 15000), "no wizard opened");
        } finally {
            display().timerExec(-1, watcher);
            closeGuide();
        }
        assertEquals("Import", wizards.get(0));
    }

    @Test
    void incompleteActionsAndMissingPluginsAreRefused() {
        assertFalse(GuideAction.run(null));
        assertFalse(GuideAction.run(action(null, OpenImportWizard.class.getName())));
        assertFalse(GuideAction.run(action(PLUGIN, null)));
        assertFalse(GuideAction.run(action("com.cyralix.absent", OpenImportWizard.class.getName())));
    }

    @Test
    void classesThatCannotRunAreLoggedNotThrown() {
        final List<String> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
        Platform.addLogListener(listener);
        try {
            assertTrue(GuideAction.run(action(PLUGIN, "java.lang.StringBuilder")));
            assertTrue(GuideAction.run(action(PLUGIN, PLUGIN + ".guide.NoSuchAction")));
            assertTrue(spinUntil(() -> logged.size() >= 2, 5000));
        } finally {
            Platform.removeLogListener(listener);
        }
        assertTrue(logged.get(0).contains("java.lang.StringBuilder"), logged.get(0));
        assertTrue(logged.get(1).contains("NoSuchAction"), logged.get(1));
    }
}
