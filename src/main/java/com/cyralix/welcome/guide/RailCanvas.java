/*
 * Paints a left navigation rail on a double-buffered SWT canvas: a brand area (logo or fallback
 * badge, with title and subtitle), then a list of group headers, items and child items, with an
 * animated marker on the active item. Every paint rebuilds rowBounds in entry order, so mouse hit
 * tests map a point back to the entry's itemIndex, which drives hover and is reported to the
 * selection callback. Below COMPACT_WIDTH entries become short centred bars; otherwise measure
 * wraps the text and retries with tighter spacing when the list is too tall. setActiveItem
 * restarts the marker animation, and paint stops the animator once MARKER_ANIM_MS has passed.
 * Clicking only reports the item, so the owner must call setActiveItem to move the highlight.
 */
package com.cyralix.welcome.guide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** 左侧导航列表：品牌区 + GROUP/ITEM/CHILD + 当前项标记动画。 */
final class RailCanvas extends Canvas {

    /** 极窄模式阈值：宽度低于此值时条目只绘制为居中的短横条。 */
    static final int COMPACT_WIDTH = 150;

    /**
     * Duration of the marker's growth, and also the elapsed time after which paint stops the
     * animator.
     */
    private static final int MARKER_ANIM_MS = 280;
    /**
     * Used both to narrow the wrap width in measure and to offset child text in paintList, so the
     * two must stay equal.
     */
    private static final int CHILD_INDENT = 18;
    private static final String LOGO_PATH = "icons/GD32_48.png";
    private static final int LOGO_SIZE = 34;
    private static final int LOGO_SIZE_COMPACT = 26;
    /**
     * Size delta for group header fonts; measure and paintList both use it, so measured heights
     * match what is drawn.
     */
    private static final int GROUP_FONT_DELTA = -3;

    private static final RGB TEXT_ITEM = new RGB(223, 232, 244);
    private static final RGB TEXT_CHILD = new RGB(196, 210, 229);
    private static final RGB TEXT_HOVER = new RGB(245, 249, 253);
    private static final RGB TEXT_BRAND_SUB = new RGB(197, 214, 234);

    static final class Entry {
        static final int GROUP = 0;
        static final int ITEM = 1;
        static final int CHILD = 2;

        final int kind;
        final String text;
        final int itemIndex;

        /**
         * A null text becomes an empty string, so ellipsize and wrap never receive null.
         */
        Entry(int kind, String text, int itemIndex) {
            this.kind = kind;
            this.text = text == null ? "" : text;
            this.itemIndex = itemIndex;
        }
    }

    interface SelectionCallback {
        /**
         * Receives the itemIndex of the clicked row, not its position in the entry list.
         */
        void itemSelected(int itemIndex);
    }

    private final GuideTheme theme;
    private final GuideAnimator markerAnim;

    private String brandTitle = "";
    private String brandSub = "";
    private Image logo;
    private List<Entry> entries = new ArrayList<>();
    /**
     * hoverItem -1 means no row is under the pointer.
     */
    private int activeItem = 0;
    private int hoverItem = -1;
    /**
     * Starts at 0, so the first paint sees an elapsed time far beyond MARKER_ANIM_MS and stops the
     * animator at once.
     */
    private long markerStart;

    /**
     * One slot per entry index, null for group rows and rows that did not fit; rebuilt on every
     * paint, so hit tests use the last painted layout and return -1 before the first paint.
     */
    private final List<Rectangle> rowBounds = new ArrayList<>();
    private SelectionCallback callback;

    RailCanvas(Composite parent, GuideTheme theme) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.theme = theme;
        this.markerAnim = new GuideAnimator(this);
        setBackground(theme.color(GuideTheme.NAVY));
        loadLogo();

