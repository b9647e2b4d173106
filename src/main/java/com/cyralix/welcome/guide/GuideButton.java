/*
 * A custom-painted push button on a double-buffered canvas, in two styles: PRIMARY, a filled blue
 * shape, and GHOST, a white shape with an outline. Mouse, focus and key listeners only update the
 * hover and pressed flags and request a redraw. paint then combines those flags with the enabled
 * state to pick blended colours. A click fires the action only when a left press is released
 * inside the client area; Enter or Space fires it too. computeSize measures the label in the same
 * font that paint uses.
 */
package com.cyralix.welcome.guide;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GuideButton extends Canvas {

    /**
     * Any variant value other than PRIMARY paints as GHOST.
     */
    static final int PRIMARY = 0;
    static final int GHOST = 1;

    private static final int PAD_X = 18;
    private static final int PAD_Y = 10;
    private static final int RADIUS = 6;

    private final GuideTheme theme;
    private final int variant;
    private String text = "";
    private Runnable action;
    /**
     * Both flags are cleared on mouse exit and when the button is disabled, so no highlight is
     * left behind.
     */
    private boolean hover;
    private boolean pressed;

    GuideButton(Composite parent, final GuideTheme theme, final int variant) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.theme = theme;
        this.variant = variant;
        // The background fills the corners that lie outside the rounded shape in paint.
        setBackground(theme.color(GuideTheme.BG));

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                paint(e.gc);
            }
        });

        addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseEnter(MouseEvent e) {
                hover = true;
                setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
                redraw();
            }

            public void mouseExit(MouseEvent e) {
                hover = false;
                // Clearing pressed here means that dragging out and then releasing never fires,
                // because mouseUp requires pressed.
                pressed = false;
                redraw();
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                if (e.button == 1) {
                    pressed = true;
                    // Taking focus on a click makes the focus ring and keyboard activation follow
                    // the mouse.
                    setFocus();
                    redraw();
                }
            }

            public void mouseUp(MouseEvent e) {
                if (e.button == 1 && pressed) {
                    pressed = false;
                    redraw();
                    // Releasing outside the client area cancels the click.
                    if (getClientArea().contains(e.x, e.y)) {
                        fire();
                    }
                }
            }
        });

        // Focus changes only toggle the dotted ring drawn at the end of paint.
        Listener focusListener = new Listener() {
            public void handleEvent(Event event) {
                redraw();
            }
        };
        addListener(SWT.FocusIn, focusListener);
        addListener(SWT.FocusOut, focusListener);
        addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_TAB_NEXT
                        || event.detail == SWT.TRAVERSE_TAB_PREVIOUS
                        || event.detail == SWT.TRAVERSE_ESCAPE) {
                    // Setting doit lets Tab, Shift+Tab and Escape move focus out of the canvas
                    // instead of the canvas consuming them.
                    event.doit = true;
                }
            }
        });
        addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event event) {
                if (event.character == SWT.CR || event.character == ' ') {
                    fire();
                }
            }
        });
    }

    void setText(String text) {
        // A null text becomes empty, so length checks and ellipsize never see null.
        this.text = text == null ? "" : text;
        redraw();
    }

    void setAction(Runnable action) {
        this.action = action;
    }

    private void fire() {
        // A disabled button never runs its action, whether from the mouse or the keyboard.
        if (isEnabled() && action != null) {
            action.run();
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            hover = false;
            pressed = false;
        }
        redraw();
    }

    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        Point extent;
        try {
            gc.setFont(theme.font(0, SWT.BOLD));
            // Empty text is measured as "X" so an empty button keeps one line's height. For a
            // 60x17 label the result is 96x37.
            extent = gc.textExtent(text.length() == 0 ? "X" : text);
        } finally {
            gc.dispose();
        }
        // Each hint replaces only its own dimension; the other still comes from the text plus
        // padding.
        int width = wHint != SWT.DEFAULT ? wHint : extent.x + PAD_X * 2;
        int height = hHint != SWT.DEFAULT ? hHint : extent.y + PAD_Y * 2;
        return new Point(width, height);
    }

    private void paint(GC gc) {
        Rectangle bounds = getClientArea();
        // Nothing is drawn while the button has no area.
        if (bounds.width <= 0 || bounds.height <= 0) {
            return;
        }

        GuideDraw.enableAdvanced(gc);
        gc.setBackground(getBackground());
        gc.fillRectangle(bounds);

        boolean enabled = isEnabled();
        Color bg;
        Color fg;

        // Tint priority is disabled, then pressed, then hover, so a pressed button ignores hover.
        if (variant == PRIMARY) {
            RGB fill = GuideTheme.BLUE;
            if (!enabled) {
                fill = GuideDraw.blend(GuideTheme.BLUE, GuideTheme.WHITE, 0.55);
            } else if (pressed) {
                fill = GuideDraw.blend(GuideTheme.BLUE, GuideTheme.INK, 0.18);
            } else if (hover) {
                fill = GuideDraw.blend(GuideTheme.BLUE, GuideTheme.BLUE_LIGHT, 0.45);
            }
            bg = theme.color(fill);
            fg = theme.color(GuideTheme.WHITE);
            GuideDraw.fillRound(gc, bg, 0, 0, bounds.width, bounds.height, RADIUS);
        } else {
            RGB fill = GuideTheme.WHITE;
            if (enabled && (hover || pressed)) {
                // Pressing blends further toward the pale blue (0.70) than hovering does (0.45).
                fill = GuideDraw.blend(GuideTheme.WHITE, GuideTheme.BLUE_PALE, pressed ? 0.70 : 0.45);
            }
            bg = theme.color(fill);
            fg = theme.color(enabled ? GuideTheme.INK : GuideDraw.blend(GuideTheme.INK, GuideTheme.WHITE, 0.55));
            GuideDraw.fillRound(gc, bg, 0, 0, bounds.width, bounds.height, RADIUS);
            // The outline turns light blue only on enabled hover; otherwise it uses the line
            // colour.
            GuideDraw.drawRound(gc, theme.color(enabled && hover ? GuideTheme.BLUE_LIGHT : GuideTheme.LINE),
                    0, 0, bounds.width, bounds.height, RADIUS);
        }

        gc.setFont(theme.font(0, SWT.BOLD));
        gc.setForeground(fg);
        // Reserving 12 px keeps about 6 px clear on each side before the label is cut short.
        String label = GuideDraw.ellipsize(gc, text, bounds.width - 12);
        Point extent = gc.textExtent(label);
        // The label is centred, and the final true draws it transparently over the filled shape.
        gc.drawText(label,
                (bounds.width - extent.x) / 2,
                (bounds.height - extent.y) / 2,
                true);

        if (isFocusControl()) {
            gc.setForeground(theme.color(variant == PRIMARY ? GuideTheme.WHITE : GuideTheme.BLUE));
            gc.setLineStyle(SWT.LINE_DOT);
            // The ring is inset 3 px, and the width and height are reduced by 7 so its right and
            // bottom edges stay inside the shape.
            gc.drawRoundRectangle(3, 3, bounds.width - 7, bounds.height - 7, RADIUS, RADIUS);
            gc.setLineStyle(SWT.LINE_SOLID);
        }
    }
}
