/*
 * Sends guide messages to the platform log of the bundle that contains this class, adding a fixed
 * prefix, and prints them to standard output when no bundle is found. The public methods differ
 * only in severity, and only error takes a throwable.
 */
package com.cyralix.welcome.guide;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 引导页日志：写进 Eclipse 日志（工作区下的 {@code .metadata/.log}）；
 * bundle 不可用时退化为 stdout。
 */
public final class GuideLog {

    private static final String PLUGIN_ID = "com.cyralix.welcome";

    private GuideLog() {
    }

    private static ILog log() {
        // The bundle is looked up on every call, so logging adapts to whether OSGi is running at
        // that moment.
        Bundle bundle = FrameworkUtil.getBundle(GuideLog.class);
        return bundle != null ? Platform.getLog(bundle) : null;
    }

    public static void info(String message) {
        log(IStatus.INFO, message, null);
    }

    public static void warn(String message) {
        log(IStatus.WARNING, message, null);
    }

    public static void error(String message, Throwable t) {
        log(IStatus.ERROR, message, t);
    }

    private static void log(int severity, String message, Throwable t) {
        ILog log = log();
        String text = "[GD32Guide] " + message;
        if (log != null) {
            // The status carries PLUGIN_ID as its plugin id whatever bundle was resolved.
            log.log(new Status(severity, PLUGIN_ID, text, t));
        } else {
            // bundle 上下文不可用时退化为 stdout，至少别把错误吞掉。
            System.out.println(text);
            if (t != null) {
                // In the fallback path the stack trace goes to standard error, while the message
                // goes to standard output.
                t.printStackTrace();
            }
        }
    }
}
