/*
 * Stateless SWT painting helpers for the guide UI, apart from a static ink-center cache. Each
 * helper takes the caller's GC, sets its colors (and briefly its line width) and draws, so callers
 * must set colors again before their own drawing. The text helpers build on one another:
 * drawWrapped breaks lines with wrap and shortens the last visible line with ellipsize.
 * drawCenteredText measures real glyph ink off screen and caches the result per font and string.
 * The timing helpers turn a millisecond clock into values in 0..1, which easeOut, pingPong, lerp
 * and blend shape into positions and colors.
 */
package com.cyralix.welcome.guide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

/**
 * 绘制工具：抗锯齿、半透明、渐变填充、圆角描边、缓动，以及文字折行与度量。
 */
final class GuideDraw {

    private GuideDraw() {
    }

    /** 打开抗锯齿与平滑插值；平台不支持时忽略异常。 */
    static void enableAdvanced(GC gc) {
        try {
            // setAdvanced can fail quietly, so the later calls depend on getAdvanced confirming
            // it. Missing graphics libraries can also throw an Error subclass, which is why the
            // catch covers Error too.
            gc.setAdvanced(true);
            if (gc.getAdvanced()) {
                gc.setAntialias(SWT.ON);
                gc.setTextAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
            }
        } catch (Exception | Error ignored) {
            // 不支持高级绘制时退化为普通绘制即可。
        }
    }

    /** 设置整体透明度（0-255），失败时忽略以免中断绘制链。 */
    static void setAlpha(GC gc, int alpha) {
        try {
            // Clamps out-of-range input instead of passing it on, so 300 becomes 255 and -5
            // becomes 0.
            gc.setAlpha(alpha < 0 ? 0 : alpha > 255 ? 255 : alpha);
        } catch (Exception ignored) {
        }
    }

    /** 实心圆角矩形。 */
    static void fillRound(GC gc, Color color, int x, int y, int w, int h, int radius) {
        if (w <= 0 || h <= 0) {
            return;
        }
        gc.setBackground(color);
        // SWT takes the corner arc as a diameter, so the radius is doubled; radius 6 gives 12×12
        // corner arcs.
        gc.fillRoundRectangle(x, y, w, h, radius * 2, radius * 2);
    }

    /** 圆角矩形描边。 */
    static void drawRound(GC gc, Color color, int x, int y, int w, int h, int radius) {
        if (w <= 0 || h <= 0) {
            return;
        }
        gc.setForeground(color);
        // SWT outlines cover width+1 by height+1 pixels, so shrinking by one keeps the stroke
        // inside the same w×h box that fillRound paints.
        gc.drawRoundRectangle(x, y, w - 1, h - 1, radius * 2, radius * 2);
    }

    /** 实心圆。 */
    static void fillCircle(GC gc, Color color, int cx, int cy, int radius) {
        gc.setBackground(color);
        gc.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
    }

    /** 圆描边。 */
    static void drawCircle(GC gc, Color color, int cx, int cy, int radius, int lineWidth) {
        // The previous line width is restored afterwards so later drawing on this GC keeps its own
        // width.
        int previous = gc.getLineWidth();
        gc.setForeground(color);
        gc.setLineWidth(lineWidth);
        // The diameter is reduced by one for the same reason as in drawRound, so the outline stays
        // within the 2·radius box.
        gc.drawOval(cx - radius, cy - radius, radius * 2 - 1, radius * 2 - 1);
        gc.setLineWidth(previous);
    }

