/*
 * Hooks into workbench startup to auto-open the guide once the UI is ready. earlyStartup posts to
 * the UI thread and waits an initial delay. It then polls up to MAX_ATTEMPTS times, RETRY_DELAY_MS
 * apart, until an active workbench window exists, and finally calls GuideLauncher.openIfNeeded.
 */
package com.cyralix.welcome.guide;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * 自动弹出挂载点。
 * <p>
 * 通过 {@code org.eclipse.ui.startup} 扩展在工作台启动后被实例化，
 * 再异步延迟调度，等工作台窗口就绪后再打开引导；未就绪时定时重试，
 * 超过最大次数则放弃。
 * </p>
 */
public class GuideStartup implements IStartup {

  /** 最多重调度次数。 */
  private static final int MAX_ATTEMPTS = 15;
  /** 重调度延迟（ms）。 */
  private static final int RETRY_DELAY_MS = 1000;
  /** 首次触发前的初始延迟（ms）。 */
  private static final int INITIAL_DELAY_MS = 1500;

  @Override
  public void earlyStartup() {
    // earlyStartup runs off the UI thread, so asyncExec moves the scheduling onto the display
    // thread, which timerExec requires.
    Display.getDefault().asyncExec(new Runnable() {
      @Override
      public void run() {
        Display.getDefault().timerExec(INITIAL_DELAY_MS, new Runnable() {
          @Override
          public void run() {
            tryOpen(1);
          }
        });
      }
    });
  }

  private void tryOpen(final int attempt) {
    try {
      boolean ready = PlatformUI.isWorkbenchRunning()
          && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null;
      if (!ready) {
        // With these constants, attempt 1 runs after 1500 ms and attempts 2 to 15 each follow a
        // 1000 ms wait. The guide is therefore given up about 1.5 s + 14 × 1 s = 15.5 s after
        // scheduling.
        if (attempt >= MAX_ATTEMPTS) {
          GuideLog.warn("工作台在 " + MAX_ATTEMPTS + " 次重试后仍未就绪，放弃自动弹出引导");
          return;
        }
        Display.getDefault().timerExec(RETRY_DELAY_MS, new Runnable() {
          @Override
          public void run() {
            tryOpen(attempt + 1);
          }
        });
        return;
      }
      GuideLauncher.openIfNeeded();
    } catch (Exception e) {
      GuideLog.error("自动弹出引导失败", e);
    }
  }
}
