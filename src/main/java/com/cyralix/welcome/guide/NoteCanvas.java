/*
 * Custom-drawn note card. A single double-buffered Canvas paints a translucent rounded background,
 * a left accent bar, a round badge with "!" and the note text wrapped beside it. setText stores
 * the text and triggers a repaint. computeSize wraps with the same font and width rule as paint,
 * so the height it reports matches what paint draws. All colours and fonts come from the shared
 * GuideTheme, which owns and disposes them.
 */
package com.cyralix.welcome.guide;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 「提示」卡片：以一个 Canvas 自绘整张卡片——浅蓝圆角底 + 左侧蓝色强调条 +
 * 一个实心蓝色圆形「!」徽章，提示文字自动换行渲染在徽章右侧。
 */
final class NoteCanvas extends Canvas {
  private static final int PAD_X = 12;
  private static final int PAD_Y = 9;
  private static final int ICON_R = 7;
  /**
   * Text starts after the left padding, the badge diameter and a 9 px gap: 12 + 14 + 9 = 35 px.
   */
  private static final int TEXT_LEFT = PAD_X + ICON_R * 2 + 9;

  private final GuideTheme theme;
  private String text = "";

  NoteCanvas(Composite parent, final GuideTheme theme) {
    super(parent, SWT.DOUBLE_BUFFERED);
    this.theme = theme;
    setBackground(theme.color(GuideTheme.BG));
    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        paint(e.gc);
      }
    });
  }

  void setText(String text) {
    // Null becomes the empty string, which paint treats as nothing to draw.
    this.text = (text == null) ? "" : text;
    redraw();
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    // Without a width hint the card assumes 420 px, and the height follows from the wrapped line
    // count.
    int w = wHint == SWT.DEFAULT ? 420 : wHint;
    GC gc = new GC(this);
    try {
      gc.setFont(theme.font(-1, SWT.NORMAL));
      int lineH = gc.getFontMetrics().getHeight() + 2;
      // The wrap width is never below 40 px; for example, w = 420 gives 420 − 35 − 12 = 373 px. An
      // empty text still counts as one line.
      int lines = Math.max(1, GuideDraw.wrap(gc, text, Math.max(40, w - TEXT_LEFT - PAD_X)).size());
      // Height is the larger of the badge plus padding (9 + 14 + 9 = 32) and the text block plus
      // top and bottom padding, so a one-line note is never shorter than its badge.
      int h = Math.max(PAD_Y + ICON_R * 2 + PAD_Y, lines * lineH + PAD_Y * 2);
      return new Point(w, hHint == SWT.DEFAULT ? h : hHint);
    } finally {
      // The measuring GC holds a native handle, so it is released in finally even if wrapping
      // throws.
      gc.dispose();
    }
  }

  private void paint(GC gc) {
    Rectangle r = getClientArea();
    // Tiny areas and empty text draw nothing at all, not even the background fill.
    if (r.width <= 4 || r.height <= 4 || text.length() == 0) {
      return;
    }
    GuideDraw.enableAdvanced(gc);

    gc.setBackground(getBackground());
    gc.fillRectangle(r);

    // 浅蓝圆角底 + 左侧蓝色强调条
    GuideDraw.setAlpha(gc, 96);
    GuideDraw.fillRound(gc, theme.color(GuideTheme.BLUE_PALE), 0, 0, r.width, r.height, 6);
    // Full opacity is restored here so the accent bar and badge draw solid; only the pale
    // background is blended at alpha 96.
    GuideDraw.setAlpha(gc, 255);
    GuideDraw.fillRound(gc, theme.color(GuideTheme.BLUE_LIGHT), 0, 0, 3, r.height, 2);

    // 蓝色圆形「!」徽章
    int cx = PAD_X + ICON_R;
    int cy = PAD_Y + ICON_R;
    // The badge centre sits PAD_X + ICON_R = 19 px from the left and PAD_Y + ICON_R = 16 px from
    // the top, so the circle just touches both padding edges.
    GuideDraw.fillCircle(gc, theme.color(GuideTheme.BLUE_LIGHT), cx, cy, ICON_R);
    gc.setForeground(theme.color(GuideTheme.WHITE));
    gc.setFont(theme.font(-2, SWT.BOLD));
    GuideDraw.drawCenteredText(gc, "!", cx, cy);

    // The font and wrap width repeat computeSize's rule, so the painted line count equals the
    // measured one.
    gc.setFont(theme.font(-1, SWT.NORMAL));
    gc.setForeground(theme.color(GuideTheme.INK));
    int lineH = gc.getFontMetrics().getHeight() + 2;
    List<String> lines = GuideDraw.wrap(gc, text, Math.max(40, r.width - TEXT_LEFT - PAD_X));
    for (int i = 0; i < lines.size(); i++) {
      // Each line advances by the font height plus 2 px from the top padding, and the final true
      // argument draws it transparently over the card fill.
      gc.drawText(lines.get(i), TEXT_LEFT, PAD_Y + i * lineH, true);
    }
  }
}
