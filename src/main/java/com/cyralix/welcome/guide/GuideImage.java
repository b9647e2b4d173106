/*
 * Decodes an image file once into frame data and turns a millisecond clock into the matching fully
 * composited frame. load fixes each frame's end time and the canvas size. frame maps a time to an
 * index, and advanceTo composites patches forward onto one shared canvas, applying each earlier
 * frame's disposal and taking snapshots as needed. A scaled copy is cached per frame and size.
 * Every native image here is owned by this object and released by dispose.
 */
package com.cyralix.welcome.guide;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * 用 SWT 原生 {@link ImageLoader} 解码并维护一张 GIF/PNG/JPG。
 * <p>
 * GIF 帧可能只是画布的局部补丁。渲染前先按上一帧的处置模式（清屏/恢复）处理画布，
 * 再绘制补丁。画布以逻辑屏幕为尺寸，因此偏移帧不会被拉伸或裁掉。
 * </p>
 */
final class GuideImage {

    /** 最多保留的帧数。 */
    private static final int MAX_FRAMES = 600;

    /** 帧延迟缺失（≤0）时使用的默认时长（毫秒）。 */
    private static final int DEFAULT_DELAY_MS = 100;

    private final Display display;
    /**
     * Only the first MAX_FRAMES decoded frames are kept; all timing and compositing use this
     * array.
     */
    private final ImageData[] frames;
    /** 每帧结束时的累计毫秒，按它做帧选择。 */
    private final int[] endTimes;
    private final int totalMs;

    /** 逻辑屏幕尺寸，所有补丁都在该画布上合成。 */
    private final int width;
    private final int height;
    /**
     * The estimate is summed from the raw pixel arrays at load time; native image memory is not
     * counted.
     */
    private final long heapBytes;

    /** 当前累积好的画布帧。 */
    private Image canvas;

    /** {@code canvas} 已累积到的帧索引。 */
    private int canvasFrame = -1;

    /** 处置模式为「恢复到之前」时要回退到的画布快照。 */
    private Image previous;

    /** 当前期望尺寸下的缩放副本，仅在帧或尺寸变化时重绘。 */
    private Image scaled;
    private int scaledW;
    private int scaledH;
    /** {@code scaled} 对应的帧索引，用于跳过重复缩放。 */
    private int scaledFrame = -1;
    /**
     * This flag is set once high-quality interpolation fails, so later scaling skips the attempt.
     */
    private boolean fastScale;

    private GuideImage(Display display, ImageData[] frames, int[] endTimes, int totalMs,
            int width, int height, long heapBytes) {
        this.display = display;
        this.frames = frames;
        this.endTimes = endTimes;
        this.totalMs = totalMs;
        this.width = width;
        this.height = height;
        this.heapBytes = heapBytes;
    }

