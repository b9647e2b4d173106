/*
 * Persists two guide flags through Eclipse preferences under one node name: a per-workspace "don't
 * show again" boolean in the instance scope and an install-wide "auto shown" boolean in the
 * configuration scope. Every writer flushes immediately, so the change reaches the backing store
 * right away, and a flush failure is only logged. reset removes both keys, so both getters fall
 * back to their default of false.
 */
package com.cyralix.welcome.guide;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * 引导偏好持久化。
 * <ul>
 *   <li>「下次不再显示」存于 {@link InstanceScope}（按 workspace 独立）。</li>
 *   <li>「已自动弹出」标记存于 {@link ConfigurationScope}（按 install configuration 共享）。</li>
 * </ul>
 */
public final class GuidePrefs {
  private static final String NODE = "com.cyralix.welcome";
  private static final String KEY_DONT_SHOW = "guide.dontShowAgain";
  private static final String KEY_AUTO_SHOWN = "guide.autoShown";

  private GuidePrefs() {
  }

  /**
   * Both node accessors use NODE, so the two flags share a node name but live in separate scopes.
   */
  private static Preferences node() {
    return InstanceScope.INSTANCE.getNode(NODE);
  }

  private static Preferences installNode() {
    return ConfigurationScope.INSTANCE.getNode(NODE);
  }

  public static boolean isDontShowAgain() {
    return node().getBoolean(KEY_DONT_SHOW, false);
  }

  public static void setDontShowAgain(boolean value) {
    node().putBoolean(KEY_DONT_SHOW, value);
    flush(node());
  }

  /** 该安装是否已自动弹出过一次引导。 */
  public static boolean isAutoShown() {
    return installNode().getBoolean(KEY_AUTO_SHOWN, false);
  }

  /** 记录该安装已自动弹出过一次引导。 */
  public static void markAutoShown() {
    installNode().putBoolean(KEY_AUTO_SHOWN, true);
    flush(installNode());
  }

  /**
   * 重置引导：清除「下次不再显示」与「已自动弹出」标记。
   */
  public static void reset() {
    // Removing the key, rather than writing false, returns it to the getter default. Each scope is
    // flushed separately because each has its own store.
    node().remove(KEY_DONT_SHOW);
    flush(node());
    installNode().remove(KEY_AUTO_SHOWN);
    flush(installNode());
  }

  private static void flush(Preferences prefs) {
    try {
      prefs.flush();
    } catch (BackingStoreException e) {
      // After a failed flush the value exists in memory only; callers never see the error.
      GuideLog.error("Failed to persist guide preferences", e);
    }
  }
}
