/*
 * Renders the guide's right-hand stage on an SWT canvas. When slides are set it shows a carousel
 * of screenshot slides; otherwise it shows an animated placeholder scene picked by a kind string.
 * setContent installs the content and resets all timing and hit-test state, and every repaint goes
 * through paint, which branches to paintSlides or paintPlaceholder. Carousel state (slideIndex,
 * outgoingIndex, slideStart, transitionStart, paused) only advances inside painting, so
 * auto-advance and transitions progress only while repaints keep arriving. Painting also rebuilds
 * the dot and arrow rectangles that the mouse listeners hit-test, and preferredHeightFor repeats
 * the same layout math for parent sizing.
 */
package com.cyralix.welcome.guide;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 右侧舞台画布。有截图时按幻灯片轮播：水平滑动切换、画面下的说明文字、分页圆点、左右翻页箭头
 * 以及截图上的脉冲热点；没有截图时绘制程序化的占位场景（向导/配置/构建/调试/文档）。
 *
 * <p>交互：鼠标进入画布时暂停自动轮播，离开后恢复；悬停在箭头上时显示手形光标。
 */
final class StageCanvas extends Canvas {

    /**
     * Placeholder kinds are compared with equals in paintPlaceholder. Any other non-empty value
     * falls through to the editor scene, and setContent maps null or empty to PH_WIZARD.
     */
    static final String PH_WIZARD = "wizard";
    static final String PH_CONFIG = "config";
    static final String PH_BUILD = "build";
    static final String PH_DEBUG = "debug";
    static final String PH_DOC = "doc";

    /** 轮播单页：截图 + 画面下的说明文字 + 脉冲热点。 */
    static final class Slide {
        /**
         * May be null. drawSlide then draws nothing for this slide, and uniformSize treats the set
         * as non-uniform.
         */
        final GuideImage image;
        final String caption;
        final List<GuideHotspot> hotspots;

        /**
         * The caption is normalised to "" so hasAnyCaption and the caption drawing can call
         * length() without a null check. hotspots is stored as given and may be null, which
         * drawSlide checks before use.
         */
        Slide(GuideImage image, String caption, List<GuideHotspot> hotspots) {
            this.image = image;
            this.caption = caption == null ? "" : caption;
            this.hotspots = hotspots;
        }
    }

    /** 入场动画：时长与水平偏移。 */
    private static final int ENTER_MS = 320;
    /**
     * Pixel offset at the start of the entry animation. paint scales it by 1 minus eased progress,
     * e.g. eased progress 0.5 gives round(26 * 0.5) = 13 px.
     */
    private static final int ENTER_OFFSET = 26;
    /** 轮播幻灯片切换过渡（水平滑动）。 */
    private static final int SLIDE_MS = 320;
    /** 未设停留时间时的默认轮播间隔。 */
    private static final int DEFAULT_CAROUSEL_MS = 3500;
    /** 分页圆点。 */
    private static final int DOT_SIZE = 6;
    /**
     * DOT_GAP is both the spacing between dots and the half-size of each dot's click rectangle, so
     * each hit area is 18x18 around a 6 px dot.
     */
    private static final int DOT_GAP = 9;
    /**
     * Band height reserved below the caption only when there are two or more slides; DOT_MID
     * centres the dots in it.
     */
    private static final int DOT_BAND_H = 20;
    /** 画面与下方说明文字的间距。 */
    private static final int CAPTION_GAP = 6;
    /** 文档阅读页尺寸：按画面区域宽度比例缩放，宽度不超过此上限。 */
    private static final int DOC_MAX_WIDTH = 880;
    /**
     * Example: a 1000 px area gives a page width of min(880, round(1000 * 0.74)) = 740 and a
     * height of round(740 * 0.62) = 459.
     */
    private static final double DOC_WIDTH_RATIO = 0.74;
    private static final double DOC_ASPECT = 0.62;
    /** 文档页与画布上下边缘的留白。 */
    private static final int DOC_MARGIN = 18;
    /** 左右翻页箭头半径。 */
    private static final int ARROW_R = 16;
    /**
     * These values serve both as the result of arrowAt and as the stored arrowHover state.
     */
    private static final int HOVER_NONE = 0, HOVER_LEFT = 1, HOVER_RIGHT = 2;
    /** 截图热点脉冲半径。 */
    private static final int HOTSPOT_RADIUS = 16;

    /**
     * theme supplies every colour and font. animator supplies the time t that drives looping
     * animations and animated frames.
     */
    private final GuideTheme theme;
    private final GuideAnimator animator;

    /**
     * Chooses the scene drawn when slides is empty; setContent never leaves it null or empty.
     */
    private String placeholder = PH_WIZARD;
    /** 占位窗口标题栏中的文字。 */
    private String caption = "";
    /** 轮播幻灯片；为空时走占位分支。 */
    private List<Slide> slides = new ArrayList<>();
    /**
     * Dwell per slide before auto-advance. It is always positive because setContent replaces
     * non-positive values with the default.
     */
    private int carouselMs = DEFAULT_CAROUSEL_MS;
    /**
     * Wall-clock time of the last setContent. The entry offset is computed from it, so the entry
     * animation plays once per content change, not once per slide.
     */
    private long enterStart;
    /** 当前幻灯片。 */
    private int slideIndex;
    /** 切换动画中的上一张（-1 = 无动画）。 */
    private int outgoingIndex = -1;
    /** 当前幻灯片开始显示的时间；自动轮播依据 now - slideStart。 */
    private long slideStart;
    /**
     * Wall-clock start of the running slide transition, or -1 when none runs. paintSlides resets
     * it once eased progress reaches 1, and auto-advance waits for -1.
     */
    private long transitionStart = -1;
    /** 鼠标悬停在画布上时为 true，暂停自动轮播。 */
    private boolean paused;
    /**
     * Time the pointer entered. mouseExit uses it to push slideStart forward by the paused span.
     */
    private long pauseStart;
    /** 点击命中区域：每个分页圆点的区域（在绘制时重新构建），以及左右箭头区域。 */
    private final List<Rectangle> dotBounds = new ArrayList<>();
    /**
     * Null until paintArrows runs, and null again in placeholder mode or with fewer than two
     * slides; arrowAt checks for null.
     */
    private Rectangle arrowLeft, arrowRight;
    /** 当前悬停的箭头，用于光标和悬停样式。 */
    private int arrowHover = HOVER_NONE;

