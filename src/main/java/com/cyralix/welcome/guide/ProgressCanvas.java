/*
 * Segmented progress bar that animates between values. setProgress takes the currently displayed
 * value as the start, clamps the new target to 0–1 and starts a GuideAnimator. Each paint
 * recomputes the eased position from the elapsed time. Paint splits the track into equal segments
 * with gaps, fills each one from a single full-width gradient clipped to its filled part, and
 * stops the animator once the animation time has passed.
 */
package com.cyralix.welcome.guide;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 分段进度条——整体 Canvas 绘制：细轨道 + 蓝色渐变填充。
 * <p>
 * 进度变化时从旧值平滑过渡到新值（缓动 + 短暂补间重绘）。
 * 整条轨道按段数等分、逐段填充；渐变按整条轨道宽度绘制并裁切到各段，
 * 使各段颜色连贯。
 * </p>
 */
final class ProgressCanvas extends Canvas {
  private static final int TRACK_HEIGHT = 4;
  private static final int SEGMENT_GAP = 3;
  private static final int ANIM_MS = 360;

  private final GuideTheme theme;
  private final GuideAnimator animator;
  private int segments = 1;
  private double from;
  private double target;
  private long animStart;

  ProgressCanvas(Composite parent, GuideTheme theme) {
    super(parent, SWT.DOUBLE_BUFFERED);
    this.theme = theme;
    this.animator = new GuideAnimator(this);
    setBackground(theme.color(GuideTheme.BG));
    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        paint(e.gc);
      }
    });
  }

  /** 设置总段数：整条轨道等分为该段数。 */
  void setSegmentCount(int count) {
    this.segments = count < 1 ? 1 : count;
    redraw();
  }

  /** 平滑跳到目标进度 {@code ratio}（0.0-1.0），从当前插值位置起补间。 */
  void setProgress(double ratio) {
    // Starting from current() rather than the old target means a call made mid-animation continues
    // from where the bar visibly is, with no jump.
    this.from = current();
    this.target = ratio < 0 ? 0 : (ratio > 1 ? 1 : ratio);
    this.animStart = System.currentTimeMillis();
    animator.start();
    redraw();
  }

  /** 根据经过时长做缓动插值，返回当前应显示的进度。 */
  private double current() {
    double t = GuideDraw.easeOut(GuideDraw.progress(System.currentTimeMillis() - animStart, ANIM_MS));
    return from + (target - from) * t;
  }

  private void paint(GC gc) {
    Rectangle r = getClientArea();
    if (r.width <= 0 || r.height <= 0) {
      return;
    }
    GuideDraw.enableAdvanced(gc);

    gc.setBackground(getBackground());
    gc.fillRectangle(r);

    int trackY = (r.height - TRACK_HEIGHT) / 2;
    int arc = 2;
    int gap = segments > 1 ? SEGMENT_GAP : 0;
    // Example: width 200 with 4 segments gives (200 − 3 × 3) / 4 = 47.75 px per segment, and
    // progress 0.5 gives filled = 2.0, so the first two segments are full.
    double segW = (r.width - gap * (double) (segments - 1)) / segments;
    double filled = current() * segments;

    for (int i = 0; i < segments; i++) {
      int sx = (int) Math.round(i * (segW + gap));
      // Starts are rounded from exact positions, and the last segment takes all remaining width,
      // so rounding never leaves a gap at the right edge. Continuing the example, segment 3 starts
      // at round(3 × 50.75) = 152 and spans 48 px.
      int sw = (i == segments - 1) ? r.width - sx : (int) Math.round(segW);
      // 灰色轨道
      GuideDraw.fillRound(gc, theme.color(GuideTheme.LINE), sx, trackY, sw, TRACK_HEIGHT, arc);
      // 蓝色渐变填充（裁切到该段，整条轨道连贯）
      double within = filled - i;
      if (within <= 0) {
        continue;
      }
      // within is this segment's share of the fill. For filled = 2.5, segment 2 gets round(sw ×
      // 0.5) and segment 3 is skipped.
      int fw = within >= 1 ? sw : (int) Math.round(sw * within);
      if (fw <= 0) {
        continue;
      }
      gc.setClipping(new Rectangle(sx, trackY, fw, TRACK_HEIGHT));
      GuideDraw.fillGradientH(gc, theme.color(GuideTheme.BLUE), theme.color(GuideTheme.BLUE_LIGHT),
          0, trackY, r.width, TRACK_HEIGHT);
      // The clip is reset after each segment so the next grey track is drawn unclipped.
      gc.setClipping((Rectangle) null);
    }
    // The animator stops only on a paint that runs more than ANIM_MS (360 ms) after setProgress,
    // so at least one frame past the end of the tween is painted first.
    if (System.currentTimeMillis() - animStart > ANIM_MS) {
      animator.stop();
    }
  }
}
