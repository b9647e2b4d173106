/*
 * Runnable that opens the workbench's standard Import wizard by running the platform import
 * command through the handler service. Every failure, including a missing service, is logged
 * rather than thrown, so callers can run it from UI callbacks without guarding it.
 */
package com.cyralix.welcome.guide;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** 通过导入命令打开导入向导；失败时只记日志。 */
public final class OpenImportWizard implements Runnable {
  private static final String IMPORT_COMMAND = "org.eclipse.ui.file.import";

  @Override
  public void run() {
    try {
      IWorkbench workbench = PlatformUI.getWorkbench();
      IHandlerService service = workbench.getService(IHandlerService.class);
      if (service == null) {
        GuideLog.warn("导入向导打开失败: 取不到 IHandlerService");
        return;
      }
      service.executeCommand(IMPORT_COMMAND, null);
    } catch (Exception e) {
      GuideLog.error("导入向导打开失败: " + IMPORT_COMMAND, e);
    }
  }
}
