/*
 * Jobs: browsing the guide's pages, and the media carousel of a page. The window is opened the way
 * the Help command opens it, and driven through its own buttons, keys and rail.
 */
package com.cyralix.welcome.guide;

import static com.cyralix.welcome.guide.GuideTestSupport.closeGuide;
import static com.cyralix.welcome.guide.GuideTestSupport.field;
import static com.cyralix.welcome.guide.GuideTestSupport.guideShell;
import static com.cyralix.welcome.guide.GuideTestSupport.key;
import static com.cyralix.welcome.guide.GuideTestSupport.nextUntil;
import static com.cyralix.welcome.guide.GuideTestSupport.part;
import static com.cyralix.welcome.guide.GuideTestSupport.press;
import static com.cyralix.welcome.guide.GuideTestSupport.spin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuideDialogTest {

    private GuideConfig config;

    @BeforeEach
    void open() throws Exception {
        config = GuideConfig.load();
        GuideLauncher.openManually();
        spin(300);
        assertNotNull(guideShell());
    }

    @AfterEach
    void close() {
        closeGuide();
    }

    private static int index() {
        return (Integer) field(GuideTestSupport.dialog(), "index");
    }

    private static List<GuideItem> items() {
        return part("items");
    }

    @Test
    void railListsGroupsItemsAndChildrenInGuideOrder() {
        List<String> expected = new ArrayList<>();
        for (GuideGroup group : config.groups) {
            expected.add("0 " + GuideI18n.pick(group.label, ""));
            for (GuideItem item : group.items) {
                expected.add("1 " + GuideI18n.pick(item.title, ""));
                if (item.children != null) {
                    for (GuideItem child : item.children) {
                        expected.add("2 " + GuideI18n.pick(child.title, ""));
                    }
                }
            }
        }
        List<String> shown = new ArrayList<>();
        List<RailCanvas.Entry> entries = (List<RailCanvas.Entry>) field(part("rail"), "entries");
        for (RailCanvas.Entry entry : entries) {
            shown.add(entry.kind + " " + entry.text);
        }
        assertEquals(expected, shown);
    }

    @Test
    void buttonsKeysAndRailMoveBetweenPagesAndFinishCloses() {
        GuideButton back = part("prevButton");
        GuideButton next = part("nextButton");
        Label title = part("titleLabel");
        assertFalse(back.isEnabled());

        press(next);
        assertEquals(1, index());
        assertEquals(GuideI18n.pick(items().get(1).title, ""), title.getText());
        assertTrue(back.isEnabled());
        press(back);
        assertEquals(0, index());
        key(title, SWT.ARROW_RIGHT);
        assertEquals(1, index());
        key(title, SWT.ARROW_LEFT);
        assertEquals(0, index());

        // A click on the rail row of the last page.
        RailCanvas rail = part("rail");
        List<RailCanvas.Entry> entries = (List<RailCanvas.Entry>) field(rail, "entries");
        List<Rectangle> rows = (List<Rectangle>) field(rail, "rowBounds");
        int last = items().size() - 1;
        Event click = new Event();
        click.button = 1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).itemIndex == last) {
                click.x = rows.get(i).x + rows.get(i).width / 2;
                click.y = rows.get(i).y + rows.get(i).height / 2;
            }
        }
        rail.notifyListeners(SWT.MouseDown, click);
        assertEquals(last, index());
        String finish = "zh".equals(GuideI18n.currentLanguage()) ? (String) field(GuideDialog.class, "ZH_FINISH") : "Finish";
        assertEquals(finish, field(next, "text"));

        press(next);
        assertNull(guideShell());
    }

    @Test
    void escapeClosesTheWindow() {
        key(part("titleLabel"), SWT.ESC);
        spin(100);
        assertNull(guideShell());
    }

    @Test
    void mediaPageShowsItsImagesAndCaptionsAndOtherPagesTheirPlaceholder() throws Exception {
        GuideItem item = nextUntil(page -> page.media != null);
        spin(300);
        StageCanvas stage = part("stage");
        List<StageCanvas.Slide> slides = (List<StageCanvas.Slide>) field(stage, "slides");
        assertEquals(item.media.size(), slides.size());
        for (int i = 0; i < slides.size(); i++) {
            GuideMedia expected = item.media.get(i);
            assertEquals(GuideI18n.pick(expected.caption, ""), slides.get(i).caption);
            File file = GuideResources.resolve(expected.file);
            int frames = new ImageLoader().load(file.getAbsolutePath()).length;
            assertEquals(frames, ((Object[]) field(slides.get(i).image, "frames")).length, expected.file);
            assertEquals(frames > 1, slides.get(i).image.isAnimated());
        }
        // The carousel painted a dot for each slide.
        assertEquals(slides.size(), ((List<?>) field(stage, "dotBounds")).size());

        press(part("nextButton"));
        GuideItem plain = items().get(index());
        assertNull(plain.media);
        assertTrue(((List<?>) field(stage, "slides")).isEmpty());
        assertEquals(plain.placeholder, field(stage, "placeholder"));
    }

    @Test
    void placeholderTitleBarEndsAtItsLine() throws Exception {
        StageCanvas stage = part("stage");
        Rectangle area = stage.getClientArea();
        Image image = new Image(stage.getDisplay(), area.width, area.height);
        GC gc = new GC(image);
        try {
            Method paint = StageCanvas.class.getDeclaredMethod("paint", GC.class);
            paint.setAccessible(true);
            paint.invoke(stage, gc);
        } finally {
            gc.dispose();
        }
        ImageData data = image.getImageData();
        image.dispose();
        // Down the middle of the first page's mock window: title bar, bar line, then the white body.
        int x = area.width / 2;
        int y = 0;
        while (y < area.height - 1 && !GuideTheme.MOCK_BAR_LINE.equals(data.palette.getRGB(data.getPixel(x, y)))) {
            y++;
        }
        assertEquals(GuideTheme.MOCK_BAR, data.palette.getRGB(data.getPixel(x, y - 1)));
        assertEquals(GuideTheme.WHITE, data.palette.getRGB(data.getPixel(x, y + 1)));
    }
}