    /**
     * SWT.DOUBLE_BUFFERED draws each frame offscreen before showing it, so the continuously
     * repainted animation does not flicker.
     */
    StageCanvas(Composite parent, GuideTheme theme) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.theme = theme;
        this.animator = new GuideAnimator(this);
        // paint fills the whole client area with this background every frame before drawing.
        setBackground(theme.color(GuideTheme.BG));
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                paint(e.gc);
            }
        });
        addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // A new size changes cardRect and the hit rectangles, and repainting rebuilds
                // both.
                redraw();
            }
        });
        addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseEnter(MouseEvent e) {
                // The guard keeps repeated enter events from moving pauseStart forward and losing
                // paused time.
                if (!paused) {
                    paused = true;
                    pauseStart = System.currentTimeMillis();
                }
            }

            public void mouseExit(MouseEvent e) {
                if (paused) {
                    // 恢复计时：把锚点后移暂停的时长，暂停期间不计入停留时间。
                    slideStart += System.currentTimeMillis() - pauseStart;
                    paused = false;
                }
                // Exiting also clears the arrow hover so the hand cursor and the highlight do not
                // stick.
                updateArrowHover(HOVER_NONE);
            }
        });
        addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) {
                // updateArrowHover ignores unchanged targets, so ordinary moves cost no cursor
                // change or redraw.
                updateArrowHover(arrowAt(e.x, e.y));
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                // Arrows are tested before dots. arrowAt only reports a hit with two or more
                // slides, so n is never zero here. Example: with 4 slides at index 0, left goes to
                // (0 - 1 + 4) % 4 = 3 and right to 1.
                int hit = arrowAt(e.x, e.y);
                if (hit != HOVER_NONE) {
                    int n = slides.size();
                    goToSlide(hit == HOVER_LEFT ? (slideIndex - 1 + n) % n : (slideIndex + 1) % n);
                    return;
                }
                // The dot index equals the slide index because paintDots adds one rectangle per
                // slide in order during the last paint.
                for (int i = 0; i < dotBounds.size(); i++) {
                    if (dotBounds.get(i).contains(e.x, e.y)) {
                        goToSlide(i);
                        return;
                    }
                }
            }
        });
    }

    /** 命中测试：点 (x,y) 落在左/右翻页箭头上？ */
    private int arrowAt(int x, int y) {
        // With fewer than two slides no arrows are drawn, which also keeps the modulo in mouseDown
        // away from n = 0.
        if (slides.size() < 2) return HOVER_NONE;
        if (arrowLeft != null && arrowLeft.contains(x, y)) return HOVER_LEFT;
        if (arrowRight != null && arrowRight.contains(x, y)) return HOVER_RIGHT;
        return HOVER_NONE;
    }

    /** 悬停目标变化：切换光标并重绘以渲染箭头悬停样式。 */
    private void updateArrowHover(int target) {
        // The early return skips the cursor change and the repaint when the hover target is
        // unchanged.
        if (target == arrowHover) return;
        arrowHover = target;
        setCursor(getDisplay().getSystemCursor(target == HOVER_NONE
                ? SWT.CURSOR_ARROW : SWT.CURSOR_HAND));
        redraw();
    }

    /**
     * 设置占位种类、窗口标题和可选的轮播幻灯片，并从第一张重新开始入场动画和轮播计时。
     */
    void setContent(String placeholder, String caption, List<Slide> slides, int carouselMs) {
        // The slides list is stored as the same object the caller passed, not a copy.
        this.placeholder = placeholder == null || placeholder.length() == 0 ? PH_WIZARD : placeholder;
        this.caption = caption == null ? "" : caption;
        this.slides = slides == null ? new ArrayList<Slide>() : slides;
        this.carouselMs = carouselMs > 0 ? carouselMs : DEFAULT_CAROUSEL_MS;
        // The entry animation and the first slide's dwell are anchored to the same instant, so
        // they start together.
        this.enterStart = System.currentTimeMillis();
        this.slideIndex = 0;
        this.outgoingIndex = -1;
        this.transitionStart = -1;
        this.slideStart = enterStart;
        this.paused = false;
        // Hit areas are cleared so that, until the next paint, clicks cannot land on dots or
        // arrows of the previous content.
        this.dotBounds.clear();
        arrowLeft = arrowRight = null;
        this.arrowHover = HOVER_NONE;
        animator.restart();
        animator.start();
        redraw();
    }

    /** 跳转到指定幻灯片并重置停留计时；手动点击和自动翻页共用此入口。 */
    private void goToSlide(int target) {
        // Targeting the current slide would slide it over itself, so that case is dropped.
        // Out-of-range targets, including every target when slides is empty, are ignored.
        if (target == slideIndex || target < 0 || target >= slides.size()) {
            return;
        }
        // The previous slide is kept only for the slide-out drawing. A new jump during a
        // transition restarts it from the current slide and drops the older outgoing one.
        outgoingIndex = slideIndex;
        slideIndex = target;
        transitionStart = System.currentTimeMillis();
        // The dwell restarts when the transition starts, so the next auto-advance comes carouselMs
        // after a click, with the slide-in time counted toward it.
        slideStart = transitionStart;
        redraw();
    }

    /**
     * Only the animator is started or stopped. slideStart and transitionStart are wall-clock
     * values, so a slide left overdue advances on the first paint after start.
     */
    void start() {
        animator.start();
    }

    void stop() {
        animator.stop();
    }

    // ---------------------------------------------------------------- paint

    private void paint(GC gc) {
        Rectangle area = getClientArea();
        // Nothing is drawn in areas of 4 px or less.
        if (area.width <= 4 || area.height <= 4) return;
        GuideDraw.enableAdvanced(gc);

        gc.setBackground(getBackground());
        gc.fillRectangle(area);

        // t drives the looping effects such as pulses, scene loops and animated frames, while
        // entry and carousel timing use the wall clock.
        long t = animator.elapsed();
        // 入场进度 0->1，决定水平偏移。
        long enterT = System.currentTimeMillis() - enterStart;
        double enterP = GuideDraw.easeOut(GuideDraw.progress(enterT, ENTER_MS));
        // enterDx is added to x positions throughout, so the entry motion is horizontal and
        // settles at 0.
        int enterDx = (int) Math.round(ENTER_OFFSET * (1.0 - enterP));

        if (!slides.isEmpty()) {
            paintSlides(gc, area, enterDx, t);
            return;
        }
        // 没有截图：整块卡片 + 占位场景，并清空轮播的命中区域。
        dotBounds.clear();
        arrowLeft = arrowRight = null;
        drawCard(gc, 0, 0, area.width, area.height, 10);
        // The clip is inset by one pixel so the scene stays inside the card's outline.
        Rectangle inner = new Rectangle(area.x + 1, area.y + 1, area.width - 2, area.height - 2);
        gc.setClipping(inner);
        try {
            paintPlaceholder(gc, inner, enterDx, t);
        } finally {
            // The clip is reset in finally so later drawing is not clipped even if the scene
            // throws.
            gc.setClipping((Rectangle) null);
        }
    }

    /** 浮动卡片：阴影 + 白底 + 描边。 */
    private void drawCard(GC gc, int x, int y, int w, int h, int radius) {
        Color ink = theme.color(GuideTheme.INK);
        // Three shrinking fills at alpha 5 overlap into a soft shadow that is darker toward the
        // middle and shifted one pixel lower than right.
        for (int i = 3; i >= 1; i--) {
            GuideDraw.setAlpha(gc, 5);
            GuideDraw.fillRound(gc, ink, x + i, y + i + 1, w - i * 2, h - i * 2, radius);
        }
        // Alpha is set back to opaque before the card body, and later drawing relies on that.
        GuideDraw.setAlpha(gc, 255);
        GuideDraw.fillRound(gc, theme.color(GuideTheme.WHITE), x, y, w, h, radius);
        GuideDraw.drawRound(gc, theme.color(GuideTheme.LINE), x, y, w, h, radius);
    }

    /**
     * 绘制轮播：当前幻灯片水平滑入（上一张滑出），其下绘制说明文字；多于一张时绘制分页圆点和
     * 左右箭头。未暂停且无切换动画时，停留满 carouselMs 自动翻到下一张。
     */
    private void paintSlides(GC gc, Rectangle area, int enterDx, long t) {
        // One timestamp serves both the auto-advance test and the transition progress, so they
        // agree within the frame.
        long now = System.currentTimeMillis();
        boolean multi = slides.size() > 1;

        // auto-advance after carouselMs when not paused and no transition is running
        if (multi && !paused && transitionStart < 0
                && now - slideStart >= carouselMs) {
            // Advancing wraps from the last slide to the first. goToSlide sets transitionStart to
            // about now, so this same frame already draws the start of the slide-in.
            goToSlide((slideIndex + 1) % slides.size());
        }

        // Caption under the picture (only when at least one slide has text); its
        // height is then reserved for the card below, so media never overlaps it.
        int capH = 0;
        if (hasAnyCaption()) {
            gc.setFont(theme.font(-2, SWT.NORMAL));
            capH = gc.getFontMetrics().getHeight() + CAPTION_GAP;
        }
        // reserve space for caption + dot band so nothing overlaps
        int reserve = capH + (multi ? DOT_BAND_H : 0);
        Rectangle card = cardRect(area, reserve);

        // slide transition progress (1.0 = no transition running)
        double f = transitionStart < 0 ? 1.0
                : GuideDraw.easeOut(GuideDraw.progress(now - transitionStart, SLIDE_MS));
        // The finished transition is cleared here, which lets auto-advance resume and turns the
        // current slide's hotspot pulses back on.
        if (f >= 1.0 && transitionStart >= 0) {
            transitionStart = -1;
            outgoingIndex = -1;
        }
        gc.setClipping(card);
        try {
            // Example: with a 400 px card and f = 0.75, travel is 100, so the outgoing slide is
            // drawn at dx -300 and the incoming one at +100. At f = 0 the incoming slide sits a
            // full card width to the right.
            int travel = (int) Math.round(card.width * (1.0 - f));
            // outgoing slides out to the left, incoming enters from the right.
            if (outgoingIndex >= 0 && outgoingIndex < slides.size()) {
                drawSlide(gc, card, slides.get(outgoingIndex),
                        enterDx + travel - card.width, t, false);
            }
            // Pulses are drawn only when no transition runs, so hotspots never slide with the
            // image.
            drawSlide(gc, card, slides.get(slideIndex), enterDx + travel, t, transitionStart < 0);
        } finally {
            gc.setClipping((Rectangle) null);
        }

        // y tracks the next free row under the card, first for the caption and then for the dots.
        int y = card.y + card.height;
        if (capH > 0) {
            String cap = slides.get(slideIndex).caption;
            // A slide without a caption leaves its reserved row blank, so the layout does not jump
            // while the carousel cycles.
            if (cap.length() > 0) {
                gc.setFont(theme.font(-2, SWT.NORMAL));
                gc.setForeground(theme.color(GuideTheme.INK_SOFT));
                // The caption is shortened to the area width minus 12 px on each side, then
                // centred.
                String shown = GuideDraw.ellipsize(gc, cap, area.width - 24);
                Point ext = GuideDraw.textSize(gc, shown);
                gc.drawText(shown, area.x + (area.width - ext.x) / 2, y + CAPTION_GAP, true);
            }
            y += capH;
        }
        // Hit areas are rebuilt from scratch every frame, so a single slide ends up with none.
        dotBounds.clear();
        arrowLeft = arrowRight = null;
        if (multi) {
            paintDots(gc, area, y);
            // Arrows are drawn after the clip is removed and on top of the slides, and they stay
            // fixed while slides move.
            paintArrows(gc, card);
        }
    }

    /**
     * 卡片区域：扣除预留高度后，若所有截图宽高比一致则按其比例缩放（不放大），否则占满可用区域；
     * 水平居中。
     */
    private Rectangle cardRect(Rectangle area, int reserved) {
        int availW = area.width;
        // The available height never drops below 40, even when the reserve exceeds the area.
        int availH = Math.max(40, area.height - reserved);
        int w = availW, h = availH;
        Rectangle sz = uniformSize();
        if (sz != null) {
            // Example: 1600x900 captures in an 800x500 area give s = min(0.5, 0.556) = 0.5 and an
            // 800x450 card. In a larger area s is capped at 1. The card is top-aligned, not
            // centred vertically.
            double s = Math.min((double) availW / sz.width, (double) availH / sz.height);
            if (s > 1.0) s = 1.0;
            w = Math.max(40, (int) Math.round(sz.width * s));
            h = Math.max(40, (int) Math.round(sz.height * s));
        }
        int x = area.x + (area.width - w) / 2;
        return new Rectangle(x, area.y, w, h);
    }

    /**
     * 所有截图都存在、尺寸有效且宽高比一致（5% 公差）时返回第一张的尺寸，否则返回 null。
     */
    private Rectangle uniformSize() {
        // Only the first slide's size is returned. Later slides are compared by aspect ratio only,
        // so their pixel sizes may differ.
        Rectangle first = slides.get(0).image != null ? slides.get(0).image.bounds() : null;
        if (first == null || first.width <= 0 || first.height <= 0) return null;
        double ar = (double) first.width / first.height;
        for (int i = 1; i < slides.size(); i++) {
            if (slides.get(i).image == null) return null;
            Rectangle b = slides.get(i).image.bounds();
            if (b.width <= 0 || b.height <= 0) return null;
            // The tolerance is relative to the first ratio. For 16:9 (about 1.778) the limit is
            // about 0.089, so a 16:10 capture (1.6) makes the result null.
            if (Math.abs((double) b.width / b.height - ar) > ar * 0.05) return null;
        }
        return first;
    }

    private boolean hasAnyCaption() {
        for (int i = 0; i < slides.size(); i++) {
            if (slides.get(i).caption.length() > 0) return true;
        }
        return false;
    }

    /** 给定宽度下的首选高度（-1 = 无偏好）：画面高度 + 说明文字 + 分页带，与绘制布局一致。 */
    int preferredHeightFor(int width) {
        // -1 tells the caller there is no preferred height.
        if (width <= 0) return -1;
        if (slides.isEmpty()) {
            // 文档占位：页面高度加上下留白；其他占位无固有高度。
            return PH_DOC.equals(placeholder) ? docHeightFor(width) + DOC_MARGIN * 2 : -1;
        }

        int media = mediaHeightFor(width);
        if (media <= 0) return -1;
        int extra = 0;
        if (hasAnyCaption()) {
            // A temporary GC is needed to measure the caption font outside painting. It is
            // disposed in finally because a GC holds native resources.
            GC gc = new GC(this);
            try {
                gc.setFont(theme.font(-2, SWT.NORMAL));
                extra += gc.getFontMetrics().getHeight() + CAPTION_GAP;
            } finally {
                gc.dispose();
            }
        }
        // The extras match the reserve in paintSlides, so the returned height fits media, caption
        // and dots without overlap.
        if (slides.size() > 1) extra += DOT_BAND_H;
        return media + extra;
    }

    /**
     * 给定宽度下的画面高度（不放大）：宽高比一致时按统一尺寸计算，否则取各有效截图缩放后高度的
     * 平均值；没有有效截图时为 -1。
     */
    private int mediaHeightFor(int width) {
        Rectangle sz = uniformSize();
        if (sz != null) {
            // Example: 1600x900 captures at width 800 give 900 * 0.5 = 450. At width 2000 the
            // scale is capped at 1, giving 900.
            return (int) Math.round(sz.height * Math.min(1.0, (double) width / sz.width));
        }
        // Example at width 800: a 1600x900 capture scales to 450 and an 800x600 one to 600, so the
        // average is 525. Slides without a usable image are skipped.
        long sum = 0;
        int n = 0;
        for (int i = 0; i < slides.size(); i++) {
            GuideImage im = slides.get(i).image;
            if (im == null) continue;
            Rectangle r = im.bounds();
            if (r == null || r.width <= 0 || r.height <= 0) continue;
            sum += Math.round(r.height * Math.min(1.0, (double) width / r.width));
            n++;
        }
        // -1 when no slide has a usable image, and preferredHeightFor passes that on.
        return n == 0 ? -1 : (int) (sum / n);
    }

    /** 绘制单张缩放后的幻灯片，dx 为水平偏移；pulse 为 true 时绘制截图上的热点脉冲。 */
    private void drawSlide(GC gc, Rectangle card, Slide s, int dx, long t,
            boolean pulse) {
        if (s.image == null) return;
        Rectangle src = s.image.bounds();
        if (src.width <= 0 || src.height <= 0) return;
        // scale fits the capture inside the card while keeping its aspect ratio; for uniform sets
        // this matches the card size.
        double scale = Math.min((double) card.width / src.width, (double) card.height / src.height);
        if (scale > 1.0) scale = 1.0; // never upscale a user's capture
        int w = (int) Math.round(src.width * scale);
        int h = (int) Math.round(src.height * scale);
        Image frame = s.image.frame(t, w, h);
        // A null frame skips the slide, including its card and pulses.
        if (frame == null) return;
        // The image is centred in the card, shifted by dx and aligned to the card's top edge.
        int x = card.x + (card.width - w) / 2 + dx;
        int y = card.y;
        drawCard(gc, x, y, w, h, 6);
        gc.drawImage(frame, x, y);
        // The outline is drawn again after the image so the picture does not cover the border.
        GuideDraw.drawRound(gc, theme.color(GuideTheme.LINE), x, y, w, h, 6);
        if (pulse && s.hotspots != null) {
            for (int i = 0; i < s.hotspots.size(); i++) {
                GuideHotspot hs = s.hotspots.get(i);
                // Hotspot coordinates are in source-image pixels and are scaled by the same factor.
                // Example: (400, 200) at scale = 0.5 lands 200, 100 from the image corner.
                int hx = x + (int) Math.round(hs.x * scale);
                int hy = y + (int) Math.round(hs.y * scale);
                // Each hotspot's ripple time is offset by its delay and held at 0 until the delay
                // passes.
                paintPulse(gc, hx, hy, Math.max(0L, t - hs.delay), HOTSPOT_RADIUS);
            }
        }
    }

    /** 分页圆点：当前页高亮，每个圆点的点击区域记入 dotBounds。 */
    private void paintDots(GC gc, Rectangle area, int top) {
        int n = slides.size();
        // Example: 4 dots give total = 4 * 6 + 3 * 9 = 51 px, centred in the area.
        int total = n * DOT_SIZE + (n - 1) * DOT_GAP;
        int x = area.x + (area.width - total) / 2;
        // DOT_MID is 10, the middle of the 20 px band.
        int cy = top + DOT_MID;
        for (int i = 0; i < n; i++) {
            int cx = x + i * (DOT_SIZE + DOT_GAP) + DOT_SIZE / 2;
            boolean on = i == slideIndex;
            GuideDraw.fillCircle(gc, theme.color(on ? GuideTheme.BLUE : GuideTheme.LINE), cx, cy,
                    DOT_SIZE / 2);
            // Dot centres are 15 px apart while the click rectangles are 18 px wide, so neighbours
            // overlap by 3 px and mouseDown picks the lower index first.
            dotBounds.add(new Rectangle(cx - DOT_GAP, cy - DOT_GAP, DOT_GAP * 2, DOT_GAP * 2));
        }
    }

    /**
     * A compile-time constant, so declaring it after paintDots does not change its value there.
     */
    private static final int DOT_MID = DOT_BAND_H / 2;

    /** 绘制卡片两侧的上一张/下一张箭头并记录其命中区域。 */
    private void paintArrows(GC gc, Rectangle card) {
        // Arrows are centred vertically on the card and sit 8 px inside its left and right edges.
        int cy = card.y + card.height / 2;
        arrowLeft = new Rectangle(card.x + 8, cy - ARROW_R, ARROW_R * 2, ARROW_R * 2);
        arrowRight = new Rectangle(card.x + card.width - 8 - ARROW_R * 2, cy - ARROW_R,
                ARROW_R * 2, ARROW_R * 2);
        drawArrow(gc, arrowLeft, true, arrowHover == HOVER_LEFT);
        drawArrow(gc, arrowRight, false, arrowHover == HOVER_RIGHT);
    }

    private void drawArrow(GC gc, Rectangle r, boolean left, boolean hover) {
        int cx = r.x + ARROW_R, cy = r.y + ARROW_R;
        // 半透明白底圆，悬停时更不透明并以蓝色绘制箭头。
        GuideDraw.setAlpha(gc, hover ? 240 : 190);
        GuideDraw.fillCircle(gc, theme.color(GuideTheme.WHITE), cx, cy, ARROW_R);
        GuideDraw.setAlpha(gc, hover ? 255 : 150);
        GuideDraw.drawCircle(gc, theme.color(GuideTheme.LINE), cx, cy, ARROW_R, 1);
        GuideDraw.setAlpha(gc, 255);
        gc.setForeground(theme.color(hover ? GuideTheme.BLUE : GuideTheme.INK_SOFT));
        // The line width is saved and restored so later drawing keeps the previous width.
        int lw = gc.getLineWidth();
        gc.setLineWidth(2);
        // The chevron points toward the tip, 3 px from the centre, with arms 5 px above and below.
        int tip = left ? cx - 3 : cx + 3, tail = left ? cx + 3 : cx - 3;
        gc.drawLine(tail, cy - 5, tip, cy);
        gc.drawLine(tip, cy, tail, cy + 5);
        gc.setLineWidth(lw);
    }

    // ------------------------------------------------------ placeholder scene

    private void paintPlaceholder(GC gc, Rectangle area, int enterDx, long t) {
        if (PH_DOC.equals(placeholder)) {
            paintDoc(gc, area, enterDx, t);
            return;
        }
        // Mock window card (title bar + body), capped so it does not consume the
        // whole panel.
        int cardW = Math.min(620, (int) (area.width * 0.82));
        if (cardW < 200) cardW = Math.max(160, area.width - 24);
        int barH = 28;
        // Example: a 300 px tall area gives min(210, 232) = 210. A 150 px area gives 82, which is
        // below 90, so max(60, 106) = 106 is used.
        int bodyH = Math.min(210, area.height - barH - 40);
        if (bodyH < 90) bodyH = Math.max(60, area.height - barH - 16);
        int cardH = barH + bodyH;
        int x = area.x + (area.width - cardW) / 2 + enterDx;
        int y = area.y + (area.height - cardH) / 2;
        drawMockWindow(gc, x, y, cardW, cardH, barH);

        // The body starts at the title bar line and is inset 1 px at the sides so scene fills stay
        // inside the border.
        Rectangle body = new Rectangle(x + 1, y + barH, cardW - 2, bodyH - 1);
        // Every other kind, PH_WIZARD and PH_CONFIG included, draws the editor scene; config only
        // changes the line tint.
        if (PH_BUILD.equals(placeholder)) paintBuild(gc, body, t);
        else if (PH_DEBUG.equals(placeholder)) paintDebug(gc, body, t);
        else paintEditor(gc, body, t, PH_CONFIG.equals(placeholder));
    }

    /** 风格化窗口：阴影、白底、标题栏、三个圆点及标题文字。 */
    private void drawMockWindow(GC gc, int x, int y, int w, int h, int barH) {
        Color ink = theme.color(GuideTheme.INK);
        for (int i = 3; i >= 1; i--) {
            GuideDraw.setAlpha(gc, 8);
            GuideDraw.fillRound(gc, ink, x + i, y + i + 2, w - i * 2, h - i * 2, 8);
        }
        GuideDraw.setAlpha(gc, 255);
        GuideDraw.fillRound(gc, theme.color(GuideTheme.WHITE), x, y, w, h, 8);
        GuideDraw.drawRound(gc, theme.color(GuideTheme.MOCK_BORDER), x, y, w, h, 8);

        // bar fill band (rounded at top, square-ish at bottom).
        gc.setBackground(theme.color(GuideTheme.MOCK_BAR));
        gc.fillRoundRectangle(x + 1, y + 1, w - 2, barH - 1, 16, 16);
        gc.fillRectangle(x + 1, y + barH - 8, w - 2, 8);

        gc.setForeground(theme.color(GuideTheme.MOCK_BAR_LINE));
        gc.drawLine(x + 1, y + barH, x + w - 2, y + barH);

        int dotCy = y + barH / 2;
        for (int i = 0; i < 3; i++) {
            // Three dots of radius 4 sit 15 px apart, starting 15 px from the left edge.
            GuideDraw.fillCircle(gc, theme.color(GuideTheme.MOCK_DOT), x + 15 + i * 15,
                    dotCy, 4);
        }
        if (caption.length() > 0) {
            gc.setFont(theme.font(-2, SWT.NORMAL));
            gc.setForeground(theme.color(GuideTheme.MOCK_TITLE));
            // The title starts at x + 62, past the dots, and is shortened to the window width
            // minus 90.
            String t = GuideDraw.ellipsize(gc, caption, w - 90);
            gc.drawText(t, x + 62, dotCy - gc.getFontMetrics().getHeight() / 2, true);
        }
    }

    /** 编辑器占位：左侧树节点 + 右侧逐行生长、停留再收缩淡出的代码行。 */
    private void paintEditor(GC gc, Rectangle body, long t, boolean nvicVariant) {
        int treeW = (int) (body.width * 0.34);
        // tree pane (left)
        gc.setBackground(theme.color(GuideTheme.MOCK_TREE_BG));
        gc.fillRectangle(body.x, body.y, treeW, body.height);
        gc.setForeground(theme.color(GuideTheme.MOCK_BAR_LINE));
        gc.drawLine(body.x + treeW, body.y, body.x + treeW, body.y + body.height);
        int[] treeFracs = {55, 70, 40, 70, 55};
        for (int l = 0; l < treeFracs.length; l++) {
            // Tree rows alternate an 8 px indent, and their widths come from treeFracs as
            // percentages of the pane minus 20 px.
            int frac = (treeW - 20) * treeFracs[l] / 100;
            int ly = body.y + 12 + l * 16;
            // Rows stop before crossing the body's bottom, so short windows show fewer rows.
            if (ly + 7 > body.y + body.height - 8) break;
            GuideDraw.fillRound(gc, theme.color(GuideTheme.MOCK_LINE),
                    body.x + 10 + ((l % 2 == 0) ? 0 : 8), ly, frac, 7, 3);
        }

        int codeX = body.x + treeW + 12;
        int codeW = body.width - treeW - 24;
        // phase-shifted lines grow in, hold, then shrink and fade
        int[] codeFracs = {70, 85, 40, 85, 55};
        for (int l = 0; l < codeFracs.length; l++) {
            int ly = body.y + 14 + l * 16;
            if (ly + 7 > body.y + body.height - 10) break;
            // Each line's loop starts 200 ms after the one above, and its phase stays 0 until
            // then.
            double lp = shiftedPhase(t, 2400, l * 200);
            // grow then settle then slight fade across the loop
            double grow;
            double alpha;
            // Example: lp = 0.175 gives g = 0.5, 60% width and alpha 0.675. The fade ends at 20%
            // width and alpha 0.35, the same values the grow starts from, so each loop joins the
            // next without a jump.
            if (lp < 0.35) {
                double g = lp / 0.35;
                grow = 0.2 + 0.8 * g;
                alpha = 0.35 + 0.65 * g;
            } else if (lp < 0.85) {
                grow = 1.0;
                alpha = 1.0;
            } else {
                double fade = (lp - 0.85) / 0.15;
                grow = 1.0 - 0.8 * fade;
                alpha = 1.0 - 0.65 * fade;
            }
            int full = codeW * codeFracs[l] / 100;
            int lw = (int) Math.round(full * grow);
            // the config variant tints two lines light blue
            Color lc = (nvicVariant && (l == 1 || l == 3))
                    ? theme.color(GuideTheme.BLUE_PALE) : theme.color(GuideTheme.MOCK_LINE);
            GuideDraw.setAlpha(gc, (int) Math.round(alpha * 255));
            // The line keeps at least 2 px of width so it never disappears.
            GuideDraw.fillRound(gc, lc, codeX, ly, Math.max(2, lw), 7, 3);
        }
        // Alpha goes back to opaque before the pulse, which sets its own values.
        GuideDraw.setAlpha(gc, 255);

        // click pulse in the lower right corner
        paintPulse(gc, body.x + body.width - 46, body.y + body.height - 42, t, 17);
    }

    /** 构建占位：扫动的进度条 + 逐行出现的控制台输出。 */
    private void paintBuild(GC gc, Rectangle body, long t) {
        int pad = 14;
        int barW = body.width - pad * 2;
        int barY = body.y + pad;
        GuideDraw.fillRound(gc, theme.color(GuideTheme.MOCK_LINE), body.x + pad, barY, barW, 8, 4);
        // sweeping fill 0..1 over the loop, then hold until the loop restarts
        double p = GuideDraw.phase(t, 2800);
        // The bar fills over phase 0 to 0.7 and stays full for the rest of the loop.
        double fill = p < 0.7 ? p / 0.7 : 1.0;
        int fillW = (int) Math.round(barW * fill);
        if (fillW > 0) {
            Color c1 = theme.color(GuideTheme.BLUE);
            Color c2 = theme.color(GuideTheme.GREEN);
            // The gradient always spans the full bar and is clipped to the filled part, so its
            // colours stay in place rather than stretching as the fill grows.
            gc.setClipping(new Rectangle(body.x + pad, barY, fillW, 8));
            GuideDraw.fillGradientH(gc, c1, c2, body.x + pad, barY, barW, 8);
            gc.setClipping((Rectangle) null);
        }

        int conY = barY + 8 + 12;
        int conH = body.y + body.height - conY - pad;
        // Consoles shorter than 30 px are not drawn.
        if (conH < 30) return;
        GuideDraw.fillRound(gc, theme.color(GuideTheme.CONSOLE_BG), body.x + pad, conY, barW, conH, 6);
        gc.setFont(theme.monoFont(-3));
        int lineH = gc.getFontMetrics().getHeight() + 3;
        String[] lines = {"arm-none-eabi-gcc -c main.c", "arm-none-eabi-gcc -c gd32_it.c",
                "   text    data     bss     dec", "Build finished. 0 errors"};
        // Only as many lines as fit are used, never more than the four defined.
        int maxLines = Math.min(lines.length, (conH - 12) / lineH);
        // Lines appear in step with the fill. Example: 4 lines at fill 0.3 show ceil(1.2) = 2.
        int shown = (int) Math.ceil(fill * maxLines);
        for (int i = 0; i < maxLines && i < shown; i++) {
            // The third line, the size table header, is drawn dimmed.
            boolean dim = i == 2;
            gc.setForeground(theme.color(dim ? GuideTheme.CONSOLE_DIM : GuideTheme.CONSOLE_FG));
            gc.drawText(lines[i], body.x + pad + 10, conY + 6 + i * lineH, true);
        }
    }

    /**
     * 调试占位：高亮的当前行、闪烁的断点和各行的数值条。
     */
    private void paintDebug(GC gc, Rectangle body, long t) {
        int pad = 14;
        int rowH = 22;
        // At most five rows of 22 px are drawn inside the top and bottom padding.
        int rows = Math.min(5, (body.height - pad * 2) / rowH);
        int gutter = 26;
        for (int i = 0; i < rows; i++) {
            int ry = body.y + pad + i * rowH;
            boolean current = i == 1;
            if (current) {
                GuideDraw.setAlpha(gc, 46);
                GuideDraw.fillRound(gc, theme.color(GuideTheme.BLUE_LIGHT), body.x + 6,
                        ry - 3, body.width - 12, rowH - 2, 4);
                GuideDraw.setAlpha(gc, 255);
            }
            // breakpoint dots
            if (i == 1 || i == 3) {
                double bp = GuideDraw.pingPong(GuideDraw.phase(t, 1200));
                // For bp between 0 and 1 the breakpoint alpha runs from 140 to 255.
                int alpha = (int) Math.round(140 + 115 * bp);
                GuideDraw.setAlpha(gc, alpha);
                GuideDraw.fillCircle(gc, theme.color(GuideTheme.BREAKPOINT), body.x + gutter / 2 + 4,
                        ry + 6, 5);
                GuideDraw.setAlpha(gc, 255);
            }
            // value bar
            int vw = (body.width - gutter - pad * 2) * new int[] {70, 85, 40, 85, 55}[i % 5] / 100;
            GuideDraw.fillRound(gc, theme.color(current ? GuideTheme.BLUE_PALE : GuideTheme.MOCK_LINE),
                    body.x + gutter + 8, ry + 3, Math.max(2, vw), 7, 3);
        }
        // click pulse in the lower right corner
        paintPulse(gc, body.x + body.width - 44, body.y + body.height - 40, t, 17);
    }

    // ----------------------------------------------------------- 文档阅读页

    /** 文档页宽度：绘制和首选高度计算共用。 */
    private static int docWidthFor(int areaWidth) {
        // Shared by paintDoc and preferredHeightFor so the preferred height matches the drawn
        // page.
        return Math.min(DOC_MAX_WIDTH, (int) Math.round(areaWidth * DOC_WIDTH_RATIO));
    }

    /** 按宽高比得到的文档页高度。 */
    private static int docHeightFor(int areaWidth) {
        return (int) Math.round(docWidthFor(areaWidth) * DOC_ASPECT);
    }

    /**
     * 文档占位：上下浮动的双页手册，左页为章节标题和正文行，右页为活动行循环切换的目录。
     */
    private void paintDoc(GC gc, Rectangle area, int enterDx, long t) {
        int w = docWidthFor(area.width);
        int h = (int) Math.round(w * DOC_ASPECT);
        // clamp to the available height, keeping the aspect ratio.
        int maxH = area.height - DOC_MARGIN * 2;
        // Example: a 740x459 page in an area 400 px tall gets maxH = 364, so h = 364 and w =
        // round(364 / 0.62) = 587.
        if (h > maxH) {
            h = maxH;
            w = (int) Math.round(h / DOC_ASPECT);
        }
        // Pages too small to read are skipped entirely.
        if (w < 240 || h < 150) return;

        // 整张手册页上下浮动。
        double float01 = GuideDraw.pingPong(GuideDraw.phase(t, 3200));
        // The page floats up to 8 px upward and back.
        int floatDy = (int) Math.round(-8 * float01);
        int x = area.x + (area.width - w) / 2 + enterDx;
        int y = area.y + (area.height - h) / 2 + floatDy;

        // 页面阴影 + 白色卡片。
        Color ink = theme.color(GuideTheme.INK);
        for (int i = 4; i >= 1; i--) {
            GuideDraw.setAlpha(gc, 8);
            GuideDraw.fillRound(gc, ink, x + i, y + i + 5, w - i * 2, h - i * 2, 10);
        }
        GuideDraw.setAlpha(gc, 255);
        GuideDraw.fillRound(gc, theme.color(GuideTheme.WHITE), x, y, w, h, 10);
        GuideDraw.drawRound(gc, theme.color(GuideTheme.MOCK_BORDER), x, y, w, h, 10);

        // 中间的书脊线。
        int mid = x + w / 2;
        gc.setForeground(theme.color(GuideTheme.MOCK_LINE));
        gc.setLineWidth(1);
        gc.drawLine(mid, y + 12, mid, y + h - 12);

        // Example: w = 740 gives pad = 30 and colW = 310, and h = 459 gives lineH = 19 and gap =
        // 14.
        int pad = Math.max(14, w / 24);
        int colW = (w / 2) - pad * 2;
        int lineH = Math.max(7, h / 24);
        int gap = Math.max(5, h / 32);
        if (colW < 60) return;

        // ---- left page: chapter title + justified body lines ----
        int ly = y + pad;
        GuideDraw.fillRound(gc, theme.color(GuideTheme.BLUE), x + pad, ly,
                colW * 52 / 100, lineH, lineH / 2);
        ly += lineH + gap * 2;
        int[] body = {96, 88, 74, 92, 60, 90, 80, 68, 94, 52};
        // Body lines repeat until the bottom padding, cycling through the width table.
        for (int i = 0; ly + lineH <= y + h - pad; i++) {
            GuideDraw.fillRound(gc, theme.color(GuideTheme.MOCK_LINE), x + pad, ly,
                    colW * body[i % body.length] / 100, lineH, lineH / 2);
            ly += lineH + gap;
        }

        // ---- right page: TOC with an auto-cycling active row ----
        int rx = mid + pad;
        int ry = y + pad;
        GuideDraw.fillRound(gc, theme.color(GuideTheme.BLUE_LIGHT), rx, ry,
                colW * 40 / 100, lineH, lineH / 2);
        ry += lineH + gap * 2;
        int chip = lineH + 4;
        int rowH = chip + gap * 2;
        // Rows fill the remaining height up to six. Returning when none fit also keeps the modulo
        // below from dividing by zero.
        int rows = Math.min(6, (y + h - pad - ry) / rowH);
        if (rows <= 0) return;
        // The active row moves every 1400 ms of animator time and wraps after the last row.
        int active = (int) ((t / 1400) % rows);
        for (int i = 0; i < rows; i++) {
            boolean on = i == active;
            if (on) {
                GuideDraw.fillRound(gc, theme.color(GuideTheme.BLUE_PALE), rx - gap, ry - gap / 2,
                        colW + gap * 2, chip + gap, 6);
            }
            GuideDraw.fillRound(gc, theme.color(on ? GuideTheme.BLUE : GuideTheme.MOCK_DOT), rx,
                    ry, chip, chip, 3);
            // The row bar is skipped when 20 px or less remains beside the chip.
            int barW = colW - chip - gap * 2;
            if (barW > 20) {
                GuideDraw.fillRound(gc, theme.color(on ? GuideTheme.BLUE_LIGHT
                                : GuideTheme.MOCK_LINE),
                        rx + chip + gap * 2, ry + (chip - lineH) / 2, barW * (i % 2 == 0 ? 88 : 70) / 100,
                        lineH, lineH / 2);
            }
            ry += rowH;
        }
    }

    /** 脉冲：固定的半透明圆 + 圆环，外加一圈扩散并淡出的波纹。 */
    private void paintPulse(GC gc, int cx, int cy, long t, int maxR) {
        // fixed translucent disc + solid ring
        GuideDraw.setAlpha(gc, 31);
        // The disc uses alpha 31, which is translucent; the ring after it is drawn opaque.
        GuideDraw.fillCircle(gc, theme.color(GuideTheme.BLUE_LIGHT), cx, cy, maxR);
        GuideDraw.setAlpha(gc, 255);
        GuideDraw.drawCircle(gc, theme.color(GuideTheme.BLUE), cx, cy, maxR, 2);
        // a small live ripple ring expanding/fading
        double p = GuideDraw.phase(t, 1900);
        // The ripple is drawn during the first 70% of each 1900 ms loop. Its radius grows from 0.7
        // to 1.5 times maxR while alpha falls from 230 to 0. Example: maxR 16 at np 0.5 gives
        // radius 18 and alpha 115.
        if (p < 0.7) {
            double np = p / 0.7;
            int rr = (int) Math.round(maxR * (0.7 + 0.8 * np));
            GuideDraw.setAlpha(gc, (int) Math.round(230 * (1 - np)));
            GuideDraw.drawCircle(gc, theme.color(GuideTheme.BLUE_LIGHT), cx, cy, rr, 2);
            GuideDraw.setAlpha(gc, 255);
        }
    }

    /** 每行使用不同的相位偏移，使动画错开进行。 */
    private static double shiftedPhase(long t, int periodMs, int shiftMs) {
        // Before its shift has passed, a line reports phase 0 and so holds its starting look.
        long shifted = t - shiftMs;
        if (shifted < 0) return 0;
        return GuideDraw.phase(shifted, periodMs);
    }
}
