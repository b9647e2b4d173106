/*
 * Command handler that opens the guide on demand through GuideLauncher.openManually; it returns
 * null because the command produces no result.
 */
package com.cyralix.welcome.guide;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * 手动打开引导的命令处理器，直接调用 {@link GuideLauncher#openManually()}。
 */
public class OpenGuideHandler extends AbstractHandler {
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    GuideLauncher.openManually();
    return null;
  }
}
