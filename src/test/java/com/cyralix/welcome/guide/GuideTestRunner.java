/*
 * Startup hook of the test fragment: once the workbench is up, runs the test classes on the UI
 * thread with the JUnit Platform launcher, prints each result and a closing "N passed, N failed"
 * line, then ends the IDE with exit code 0 only when tests ran and none failed.
 */
package com.cyralix.welcome.guide;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/** 在 IDE 内运行测试的启动挂载点。 */
public class GuideTestRunner implements IStartup {

    /** The auto-open test comes first: it waits for the guide that the plug-in's own startup opens. */
    private static final Class<?>[] TESTS = {
            GuideStartupTest.class,
            OpenGuideHandlerTest.class,
            GuideDialogTest.class,
            GuideActionTest.class,
            GuideLauncherTest.class,
            GuideConfigTest.class,
            GuideImageTest.class,
            GuideDrawTest.class,
            GuideI18nTest.class
    };

    @Override
    public void earlyStartup() {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                int code = runTests();
                System.out.flush();
                // halt skips shutdown hooks, which could wait for this blocked UI thread.
                Runtime.getRuntime().halt(code);
            }
        });
    }

    private static int runTests() {
        // ServiceLoader does not see across bundles, so the Jupiter engine is registered by hand.
        Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
                .enableTestEngineAutoRegistration(false)
                .enableLauncherSessionListenerAutoRegistration(false)
                .enableLauncherDiscoveryListenerAutoRegistration(false)
                .enablePostDiscoveryFilterAutoRegistration(false)
                .enableTestExecutionListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine())
                .build());
        List<DiscoverySelector> selectors = new ArrayList<>();
        for (Class<?> test : TESTS) {
            selectors.add(DiscoverySelectors.selectClass(test));
        }
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        TestExecutionListener printer = new TestExecutionListener() {
            @Override
            public void executionFinished(TestIdentifier id, TestExecutionResult result) {
                if (id.isTest()) {
                    System.out.println(result.getStatus() + " " + id.getUniqueId());
                }
            }
        };
        try {
            launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(),
                    summary, printer);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        TestExecutionSummary result = summary.getSummary();
        result.printFailuresTo(new PrintWriter(System.out, true), 25);
        long failed = result.getTotalFailureCount();
        long passed = result.getTestsSucceededCount();
        System.out.println(passed + " passed, " + failed + " failed");
        return passed > 0 && failed == 0 ? 0 : 1;
    }
}
