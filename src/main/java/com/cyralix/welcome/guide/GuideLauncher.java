/*
 * Entry points that read the guide configuration and open the dialog, either every time or only
 * when all auto-show conditions pass. Both paths load through loadQuietly, which refuses to run
 * outside the UI thread and turns any failure into null so the caller just returns. The automatic
 * path checks the configuration and preferences first, then the workspace, then the open shells.
 * It records the auto-show before opening the dialog.
 */
package com.cyralix.welcome.guide;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 引导页统一入口：负责从配置加载，并按偏好判定是否弹出。
 *
 * <p>自动展示的触发判定：</p>
 * <ol>
 *   <li>{@code guide.json} 的 {@code showOnFirstRun} 未开启 → 跳过；</li>
 *   <li>用户勾过「不再提示」({@link GuidePrefs#isDontShowAgain()}) → 跳过；</li>
 *   <li>已自动弹过 ({@link GuidePrefs#isAutoShown()}) → 跳过；</li>
 *   <li>workspace 已有用户工程 → 跳过；</li>
 *   <li>当前存在可见的模态窗口 → 跳过；</li>
 *   <li>通过则标记已自动弹出并打开 {@link GuideDialog}。</li>
 * </ol>
 */
public final class GuideLauncher {

    /** 不视为用户工程的工具型工程名。 */
    private static final String[] TOOL_PROJECTS = { "RemoteSystemsTempFiles" };

    /**
     * A shell counts as modal if any one of these style bits is set.
     */
    private static final int MODAL_STYLES = SWT.APPLICATION_MODAL
            | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL;

    private GuideLauncher() {
    }

    /** 手动触发：不检查偏好直接弹出。 */
    public static void openManually() {
        GuideConfig config = loadQuietly();
        if (config == null) {
            return;
        }
        // The manual path ignores every preference and workspace condition.
        GuideDialog.open(config);
    }

    /**
     * 自动触发：先读配置，再按偏好与工程存在与否决定是否弹出。
     */
    public static void openIfNeeded() {
        GuideConfig config = loadQuietly();
        if (config == null) {
            return;
        }
        if (!config.showOnFirstRun) {
            return;
        }
        if (GuidePrefs.isDontShowAgain()) {
            return;
        }
        if (GuidePrefs.isAutoShown()) {
            return;
        }
        if (hasUserProjects()) {
            return;
        }
        if (hasModalShell()) {
            return;
        }
        // The flag is saved before the dialog opens, so the guide does not open automatically
        // again even if opening fails or the user closes it at once.
        GuidePrefs.markAutoShown();
        GuideDialog.open(config);
    }

    /** workspace 中是否有工具型工程以外的工程。 */
    private static boolean hasUserProjects() {
        try {
            IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
            for (int i = 0; i < projects.length; i++) {
                // Any single project outside TOOL_PROJECTS counts as user work; a workspace
                // holding only tool projects still counts as empty.
                if (!isToolProject(projects[i].getName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // workspace 读取出错时视为"已有工程"，不自动弹出。
            GuideLog.error("读取 workspace 工程列表失败，跳过自动弹出引导", e);
            // On error the method answers true, so the guide is not opened automatically.
            return true;
        }
    }

    private static boolean isToolProject(String name) {
        for (int i = 0; i < TOOL_PROJECTS.length; i++) {
            if (TOOL_PROJECTS[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** 检查当前是否已有可见的模态窗口，避免与其叠加显示。 */
    private static boolean hasModalShell() {
        // 调用方已保证在 UI 线程，因此直接用 Display.getCurrent()。
        Shell[] shells = Display.getCurrent().getShells();
        for (int i = 0; i < shells.length; i++) {
            Shell shell = shells[i];
            // Disposed or hidden shells are ignored, so only a modal window the user can see
            // blocks the guide.
            if (shell.isDisposed() || !shell.isVisible()) {
                continue;
            }
            int style = shell.getStyle();
            if ((style & MODAL_STYLES) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取 {@code guide.json}；任何异常都记录并返回 {@code null}。
     * 必须在 UI 线程调用，否则记录错误并返回 {@code null}。
     */
    private static GuideConfig loadQuietly() {
        // Outside the UI thread, getCurrent returns null; the method logs an error with a stack
        // trace and returns no configuration.
        if (Display.getCurrent() == null) {
            GuideLog.error("GuideLauncher 必须在 UI 线程调用",
                    new IllegalStateException("not in UI thread"));
            return null;
        }
        try {
            return GuideConfig.load();
        } catch (Exception e) {
            GuideLog.error("读取 guide.json 失败，引导功能不可用", e);
            return null;
        }
    }
}