    /**
     * 从文件加载一张图片；文件不存在或解码失败时返回 {@code null}。
     */
    static GuideImage load(Display display, File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        ImageLoader loader = new ImageLoader();
        InputStream in = null;
        ImageData[] all;
        try {
            in = new FileInputStream(file);
            // The stream is closed in the finally block whether decoding succeeds or fails.
            all = loader.load(in);
        } catch (Exception e) {
            GuideLog.warn("引导素材加载失败: " + file.getAbsolutePath() + " -> " + e.getMessage());
            return null;
        } catch (Error e) {
            // Decoder failures thrown as Error subclasses are logged and return null, the same as
            // exceptions.
            GuideLog.warn("引导素材格式不受支持: " + file.getAbsolutePath() + " -> " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
        }
        if (all == null || all.length == 0) {
            return null;
        }
        int count = Math.min(all.length, MAX_FRAMES);
        ImageData[] kept = new ImageData[count];
        System.arraycopy(all, 0, kept, 0, count);
        // Multi-frame images use the logical screen size when it is known, so offset patches fit.
        // A single frame always uses its own size.
        int width = loader.logicalScreenWidth > 0 ? loader.logicalScreenWidth : kept[0].width;
        int height = loader.logicalScreenHeight > 0 ? loader.logicalScreenHeight : kept[0].height;
        if (count == 1) {
            width = kept[0].width;
            height = kept[0].height;
        }
        int[] ends = new int[count];
        int total = 0;
        long heap = 0;
        for (int i = 0; i < count; i++) {
            // delayTime 以百分之一秒为单位。
            int delayMs = kept[i].delayTime * 10;
            if (delayMs <= 0) {
                delayMs = DEFAULT_DELAY_MS;
            }
            total += delayMs;
            ends[i] = total;
            // Frames without pixel data add nothing to the estimate.
            heap += kept[i].data == null ? 0 : kept[i].data.length;
        }
        return new GuideImage(display, kept, ends, total, width, height, heap);
    }

    /** 是否为需要轮询重绘的多帧动画。 */
    boolean isAnimated() {
        return frames.length > 1;
    }

    /** 画布在原始素材尺寸下的边界。 */
    Rectangle bounds() {
        return new Rectangle(0, 0, width, height);
    }

    /** 加载时按各帧像素数据长度求和的粗略堆占用估算。 */
    long heapBytes() {
        return heapBytes;
    }

    /**
     * 返回 {@code time} 时刻的帧；目标尺寸有效且与画布不同时，返回缩放到
     * {@code maxW}×{@code maxH} 的副本，同一帧、同一尺寸下复用该副本。
     */
    Image frame(long time, int maxW, int maxH) {
        int index = frameIndexAt(time);
        advanceTo(index);
        if (canvas == null) {
            return null;
        }
        // A non-positive target size or the native size returns the canvas itself. The caller must
        // not dispose it, and the next call may draw over it.
        if (maxW <= 0 || maxH <= 0 || (maxW == width && maxH == height)) {
            return canvas;
        }
        // The buffer is reallocated only when the requested size changes, and the old one is
        // disposed first.
        if (scaled == null || scaled.isDisposed() || scaledW != maxW || scaledH != maxH) {
            if (scaled != null && !scaled.isDisposed()) {
                scaled.dispose();
            }
            scaled = new Image(display, maxW, maxH);
            scaledW = maxW;
            scaledH = maxH;
            scaledFrame = -1; // 新分配的缓冲区必须重绘一次。
        }
        // The scaled copy is redrawn only when the frame index changes, so repeated calls for a
        // static frame cost nothing.
        if (scaledFrame != index) {
            renderScaled(maxW, maxH);
            scaledFrame = index;
        }
        return scaled;
    }

    /** 把画布缩放绘制到 {@code scaled}；支持时使用平滑插值。 */
    private void renderScaled(int maxW, int maxH) {
        GC g = new GC(scaled);
        try {
            if (!fastScale) {
                try {
                    g.setAdvanced(true);
                    g.setInterpolation(SWT.HIGH);
                } catch (Exception | Error e) {
                    fastScale = true; // 不支持高级绘制时以后直接普通缩放。
                }
            }
            // The whole canvas is stretched to maxW×maxH without keeping the aspect ratio; callers
            // choose the proportions.
            g.drawImage(canvas, 0, 0, width, height, 0, 0, maxW, maxH);
        } finally {
            g.dispose();
        }
    }

    // ---- 帧解包 -----------------------------------------------------

    /** 把动画时钟映射到帧：顺序查找第一个结束时间大于当前时刻的帧。 */
    private int frameIndexAt(long time) {
        if (frames.length == 1 || totalMs <= 0) {
            return 0;
        }
        // Example: with end times 50, 150 and 250, time 1180 gives t=180, the first end time above
        // it is 250, and the index is 2.
        int t = (int) (time % totalMs);
        for (int i = 0; i < endTimes.length; i++) {
            if (t < endTimes[i]) {
                return i;
            }
        }
        return endTimes.length - 1;
    }

    /**
     * 把画布前进到 {@code target}，已到位时无操作；目标在当前帧之前（循环回绕）时
     * 清空画布从头合成。
     */
    private void advanceTo(int target) {
        // A canvas that is missing or was released by dispose is recreated white, so the object
        // can be used again after dispose.
        if (canvas == null || canvas.isDisposed()) {
            canvas = new Image(display, width, height);
            canvasFrame = -1;
            clearCanvas();
        }
        if (target == canvasFrame) {
            return;
        }
        // Patches only build up forward, so after a loop wraps to an earlier frame the canvas is
        // cleared and rebuilt from frame 0.
        if (target < canvasFrame) { // 循环回绕
            clearCanvas();
            canvasFrame = -1;
        }
        GC g = new GC(canvas);
        try {
            // Skipped frames are still composited in order, since each patch depends on what the
            // earlier ones left behind.
            for (int i = canvasFrame + 1; i <= target; i++) {
                // The previous frame's disposal runs first; for frame 0 it does nothing because
                // the index is -1.
                applyDisposal(g, i - 1);
                // 恢复到之前模式要在合成本帧之前快照画布。
                if (frames[i].disposalMethod == SWT.DM_FILL_PREVIOUS) {
                    // The canvas is copied before this frame is drawn, so when the next frame
                    // arrives, restoring the copy removes this frame's patch.
                    snapshot();
                }
                // Each patch becomes a short-lived native image that is drawn at its own offset
                // and freed at once.
                Image patch = new Image(display, frames[i]);
                try {
                    g.drawImage(patch, frames[i].x, frames[i].y);
                } finally {
                    patch.dispose();
                }
            }
        } finally {
            g.dispose();
        }
        canvasFrame = target;
    }

    /** 按 {@code previousFrame} 的处置模式处理它留下的区域。 */
    private void applyDisposal(GC g, int previousFrame) {
        if (previousFrame < 0) {
            return;
        }
        ImageData prev = frames[previousFrame];
        // Background disposal clears only the old patch rectangle, using the same white as
        // clearCanvas. Other modes leave the patch in place.
        if (prev.disposalMethod == SWT.DM_FILL_BACKGROUND) {
            g.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
            g.fillRectangle(prev.x, prev.y, prev.width, prev.height);
        } else if (prev.disposalMethod == SWT.DM_FILL_PREVIOUS && previous != null
                && !previous.isDisposed()) {
            // The whole snapshot is drawn back, restoring the canvas as it was before the previous
            // frame was drawn.
            g.drawImage(previous, 0, 0);
        }
    }

    /** 留一份画布副本，给之后回退到它的处置模式使用。 */
    private void snapshot() {
        // One snapshot image is allocated lazily and reused on every later snapshot.
        if (previous == null || previous.isDisposed()) {
            previous = new Image(display, width, height);
        }
        GC g = new GC(previous);
        try {
            g.drawImage(canvas, 0, 0);
        } finally {
            g.dispose();
        }
    }

    private void clearCanvas() {
        GC g = new GC(canvas);
        try {
            g.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
            // The canvas is cleared to white, so transparent areas in the frames show white.
            g.fillRectangle(0, 0, width, height);
        } finally {
            g.dispose();
        }
    }

    /** 释放画布、快照与缩放副本。 */
    void dispose() {
        // Frame ImageData is plain Java memory; only the three native images need freeing here.
        if (canvas != null && !canvas.isDisposed()) {
            canvas.dispose();
        }
        canvas = null;
        if (previous != null && !previous.isDisposed()) {
            previous.dispose();
        }
        previous = null;
        if (scaled != null && !scaled.isDisposed()) {
            scaled.dispose();
        }
        scaled = null;
    }

    /** 静默关闭流。 */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                // 关闭失败可忽略。
            }
        }
    }
}
