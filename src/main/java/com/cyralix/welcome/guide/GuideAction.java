/*
 * Runs a plugin class named by a guide action. The bundle lookup happens at once on the calling
 * thread. Loading, constructing and running the class are deferred to the UI thread through
 * asyncExec, so a true result only means the work was dispatched. Failures in that deferred step
 * are logged and never reach the caller. The instance runs as an IIntroAction if it is one,
 * otherwise as a Runnable.
 */
package com.cyralix.welcome.guide;

import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.intro.config.IIntroAction;
import org.osgi.framework.Bundle;

/**
 * 动作执行 —— 运行 guide.json 中引用的**已有插件类**。
 *
 * <p>动作异步执行；优先按 {@code IIntroAction} 跑，否则按 {@code Runnable} 跑，都不是则仅记警告。
 */
final class GuideAction {

    private GuideAction() {
    }

    /**
     * 异步执行一个动作。
     *
     * @return {@code true} 表示已派发执行；{@code false} 表示动作为空、配置残缺或所属插件未安装
     */
    static boolean run(final GuideItem.Action action) {
        if (action == null || action.pluginId == null || action.className == null) {
            return false;
        }
        final Bundle bundle = Platform.getBundle(action.pluginId);
        if (bundle == null) {
            GuideLog.warn("动作所属插件未安装: " + action.pluginId);
            return false;
        }
        // These are copied into finals so the deferred Runnable uses the values seen at dispatch.
        final String className = action.className;
        final String pluginId = action.pluginId;
        // Display.getCurrent() is null off the UI thread, so run must be called from the UI
        // thread.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                try {
                    Class<?> clazz = bundle.loadClass(className);
                    // The class needs an accessible no-argument constructor. Load, constructor and
                    // run errors all land in the Throwable catch below.
                    Object instance = clazz.getDeclaredConstructor().newInstance();
                    if (instance instanceof IIntroAction) {
                        ((IIntroAction) instance).run(null, new Properties());
                    } else if (instance instanceof Runnable) {
                        ((Runnable) instance).run();
                    } else {
                        GuideLog.warn("动作类既不是 IIntroAction 也不是 Runnable: " + className);
                    }
                } catch (Throwable t) {
                    GuideLog.error("动作执行失败: " + pluginId + " / " + className, t);
                }
            }
        });
        return true;
    }
}
