/*
 * Central palette and font factory for the guide's custom-drawn widgets. The static RGB constants
 * are plain values. color, font and monoFont turn them into SWT resources on first request and
 * cache them per key, so repeated paints reuse one Color or Font instead of allocating a new one
 * each time. Font sizes are the display's system font height plus a signed delta. One instance
 * owns everything it creates, and dispose must be called once the widgets using it are gone.
 */
package com.cyralix.welcome.guide;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 引导窗口配色与字体缓存。
 * <p>
 * 主色 {@link #BLUE} 用于强调与分隔，强调色 {@link #GREEN} 用于点缀。
 * 创建的 {@link Color} 与 {@link Font} 均缓存复用，由 {@link #dispose()} 统一释放。
 * </p>
 */
final class GuideTheme {
  // ---- 品牌主色 ----
  static final RGB BLUE = new RGB(0x00, 0x68, 0xB7);
  static final RGB BLUE_LIGHT = new RGB(0x00, 0x95, 0xD9);
  static final RGB BLUE_PALE = new RGB(0xCF, 0xEE, 0xF9);

  static final RGB NAVY = new RGB(0x00, 0x20, 0x52);
  static final RGB NAVY_MID = new RGB(0x0B, 0x3A, 0x74);
  static final RGB GREEN = new RGB(0xAB, 0xDF, 0x23);

  // ---- 中性色 ----
  static final RGB INK = new RGB(0x16, 0x20, 0x2C);
  static final RGB INK_SOFT = new RGB(0x5B, 0x68, 0x75);
  static final RGB LINE = new RGB(0xE3, 0xE9, 0xEF);
  static final RGB BG = new RGB(0xF6, 0xF9, 0xFC);
  static final RGB WHITE = new RGB(0xFF, 0xFF, 0xFF);

  // ---- 模拟窗口的浅色（仅作装饰）----
  static final RGB MOCK_BAR = new RGB(0xEE, 0xF3, 0xF8);
  static final RGB MOCK_BAR_LINE = new RGB(0xE0, 0xE7, 0xEE);
  static final RGB MOCK_DOT = new RGB(0xCB, 0xD6, 0xE0);
  static final RGB MOCK_TREE_BG = new RGB(0xFB, 0xFC, 0xFE);
  static final RGB MOCK_LINE = new RGB(0xE6, 0xEC, 0xF2);
  static final RGB MOCK_BORDER = new RGB(0xD5, 0xDD, 0xE5);
  static final RGB MOCK_TITLE = new RGB(0x90, 0xA0, 0xAF);

  // ---- 控制台示意 ----
  static final RGB CONSOLE_BG = new RGB(0x11, 0x20, 0x2C);
  static final RGB CONSOLE_FG = new RGB(0x9F, 0xE6, 0xA0);
  static final RGB CONSOLE_DIM = new RGB(0x6F, 0x84, 0x96);

  // ---- 断点示意 ----
  static final RGB BREAKPOINT = new RGB(0xD8, 0x34, 0x2A);

  private final Display display;
  /**
   * Keys are RGB values, which compare by components, so equal colours built separately share one
   * Color.
   */
  private final Map<RGB, Color> colors = new HashMap<RGB, Color>();
  /**
   * Keys are "delta:style" for font and "mono:delta" for monoFont. The prefix keeps a monospace
   * font from colliding with a proportional one of the same delta.
   */
  private final Map<String, Font> fonts = new HashMap<String, Font>();
  private final int baseHeight;
  private final String baseName;

  GuideTheme(Display display) {
    this.display = display;
    // Only the first FontData entry of the system font supplies the base name and height for every
    // derived font.
    FontData fd = display.getSystemFont().getFontData()[0];
    this.baseName = fd.getName();
    this.baseHeight = fd.getHeight();
  }

  /**
   * Callers share the returned Color and should leave its release to dispose(); the isDisposed
   * checks there tolerate one that was already released.
   */
  Color color(RGB rgb) {
    Color c = colors.get(rgb);
    if (c == null) {
      c = new Color(display, rgb);
      colors.put(rgb, c);
    }
    return c;
  }

  /**
   * 在系统字体字号上增减 {@code deltaPoints}（pt，最小 6），并应用字形样式。
   */
  Font font(int deltaPoints, int style) {
    String key = deltaPoints + ":" + style;
    Font f = fonts.get(key);
    if (f == null) {
      // Example: with a 9 pt system font, font(-2, SWT.BOLD) gives 7 pt, and font(-5, style) gives
      // 4 pt, which is clamped up to 6 pt.
      int h = baseHeight + deltaPoints;
      if (h < 6) {
        h = 6;
      }
      f = new Font(display, baseName, h, style);
      fonts.put(key, f);
    }
    return f;
  }

  /**
   * 等宽字体（用于代码/控制台示意）：从候选等宽族中选平台已安装的首个，
   * 均未安装时回退到系统字体族。
   */
  Font monoFont(int deltaPoints) {
    String key = "mono:" + deltaPoints;
    Font f = fonts.get(key);
    if (f == null) {
      int h = baseHeight + deltaPoints;
      if (h < 6) {
        h = 6;
      }
      // Candidates are tried in order, and the first family the display reports as an installed
      // scalable font wins. The search runs only when the key is not cached yet.
      String[] candidates = {"Noto Sans Mono", "DejaVu Sans Mono", "Liberation Mono", "Monospace"};
      String family = baseName;
      for (int i = 0; i < candidates.length; i++) {
        if (display.getFontList(candidates[i], true).length > 0) {
          family = candidates[i];
          break;
        }
      }
      f = new Font(display, family, h, SWT.NORMAL);
      fonts.put(key, f);
    }
    return f;
  }

  /**
   * Clearing the maps lets later color or font calls create fresh resources, so the theme stays
   * usable but then needs disposing again.
   */
  void dispose() {
    for (Color c : colors.values()) {
      if (!c.isDisposed()) {
        c.dispose();
      }
    }
    colors.clear();
    for (Font f : fonts.values()) {
      if (!f.isDisposed()) {
        f.dispose();
      }
    }
    fonts.clear();
  }
}