    /**
     * 三段竖向渐变填充。{@code midPercent} 表示中间过渡色所在位置占高度的百分比。
     */
    static void fillGradient3(GC gc, Color top, Color mid, Color bottom,
                              int x, int y, int w, int h, int midPercent) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Integer math places the color stop; h=100 with midPercent=40 gives a 40px top→mid band
        // at y and a 60px mid→bottom band at y+40.
        int midHeight = h * midPercent / 100;
        if (midHeight > 0) {
            gc.setForeground(top);
            gc.setBackground(mid);
            gc.fillGradientRectangle(x, y, w, midHeight, true);
        }
        // With midPercent 0 only this mid→bottom band is painted, and with 100 only the top→mid
        // band is painted.
        if (h - midHeight > 0) {
            gc.setForeground(mid);
            gc.setBackground(bottom);
            gc.fillGradientRectangle(x, y + midHeight, w, h - midHeight, true);
        }
    }

    /** 水平渐变填充。 */
    static void fillGradientH(GC gc, Color left, Color right, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        gc.setForeground(left);
        gc.setBackground(right);
        gc.fillGradientRectangle(x, y, w, h, false);
    }

    /**
     * 按给定最大像素宽度把文本拆成多行，换行符分段。
     * 以空格为词边界；超宽的单词按字符累加折行。
     */
    static List<String> wrap(GC gc, String text, int maxWidth) {
        List<String> lines = new ArrayList<String>();
        // Empty input, null input or a non-positive width still yields one empty line, so
        // drawWrapped always reserves at least one line height.
        if (text == null || text.length() == 0 || maxWidth <= 0) {
            lines.add("");
            return lines;
        }
        // The -1 limit keeps trailing empty segments, so "a\n" becomes two paragraphs and the
        // blank last line survives.
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            wrapParagraph(gc, paragraphs[p], maxWidth, lines);
        }
        return lines;
    }

    private static void wrapParagraph(GC gc, String paragraph, int maxWidth, List<String> out) {
        // An empty paragraph still adds an empty line, so consecutive newlines keep their vertical
        // gaps.
        if (paragraph.length() == 0) {
            out.add("");
            return;
        }
        StringBuilder line = new StringBuilder();
        // Each word is tried against the current line. A word that does not fit moves to a new
        // line, and a word wider than maxWidth on its own is split by characters.
        String[] words = paragraph.split(" ");
        for (int w = 0; w < words.length; w++) {
            String word = words[w];
            // Each candidate is measured whole with textExtent, so kerning and spacing are counted
            // exactly rather than summed per word.
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (gc.textExtent(candidate).x <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            // The full line is written out before the overflowing word starts on a fresh line.
            if (line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
            }
            // 单词本身就超宽时按字符硬拆。
            StringBuilder cell = new StringBuilder();
            for (int c = 0; c < word.length(); c++) {
                cell.append(word.charAt(c));
                // The length check keeps at least one character per line, so a single glyph wider
                // than maxWidth is still emitted. Example: if three characters fit, "abcdefg"
                // emits "abc" and "def", and "g" stays open.
                if (gc.textExtent(cell.toString()).x > maxWidth && cell.length() > 1) {
                    cell.setLength(cell.length() - 1);
                    out.add(cell.toString());
                    cell.setLength(0);
                    cell.append(word.charAt(c));
                }
            }
            // The last chunk of a hard-split word stays in the open line, so the next word may
            // still join it.
            line.append(cell);
        }
        if (line.length() > 0) {
            out.add(line.toString());
        }
    }

    /**
     * 在 (x,y) 起按 {@code maxWidth} 折行绘制，最多 {@code maxLines} 行，超出部分在最后
     * 一行末尾追加省略号。返回绘制区域高度（行数 × lineHeight）。
     */
    static int drawWrapped(GC gc, String text, int x, int y, int maxWidth, int lineHeight, int maxLines) {
        List<String> lines = wrap(gc, text, maxWidth);
        // A non-positive maxLines means no limit; otherwise at most maxLines lines are drawn.
        int drawn = maxLines > 0 && lines.size() > maxLines ? maxLines : lines.size();
        for (int i = 0; i < drawn; i++) {
            String line = lines.get(i);
            // Only the last drawn line is marked, and only when lines were cut off; "..." is
            // appended and then trimmed to fit maxWidth.
            if (i == drawn - 1 && lines.size() > drawn) {
                line = ellipsize(gc, line + "...", maxWidth);
            }
            gc.drawText(line, x, y + i * lineHeight, true);
        }
        // The returned height counts drawn lines only, so a text with 5 lines and maxLines 3
        // returns 3·lineHeight.
        return drawn * lineHeight;
    }

    /** 把超宽文本裁到 maxWidth 内并追加省略号。 */
    static String ellipsize(GC gc, String text, int maxWidth) {
        if (gc.textExtent(text).x <= maxWidth) {
            return text;
        }
        String core = text;
        // Characters are removed from the end until core plus "..." fits. At least one character
        // is always kept, even if that still does not fit.
        while (core.length() > 1 && gc.textExtent(core + "...").x > maxWidth) {
            core = core.substring(0, core.length() - 1);
        }
        return core + "...";
    }

    /** 当前字体下 text 的像素尺寸；null 按空串处理。 */
    static Point textSize(GC gc, String text) {
        return gc.textExtent(text == null ? "" : text);
    }

    /**
     * 把 text 按"墨色包围盒中心"绘制在 {@code (cx, cy)}。
     * <p>
     * 把 text 渲染到一张离屏位图，扫描墨色像素求得 ink box；已知 text 放进位图的位置
     * (PAD, PAD)，即可算出 ink 中心相对 text 原点的偏移，再反向绘回使其落在 (cx, cy)。
     * 结果按 (字体, text) 缓存，避免每次重扫。
     */
    static void drawCenteredText(GC gc, String text, int cx, int cy) {
        if (text == null || text.length() == 0) {
            return;
        }
        // The advance extent supplies the probe bitmap size and also the fallback center for
        // inkCenter.
        Point adv = gc.textExtent(text);
        Point center = inkCenter(gc, text, adv);
        // Subtracting the ink offset from the target point places the visible glyphs' center on
        // (cx, cy), not the text box center.
        gc.drawText(text, cx - center.x, cy - center.y, true);
    }

    /**
     * The cache is keyed by font name, height, style and text. Entries are never removed, and the
     * fallback result is cached too.
     */
    private static final Map<String, Point> INK_CENTER_CACHE = new HashMap<String, Point>();
    private static final int PROBE_PAD = 4;

    private static Point inkCenter(GC gc, String text, Point adv) {
        // 离屏渲染失败时退化为 advance 中心。
        Point fallback = new Point(adv.x / 2, adv.y / 2);
        // Text with zero advance gives nothing to probe, so half of the advance is returned
        // directly.
        if (adv.x <= 0 || adv.y <= 0) {
            return fallback;
        }
        FontData fontData;
        try {
            // Only the first FontData entry forms the cache key; if the font cannot be read, the
            // advance center is used without caching.
            fontData = gc.getFont().getFontData()[0];
        } catch (Exception fontError) {
            return fallback;
        }
        String cacheKey = fontData.getName() + '|' + fontData.getHeight() + '|'
                + fontData.getStyle() + '|' + text;
        Point cached = INK_CENTER_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Point center = fallback;
        Image probe = null;
        GC probeGc = null;
        try {
            Device device = gc.getDevice();
            // A PROBE_PAD margin on every side keeps antialiased edges and glyphs that overhang
            // the advance box inside the bitmap.
            int probeW = adv.x + PROBE_PAD * 2;
            int probeH = adv.y + PROBE_PAD * 2;
            probe = new Image(device, probeW, probeH);
            probeGc = new GC(probe);
            probeGc.setFont(gc.getFont());
            // Black text on white lets a simple brightness threshold separate ink from background.
            probeGc.setBackground(device.getSystemColor(SWT.COLOR_WHITE));
            probeGc.fillRectangle(0, 0, probeW, probeH);
            probeGc.setForeground(device.getSystemColor(SWT.COLOR_BLACK));
            // 白底黑字，便于按明度判定墨色。
            probeGc.drawText(text, PROBE_PAD, PROBE_PAD, true);

            ImageData data = probe.getImageData();
            PaletteData palette = data.palette;
            int minX = probeW;
            int maxX = -1;
            int minY = probeH;
            int maxY = -1;
            for (int py = 0; py < probeH; py++) {
                for (int px = 0; px < probeW; px++) {
                    // The palette turns each pixel into RGB whatever the bitmap depth. Luma is a
                    // weighted 0–255 brightness, and pixels darker than 190 widen the ink bounding
                    // box.
                    RGB rgb = palette.getRGB(data.getPixel(px, py));
                    int luma = (rgb.red * 30 + rgb.green * 59 + rgb.blue * 11) / 100;
                    if (luma < 190) { // 明显深于白底 => 墨色（文字/抗锯齿边缘）
                        if (px < minX) {
                            minX = px;
                        }
                        if (px > maxX) {
                            maxX = px;
                        }
                        if (py < minY) {
                            minY = py;
                        }
                        if (py > maxY) {
                            maxY = py;
                        }
                    }
                }
            }
            // The check fails when no pixel passed the threshold. Example: with ink from x=5 to
            // 22, (5+22+1)/2 gives 14, and minus PROBE_PAD 4 gives an offset of 10 from the text
            // origin.
            if (maxX >= minX && maxY >= minY) {
                // ink 中心（位图坐标）；text 原点在 (PAD, PAD)，求出中心相对原点的偏移。
                center = new Point((minX + maxX + 1) / 2 - PROBE_PAD, (minY + maxY + 1) / 2 - PROBE_PAD);
            }
        } catch (Exception probeError) {
            // 离屏渲染不可用时退化为 advance 中心。
        } catch (Error probeError) {
            // 同上。
        } finally {
            // The probe GC is disposed before its image, and both are freed even when probing
            // threw.
            if (probeGc != null) {
                probeGc.dispose();
            }
            if (probe != null) {
                probe.dispose();
            }
        }
        // Failed probes are cached as well, so a font that cannot be probed is not rendered again
        // for the same text.
        INK_CENTER_CACHE.put(cacheKey, center);
        return center;
    }


    // ---- 时间与缓动 ----------------------------------------------------------

    /** 基于周期取出 [0,1) 相位。 */
    static double phase(long time, int periodMs) {
        if (periodMs <= 0) {
            return 0;
        }
        // The remainder within the period is scaled to 0..1; time 2500 with period 1000 gives 0.5.
        return (time % periodMs) / (double) periodMs;
    }

    /** 把经过时间映射为有限时长动画的 [0,1] 进度。 */
    static double progress(long elapsed, int durationMs) {
        if (durationMs <= 0) {
            return 1;
        }
        double v = elapsed / (double) durationMs;
        // Clamping keeps early or late clocks in range; elapsed 300 over 1200ms gives 0.25, and
        // 1500 gives 1.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** 三次缓出曲线：开始快、收尾柔和。 */
    static double easeOut(double t) {
        double u = 1 - t;
        // Example: t=0.5 gives u=0.5 and 1−0.125, so 0.875 of the distance is covered at half
        // time.
        return 1 - u * u * u;
    }

    /** 三角往返相位：0→1→0。 */
    static double pingPong(double phase) {
        // 0.25 maps to 0.5, 0.5 to 1, and 0.75 back to 0.5.
        return phase < 0.5 ? phase * 2 : (1 - phase) * 2;
    }

    /** 线性插值。 */
    static int lerp(int from, int to, double t) {
        // Math.round rounds halves upward, so lerp(10, 20, 0.25) gives 12.5 and then 13.
        return (int) Math.round(from + (to - from) * t);
    }

    /** 两色线性混合。 */
    static RGB blend(RGB a, RGB b, double t) {
        return new RGB(lerp(a.red, b.red, t), lerp(a.green, b.green, t), lerp(a.blue, b.blue, t));
    }
}