        // The canvas owns the logo image and releases it here; paintBrand checks isDisposed, so a
        // late paint falls back to the badge.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (logo != null && !logo.isDisposed()) logo.dispose();
                logo = null;
            }
        });
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paint(e.gc);
            }
        });
        // Both the compact switch and the text wrapping depend on width, so any resize needs a
        // full repaint.
        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                redraw();
            }
        });
        addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                updateHover(hitTest(e.x, e.y));
            }
        });
        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseExit(MouseEvent e) {
                // Clears the hover highlight and restores the arrow cursor when the pointer leaves
                // the canvas.
                updateHover(-1);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                int hit = hitTest(e.x, e.y);
                if (hit >= 0 && callback != null) callback.itemSelected(hit);
            }
        });
    }

    void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * A missing file leaves logo null and paintBrand then draws the GD32 badge. Errors are caught
     * too, because SWT reports unsupported image formats with SWTError, which extends Error.
     */
    private void loadLogo() {
        File file = GuideResources.resolveBundleFile(LOGO_PATH);
        if (file == null) return;
        try {
            logo = new Image(getDisplay(), new ImageData(file.getAbsolutePath()));
        } catch (Exception e) {
            GuideLog.warn("品牌图标加载失败: " + LOGO_PATH + " -> " + e.getMessage());
        } catch (Error e) {
            GuideLog.warn("品牌图标格式不受支持: " + LOGO_PATH + " -> " + e.getMessage());
        }
    }

    void setBrand(String title, String sub) {
        brandTitle = title == null ? "" : title;
        brandSub = sub == null ? "" : sub;
        redraw();
    }

    void setEntries(List<Entry> entries) {
        // The caller's list is stored as given, without copying; rowBounds keeps its old length
        // until the next paint.
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        redraw();
    }

    void setActiveItem(int itemIndex) {
        this.activeItem = itemIndex;
        // Resetting the start time makes the marker grow again from zero on the newly active row.
        this.markerStart = System.currentTimeMillis();
        markerAnim.start();
        redraw();
    }

    private void updateHover(int itemIndex) {
        // Returning early on an unchanged item avoids a cursor change and a redraw on every mouse
        // move inside the same row.
        if (itemIndex == hoverItem) return;
        hoverItem = itemIndex;
        setCursor(getDisplay().getSystemCursor(
                itemIndex >= 0 ? SWT.CURSOR_HAND : SWT.CURSOR_ARROW));
        redraw();
    }

    private int hitTest(int x, int y) {
        // Bounded by both lists, because entries can be replaced after the last paint and leave
        // rowBounds a different length.
        for (int i = 0; i < rowBounds.size() && i < entries.size(); i++) {
            Rectangle r = rowBounds.get(i);
            if (r != null && r.contains(x, y)) return entries.get(i).itemIndex;
        }
        return -1;
    }

    private void paint(GC gc) {
        Rectangle bounds = getClientArea();
        if (bounds.width <= 0 || bounds.height <= 0) return;
        GuideDraw.enableAdvanced(gc);

        GuideDraw.fillGradient3(gc,
                theme.color(GuideTheme.NAVY),
                theme.color(GuideTheme.NAVY_MID),
                theme.color(GuideTheme.BLUE),
                0, 0, bounds.width, bounds.height, 55);

        // For example, a width of 140 is compact, with padding 8 by 14; a width of 240 uses 18 by
        // 22.
        boolean compact = bounds.width < COMPACT_WIDTH;
        int padX = compact ? 8 : 18;
        int padY = compact ? 14 : 22;

        int listTop = paintBrand(gc, bounds, compact, padX, padY);
        if (compact) {
            paintCompactList(gc, bounds, listTop);
        } else {
            paintList(gc, bounds, padX, listTop);
        }

        if (System.currentTimeMillis() - markerStart > MARKER_ANIM_MS) {
            markerAnim.stop();
        }
    }

    /**
     * Returns the y where the list starts: compact gives 14 + 26 + 14 = 54, normal gives 22 + 34 +
     * 20 = 76. In compact mode no title or subtitle is drawn.
     */
    private int paintBrand(GC gc, Rectangle bounds, boolean compact, int padX, int y) {
        Color white = theme.color(GuideTheme.WHITE);
        int logoSize = compact ? LOGO_SIZE_COMPACT : LOGO_SIZE;
        int logoX = compact ? (bounds.width - logoSize) / 2 : padX;
        if (logo != null && !logo.isDisposed()) {
            Rectangle src = logo.getBounds();
            gc.drawImage(logo, 0, 0, src.width, src.height, logoX, y, logoSize, logoSize);
        } else {
            GuideDraw.setAlpha(gc, 36);
            GuideDraw.fillRound(gc, white, logoX, y, logoSize, logoSize, 12);
            GuideDraw.setAlpha(gc, 72);
            GuideDraw.drawRound(gc, white, logoX, y, logoSize, logoSize, 12);
            GuideDraw.setAlpha(gc, 255);
            gc.setForeground(white);
            gc.setFont(theme.font(-1, SWT.BOLD));
            GuideDraw.drawCenteredText(gc, "GD32", logoX + logoSize / 2, y + logoSize / 2);
        }
        if (compact) {
            return y + logoSize + 14;
        }

        int textX = padX + logoSize + 10;
        // For width 240 and padX 18: textX = 18 + 34 + 10 = 62 and textW = 240 − 62 − 18 = 160,
        // the ellipsis limit for both brand lines.
        int textW = bounds.width - textX - padX;
        gc.setForeground(white);
        gc.setFont(theme.font(0, SWT.BOLD));
        gc.drawText(GuideDraw.ellipsize(gc, brandTitle, textW), textX, y, true);
        gc.setFont(theme.font(-2, SWT.NORMAL));
        gc.setForeground(theme.color(TEXT_BRAND_SUB));
        gc.drawText(GuideDraw.ellipsize(gc, brandSub, textW), textX, y + 18, true);
        return y + logoSize + 20;
    }

    private void paintList(GC gc, Rectangle bounds, int padX, int startY) {
        rowBounds.clear();
        // available leaves a 12 px bottom margin. When even the tighter second layout is too tall,
        // the rows that overflow are skipped one by one below.
        int available = bounds.height - startY - 12;
        Layout layout = measure(gc, bounds, padX, 8, 4);
        if (layout.totalHeight > available) layout = measure(gc, bounds, padX, 5, 2);

        Color white = theme.color(GuideTheme.WHITE);
        Color green = theme.color(GuideTheme.GREEN);
        int itemRadius = 8;
        int y = startY;

        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            List<String> lines = layout.lines.get(i);
            int rowH = layout.heights.get(i);
            // An overflowing row still adds a null slot, so rowBounds indices stay aligned with
            // entry indices for hitTest.
            if (y + rowH > bounds.height) {
                rowBounds.add(null);
                continue;
            }

            if (entry.kind == Entry.GROUP) {
                // Group headers are not clickable. Their divider line is drawn only when at least
                // 8 px remain to the right of the label.
                rowBounds.add(null);
                gc.setFont(theme.font(GROUP_FONT_DELTA, SWT.BOLD));
                gc.setForeground(green);
                String label = lines.get(0);
                int labelX = padX + 12;
                int labelY = y + layout.groupTopGap;
                gc.drawText(label, labelX, labelY, true);
                Point sz = GuideDraw.textSize(gc, label);
                int lineStart = labelX + sz.x + 10;
                int lineEnd = bounds.width - padX - 12;
                if (lineEnd > lineStart + 8) {
                    gc.setForeground(white);
                    GuideDraw.setAlpha(gc, 38);
                    int lineY = labelY + sz.y / 2;
                    gc.drawLine(lineStart, lineY, lineEnd, lineY);
                }
                GuideDraw.setAlpha(gc, 255);
                y += rowH + layout.gap;
                continue;
            }

            // active is tested before hover, so an active row under the pointer keeps the active
            // look.
            boolean active = entry.itemIndex == activeItem;
            boolean hover = entry.itemIndex == hoverItem;
            Rectangle rr = new Rectangle(padX, y, bounds.width - padX * 2, rowH);
            rowBounds.add(rr);

            if (active) {
                GuideDraw.setAlpha(gc, 41);
                GuideDraw.fillRound(gc, white, rr.x, rr.y, rr.width, rr.height, itemRadius);
                GuideDraw.setAlpha(gc, 255);
                double mt = GuideDraw.easeOut(
                        GuideDraw.progress(System.currentTimeMillis() - markerStart, MARKER_ANIM_MS));
                // The marker's full height is rowH − 12, at least 8. For example, with lineHeight
                // 19 and itemPadY 8 a one-line row is 35 high, so the marker reaches 23 px,
                // centred at y + 6.
                int full = Math.max(8, rr.height - 12);
                int markerH = (int) Math.round(full * mt);
                if (markerH > 0) {
                    GuideDraw.fillRound(gc, green, rr.x, rr.y + (rr.height - markerH) / 2, 3, markerH, 2);
                }
            } else if (hover) {
                GuideDraw.setAlpha(gc, 20);
                GuideDraw.fillRound(gc, white, rr.x, rr.y, rr.width, rr.height, itemRadius);
                GuideDraw.setAlpha(gc, 255);
            }

            int textX = padX + 12 + (entry.kind == Entry.CHILD ? CHILD_INDENT : 0);
            gc.setFont(theme.font(-1, active ? SWT.BOLD : SWT.NORMAL));
            // Text colour priority: active white, then hover, then the child or item colour.
            RGB textRgb = active ? GuideTheme.WHITE
                    : hover ? TEXT_HOVER
                    : (entry.kind == Entry.CHILD ? TEXT_CHILD : TEXT_ITEM);
            gc.setForeground(theme.color(textRgb));
            int textY = y + layout.itemPadY;
            for (int li = 0; li < lines.size(); li++) {
                gc.drawText(lines.get(li), textX, textY + li * layout.lineHeight, true);
            }
            y += rowH + layout.gap;
        }
    }

    /** 列表排版度量：每项的折行文本、行高与间距。 */
    private static final class Layout {
        List<List<String>> lines = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        int lineHeight;
        int itemPadY;
        int gap;
        int groupTopGap;
        int totalHeight;
    }

    /**
     * Computes wrapped lines and heights without drawing. It leaves the GC font changed, which is
     * harmless because paintList sets the font before each draw.
     */
    private Layout measure(GC gc, Rectangle bounds, int padX, int itemPadY, int gap) {
        Layout l = new Layout();
        l.itemPadY = itemPadY;
        l.gap = gap;
        // Group rows get 10 px more top space than items, for example 18 with itemPadY 8.
        l.groupTopGap = itemPadY + 10;
        gc.setFont(theme.font(-1, SWT.NORMAL));
        // Two extra pixels of leading per wrapped line.
        l.lineHeight = gc.getFontMetrics().getHeight() + 2;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            List<String> lines;
            int h;
            if (entry.kind == Entry.GROUP) {
                gc.setFont(theme.font(GROUP_FONT_DELTA, SWT.BOLD));
                lines = new ArrayList<>();
                lines.add(GuideDraw.ellipsize(gc, entry.text, bounds.width - padX * 2 - 12));
                // The group height is font height + groupTopGap + 2, and the label is a single
                // ellipsized line.
                h = gc.getFontMetrics().getHeight() + l.groupTopGap + 2;
            } else {
                gc.setFont(theme.font(-1, SWT.NORMAL));
                int innerPad = entry.kind == Entry.CHILD ? CHILD_INDENT : 0;
                // For width 200 and padX 18, items wrap at 200 − 36 − 24 = 140 px and children at
                // 122 px.
                int maxW = bounds.width - padX * 2 - 24 - innerPad;
                lines = maxW > 20 ? GuideDraw.wrap(gc, entry.text, maxW) : new ArrayList<String>();
                // An item with no lines (maxW ≤ 20) still reserves one line. Two lines with
                // itemPadY 8 and lineHeight 19 give 16 + 38 = 54.
                h = itemPadY * 2 + Math.max(1, lines.size()) * l.lineHeight;
            }
            l.lines.add(lines);
            l.heights.add(h);
            // Each entry's gap is added, including the one after the last row, so the comparison
            // with available is slightly conservative.
            l.totalHeight += h + gap;
        }
        return l;
    }

    /** 极窄模式：条目只绘制为居中的高亮/悬停短横条，不绘制条目文字。 */
    private void paintCompactList(GC gc, Rectangle bounds, int startY) {
        rowBounds.clear();
        Color white = theme.color(GuideTheme.WHITE);
        Color green = theme.color(GuideTheme.GREEN);
        int barH = 16;
        int y = startY;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            // Groups take no bar and no hit area, only 10 px of spacing.
            if (entry.kind == Entry.GROUP) {
                rowBounds.add(null);
                y += 10;
                continue;
            }
            if (y + barH > bounds.height) {
                rowBounds.add(null);
                continue;
            }
            boolean active = entry.itemIndex == activeItem;
            int barW = entry.kind == Entry.CHILD ? 14 : 22;
            int barX = (bounds.width - barW) / 2;
            // The hit area spans the full width and the 16 px row, so the thin bar is easy to
            // click.
            rowBounds.add(new Rectangle(0, y, bounds.width, barH));
            // Alpha 255 for the active bar (green), 200 for hover, and 105 otherwise.
            GuideDraw.setAlpha(gc, active ? 255 : (entry.itemIndex == hoverItem ? 200 : 105));
            // A 3 px bar at y + 6 sits roughly at the middle of the 16 px row. Child bars are 14
            // px wide and items 22 px.
            GuideDraw.fillRound(gc, active ? green : white, barX, y + 6, barW, 3, 2);
            GuideDraw.setAlpha(gc, 255);
            y += barH;
        }
    }
}
