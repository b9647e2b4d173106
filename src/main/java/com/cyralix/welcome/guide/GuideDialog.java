/*
 * Builds and runs a single guide window. buildModel flattens the configured groups into a page
 * list, a parallel list of group labels and a list of rail entries that point back to page
 * indices. createBody wires a side rail, an image stage, text labels, an optional action button
 * and a footer with progress, navigation and a startup checkbox. Rail clicks, the Back and Next
 * buttons and the arrow keys all go through showItem, which clamps the index, refreshes every
 * widget and recomputes text width and stage height. Decoded images sit in an access-ordered cache
 * trimmed to a byte budget, and everything is released by the shell's dispose listener, which also
 * clears the static instance.
 */
package com.cyralix.welcome.guide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Standalone wizard window: left step rail, right stage + automatic carousel.
 * Text area wraps at viewport width.
 */
public class GuideDialog {

    /**
     * These label texts are used only when zh() reports a language starting with "zh"; the English
     * alternatives are written inline at each use.
     */
    private static final String ZH_BRAND_SUB = "\u5feb\u901f\u4e0a\u624b\u5f15\u5bfc";
    private static final String ZH_DONT_SHOW = "\u4e0b\u6b21\u542f\u52a8\u4e0d\u518d\u663e\u793a";
    private static final String ZH_BACK = "\u4e0a\u4e00\u6b65";
    private static final String ZH_NEXT = "\u4e0b\u4e00\u6b65";
    private static final String ZH_FINISH = "\u5b8c\u6210";
    private static final String ZH_TRY_IT = "\u7acb\u5373\u8bd5\u8bd5";

    /**
     * Icon files of increasing size, resolved from the bundle. loadShellIcons skips missing or
     * unreadable ones, so the shell may get fewer images or none.
     */
    private static final String[] SHELL_ICON_PATHS = {
            "icons/GD32_16.png",
            "icons/GD32_32.png",
            "icons/GD32_48.png",
            "icons/GD32_64.png",
            "icons/GD32_128.png"
    };

    /**
     * applyBounds caps the preferred size at 92% of the monitor client area. For example, a
     * 1366x728 client area gives 1366*0.92 = 1256 by 728*0.92 = 669, both truncated.
     */
    private static final int PREFERRED_WIDTH = 1440;
    private static final int PREFERRED_HEIGHT = 940;
    private static final double MAX_SCREEN_RATIO = 0.92;

    /**
     * When the shell client width is below NARROW_THRESHOLD the rail uses the compact width. For
     * example, 850 px gives 62 and 880 px gives 240.
     */
    private static final int RAIL_WIDTH = 240;
    private static final int RAIL_COMPACT_WIDTH = 62;
    private static final int NARROW_THRESHOLD = 880;

    /**
     * These match the margins and spacing of mainArea's layout. updateTextWidth and
     * updateStageHeight subtract the same values, so changing one side alone breaks the width and
     * height math.
     */
    private static final int MAIN_MARGIN_X = 20;
    private static final int MAIN_MARGIN_Y = 18;
    private static final int MAIN_SPACING = 10;
    /** Minimum stage slot; expands with window. */
    private static final int STAGE_MIN_HEIGHT = 150;

    /**
     * The one live dialog. open reuses it while its shell is undisposed, and onDisposed sets it
     * back to null.
     */
    private static GuideDialog instance;

    /** Max heap for decoded images; LRU-evict inactive bitmaps beyond this. */
    private static final long IMAGE_BUDGET_BYTES = 96L * 1024 * 1024;

    private final GuideConfig config;
    /**
     * The third constructor argument makes the map access-ordered: get and put move a key to the
     * end, so iteration runs least recently used first. evictImages depends on that order.
     */
    private final LinkedHashMap<String, GuideImage> imageCache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Files used by the page on screen. slidesFor rebuilds this set and evictImages never frees
     * these files.
     */
    private final Set<String> activeFiles = new HashSet<>();

    private GuideTheme theme;
    private Shell shell;
    private Image[] shellIcons;
    /**
     * items and itemGroups stay parallel: itemGroups.get(i) is the group label of items.get(i).
     * railEntries also holds group headers, so its positions differ from item indices.
     */
    private final List<GuideItem> items = new ArrayList<>();
    private final List<String> itemGroups = new ArrayList<>();
    private final List<RailCanvas.Entry> railEntries = new ArrayList<>();

    private Composite mainArea;
    private RailCanvas rail;
    private StageCanvas stage;
    private ProgressCanvas progress;
    private Label groupLabel;
    private Label titleLabel;
    private Label descLabel;
    private NoteCanvas noteCanvas;
    private GuideButton actionButton;
    private GuideButton prevButton;
    private GuideButton nextButton;
    /**
     * These GridData objects are kept so that resize handlers and showItem can change hints and
     * exclude flags after the widgets are built.
     */
    private GridData railData;
    private GridData stageData;
    private GridData descData;
    private GridData noteData;
    private GridData actionData;
    /**
     * This display-wide KeyDown filter stays registered on the display until onDisposed removes
     * it.
     */
    private Listener keyFilter;

    /**
     * Index into items of the page on screen. showItem always clamps it into 0..items.size()-1.
     */
    private int index;

    private GuideDialog(GuideConfig config) {
        this.config = config;
    }

    /**
     * Only one dialog exists at a time. If the previous shell is still open it is brought to the
     * front, and the config passed in is ignored.
     */
    public static void open(GuideConfig config) {
        if (instance != null && instance.shell != null && !instance.shell.isDisposed()) {
            instance.shell.setActive();
            instance.shell.forceActive();
            return;
        }
        instance = new GuideDialog(config);
        instance.createAndShow();
    }

    /**
     * close() disposes the shell, and the dispose listener then clears instance.
     */
    public static void closeIfOpen() {
        if (instance != null) {
            instance.close();
        }
    }

    private void createAndShow() {
        // Display.getCurrent() is non-null only on the UI thread, so this must be called from
        // there.
        Display display = Display.getCurrent();
        Shell parent = null;
        // When a workbench window is active, its shell becomes the parent. Otherwise a top-level
        // shell is created directly on the display.
        if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
            parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        }

        // The model is built before createBody because the rail reads railEntries and the footer
        // sizes the progress bar from items.size().
        buildModel();
        theme = new GuideTheme(display);

        int style = SWT.SHELL_TRIM;
        shell = parent != null ? new Shell(parent, style) : new Shell(display, style);
        shell.setText(GuideI18n.pick(config.title, "GD32 Embedded Builder"));
        shell.setBackground(theme.color(GuideTheme.BG));
        shellIcons = loadShellIcons(display);
        if (shellIcons.length > 0) {
            shell.setImages(shellIcons);
        }
        GridLayout shellLayout = new GridLayout(1, false);
        shellLayout.marginWidth = 0;
        shellLayout.marginHeight = 0;
        shellLayout.verticalSpacing = 0;
        shell.setLayout(shellLayout);

        createBody(shell);

        // This listener is the single cleanup path, whether the shell ends through Finish, Escape,
        // the window frame or closeIfOpen.
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                onDisposed();
            }
        });
        installKeyFilter(display);

        // The size is set before updateResponsiveLayout so the rail width is picked from the real
        // client width. showItem(0) fills the widgets before the shell becomes visible.
        applyBounds(display);
        updateResponsiveLayout();
        showItem(0);
        shell.open();
    }

    private static Image[] loadShellIcons(Display display) {
        List<Image> icons = new ArrayList<>();
        for (int i = 0; i < SHELL_ICON_PATHS.length; i++) {
            File file = GuideResources.resolveBundleFile(SHELL_ICON_PATHS[i]);
            if (file == null) {
                continue;
            }
            // Exception and Error are caught per file, so one bad icon is logged and skipped
            // without stopping the others.
            try {
                icons.add(new Image(display, new ImageData(file.getAbsolutePath())));
            } catch (Exception e) {
                GuideLog.warn("\u7a97\u53e3\u56fe\u6807\u52a0\u8f7d\u5931\u8d25: " + SHELL_ICON_PATHS[i] + " -> " + e.getMessage());
            } catch (Error e) {
                GuideLog.warn("\u7a97\u53e3\u56fe\u6807\u683c\u5f0f\u4e0d\u53d7\u652f\u6301: " + SHELL_ICON_PATHS[i] + " -> " + e.getMessage());
            }
        }
        return icons.toArray(new Image[0]);
    }

    /**
     * Flattens the groups into pages. Each non-null group adds a GROUP entry (item index -1), then
     * each item as ITEM followed by its children as CHILD, all sharing the group label. For
     * example, group A with item x (child y) and item z gives rail entries [A, x, y, z] and items
     * [x, y, z], with item indices 0, 1, 2.
     */
    private void buildModel() {
        items.clear();
        itemGroups.clear();
        railEntries.clear();
        if (config.groups == null) {
            return;
        }
        for (int g = 0; g < config.groups.size(); g++) {
            GuideGroup group = config.groups.get(g);
            if (group == null || group.items == null) {
                continue;
            }
            String label = GuideI18n.pick(group.label, "");
            railEntries.add(new RailCanvas.Entry(RailCanvas.Entry.GROUP, label, -1));
            for (int i = 0; i < group.items.size(); i++) {
                GuideItem item = group.items.get(i);
                addItem(item, label, RailCanvas.Entry.ITEM);
                // Children are walked only under a non-null parent. addItem also drops null
                // entries, so nulls never reach either list.
                if (item != null && item.children != null) {
                    for (int c = 0; c < item.children.size(); c++) {
                        addItem(item.children.get(c), label, RailCanvas.Entry.CHILD);
                    }
                }
            }
        }
    }

    private void addItem(GuideItem item, String groupName, int railKind) {
        if (item == null) {
            return;
        }
        // The entry's index is items.size() taken before the add, which is the index this item
        // gets. That lets a rail selection go straight to showItem.
        railEntries.add(new RailCanvas.Entry(railKind, GuideI18n.pick(item.title, ""), items.size()));
        items.add(item);
        itemGroups.add(groupName);
    }

    private void createBody(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        root.setBackground(theme.color(GuideTheme.BG));
        root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns: the fixed-width rail on the left and the main column filling the rest.
        GridLayout rootLayout = new GridLayout(2, false);
        rootLayout.marginWidth = 0;
        rootLayout.marginHeight = 0;
        rootLayout.horizontalSpacing = 0;
        root.setLayout(rootLayout);

        rail = new RailCanvas(root, theme);
        railData = new GridData(SWT.LEFT, SWT.FILL, false, true);
        railData.widthHint = RAIL_WIDTH;
        rail.setLayoutData(railData);
        rail.setBrand("GD32 Embedded Builder", zh() ? ZH_BRAND_SUB : "Quick start guide");
        rail.setCallback(new RailCanvas.SelectionCallback() {
            @Override
            public void itemSelected(int selected) {
                showItem(selected);
            }
        });
        rail.setEntries(railEntries);

        mainArea = new Composite(root, SWT.NONE);
        mainArea.setBackground(theme.color(GuideTheme.BG));
        mainArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout mainLayout = new GridLayout(1, false);
        mainLayout.marginWidth = MAIN_MARGIN_X;
        mainLayout.marginHeight = MAIN_MARGIN_Y;
        mainLayout.verticalSpacing = MAIN_SPACING;
        mainArea.setLayout(mainLayout);

        stage = new StageCanvas(mainArea, theme);
        stage.setBackground(theme.color(GuideTheme.BG));
        // The stage does not grab extra vertical space. Its height comes only from heightHint,
        // which updateStageHeight sets.
        stageData = new GridData(SWT.FILL, SWT.FILL, true, false);
        stageData.minimumHeight = STAGE_MIN_HEIGHT;
        stageData.heightHint = STAGE_MIN_HEIGHT;
        stage.setLayoutData(stageData);

        createCopy(mainArea);
        createActionButton(mainArea);
        createFooter(mainArea);

        // Resizing mainArea recomputes the wrap width and stage height. Resizing the shell only
        // switches the rail width, and the relayout that follows resizes mainArea, which then
        // fires this listener.
        mainArea.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                updateTextWidth();
                updateStageHeight();
            }
        });
        shell.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                updateResponsiveLayout();
            }
        });
    }

    private void createCopy(Composite parent) {
        groupLabel = new Label(parent, SWT.NONE);
        groupLabel.setBackground(theme.color(GuideTheme.BG));
        groupLabel.setForeground(theme.color(GuideTheme.BLUE));
        groupLabel.setFont(theme.font(-2, SWT.BOLD));
        groupLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        titleLabel = new Label(parent, SWT.NONE);
        titleLabel.setBackground(theme.color(GuideTheme.BG));
        titleLabel.setForeground(theme.color(GuideTheme.INK));
        titleLabel.setFont(theme.font(6, SWT.BOLD));
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // A wrapping label wraps at a width only when it has a width hint; updateTextWidth
        // supplies it.
        descLabel = new Label(parent, SWT.WRAP);
        descLabel.setBackground(theme.color(GuideTheme.BG));
        descLabel.setForeground(theme.color(GuideTheme.INK_SOFT));
        descLabel.setFont(theme.font(0, SWT.NORMAL));
        descData = new GridData(SWT.FILL, SWT.TOP, true, false);
        descLabel.setLayoutData(descData);

        noteCanvas = new NoteCanvas(parent, theme);
        noteData = new GridData(SWT.FILL, SWT.TOP, true, false);
        noteCanvas.setLayoutData(noteData);
    }

    private void createActionButton(Composite parent) {
        // The visibility, text and action of this button are set per page by showItem.
        actionButton = new GuideButton(parent, theme, GuideButton.PRIMARY);
        actionButton.setBackground(theme.color(GuideTheme.BG));
        actionData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        actionButton.setLayoutData(actionData);
    }

    private void createFooter(Composite parent) {
        Composite foot = new Composite(parent, SWT.NONE);
        foot.setBackground(theme.color(GuideTheme.BG));
        // The footer grabs the remaining vertical space and aligns to the bottom, which keeps
        // progress and navigation at the window floor.
        foot.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 10;
        foot.setLayout(layout);

        // One row: progress fills, nav buttons stay on the right.
        Composite progressRow = new Composite(foot, SWT.NONE);
        progressRow.setBackground(theme.color(GuideTheme.BG));
        progressRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout progressLayout = new GridLayout(2, false);
        progressLayout.marginWidth = 0;
        progressLayout.marginHeight = 0;
        progressLayout.horizontalSpacing = 18;
        progressRow.setLayout(progressLayout);

        progress = new ProgressCanvas(progressRow, theme);
        progress.setBackground(theme.color(GuideTheme.BG));
        // The segment count is fixed here. items is built once before this point and is never
        // rebuilt.
        progress.setSegmentCount(items.size());
        GridData progressData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        progressData.heightHint = 14;
        progress.setLayoutData(progressData);

        Composite nav = new Composite(progressRow, SWT.NONE);
        nav.setBackground(theme.color(GuideTheme.BG));
        nav.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        GridLayout navLayout = new GridLayout(2, false);
        navLayout.marginWidth = 0;
        navLayout.marginHeight = 0;
        navLayout.horizontalSpacing = 10;
        nav.setLayout(navLayout);

        prevButton = new GuideButton(nav, theme, GuideButton.GHOST);
        prevButton.setBackground(theme.color(GuideTheme.BG));
        prevButton.setText(zh() ? ZH_BACK : "Back");
        prevButton.setAction(new Runnable() {
            @Override
            public void run() {
                // At the first page this target clamps to 0 inside showItem; showItem also
                // disables the button there.
                showItem(index - 1);
            }
        });

        nextButton = new GuideButton(nav, theme, GuideButton.PRIMARY);
        nextButton.setBackground(theme.color(GuideTheme.BG));
        nextButton.setAction(new Runnable() {
            @Override
            public void run() {
                // On the last page this button reads Finish and closes the window instead of
                // advancing.
                if (index >= items.size() - 1) {
                    close();
                } else {
                    showItem(index + 1);
                }
            }
        });

        // Below the progress row, aligned left.
        final Button dontShow = new Button(foot, SWT.CHECK);
        dontShow.setBackground(theme.color(GuideTheme.BG));
        dontShow.setForeground(theme.color(GuideTheme.INK_SOFT));
        dontShow.setText(zh() ? ZH_DONT_SHOW : "Don't show on startup");
        // The checkbox starts from the stored preference and writes it back on every toggle. There
        // is no separate commit step.
        dontShow.setSelection(GuidePrefs.isDontShowAgain());
        dontShow.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        dontShow.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                GuidePrefs.setDontShowAgain(dontShow.getSelection());
            }
        });
    }

    private void applyBounds(Display display) {
        // The window is centered in its monitor's client area, falling back to the primary
        // monitor. For example, client x 0 and width 1920 with window width 1440 gives x = 240.
        Monitor monitor = shell.getMonitor() != null ? shell.getMonitor() : display.getPrimaryMonitor();
        Rectangle client = monitor.getClientArea();
        int width = Math.min(PREFERRED_WIDTH, (int) (client.width * MAX_SCREEN_RATIO));
        int height = Math.min(PREFERRED_HEIGHT, (int) (client.height * MAX_SCREEN_RATIO));
        shell.setSize(width, height);
        // Center on the monitor's client area.
        shell.setLocation(client.x + (client.width - width) / 2, client.y + (client.height - height) / 2);
    }

    private void showItem(int target) {
        // An empty item list leaves every widget untouched.
        final int count = items.size();
        if (count == 0) {
            return;
        }
        // Out-of-range targets are clamped. With 5 items, -1 becomes 0 and 7 becomes 4.
        index = target < 0 ? 0 : (target >= count ? count - 1 : target);
        final GuideItem item = items.get(index);
        rail.setActiveItem(index);
        final String title = GuideI18n.pick(item.title, "");
        List<StageCanvas.Slide> slides = slidesFor(item);
        // Slides are built first, which refreshes activeFiles. evictImages runs after that, so the
        // images just loaded cannot be freed.
        stage.setContent(item.placeholder, title, slides, item.carouselMs);
        evictImages();

        String group = itemGroups.get(index);
        // The group label is upper-cased only for non-zh languages.
        groupLabel.setText(zh() ? group : group.toUpperCase());
        titleLabel.setText(title);
        descLabel.setText(GuideI18n.pick(item.desc, ""));

        String note = GuideI18n.pick(item.note, "");
        noteCanvas.setText(note);
        // exclude takes the note out of the layout rather than only hiding it, so no empty gap
        // remains. updateStageHeight also skips excluded children.
        noteData.exclude = note.length() == 0;
        noteCanvas.setVisible(note.length() > 0);

        // An action counts only when both plugin id and class name are set. A new Runnable
        // replaces the previous page's, so the button always runs the current item's action.
        boolean hasAction = item.action != null && item.action.pluginId != null && item.action.className != null;
        actionData.exclude = !hasAction;
        actionButton.setVisible(hasAction);
        if (hasAction) {
            actionButton.setText(GuideI18n.pick(item.action.label, zh() ? ZH_TRY_IT : "Try it now"));
            actionButton.setAction(new Runnable() {
                @Override
                public void run() {
                    GuideAction.run(item.action);
                }
            });
        }

        prevButton.setEnabled(index > 0);
        nextButton.setText(index >= count - 1 ? (zh() ? ZH_FINISH : "Finish") : (zh() ? ZH_NEXT : "Next"));
        // Progress is the fraction of pages reached, counting the current one. For example, index
        // 2 of 5 gives 3/5 = 0.6.
        progress.setProgress((index + 1) / (double) count);

        // Text and note contents changed, so the wrap width and stage height are recomputed.
        // layout(true, true) then flushes cached sizes through the whole tree.
        updateTextWidth();
        updateStageHeight();
        mainArea.layout(true, true);
    }

    private List<StageCanvas.Slide> slidesFor(GuideItem item) {
        List<StageCanvas.Slide> slides = new ArrayList<>();
        // activeFiles is cleared even when the item has no media, so files from earlier pages
        // become free to evict.
        activeFiles.clear();
        if (item.media == null) {
            return slides;
        }
        for (int i = 0; i < item.media.size(); i++) {
            GuideMedia media = item.media.get(i);
            // Blank file names are skipped. A file whose image comes back null is still marked
            // active but produces no slide.
            if (media == null || media.file == null || media.file.trim().length() == 0) {
                continue;
            }
            activeFiles.add(media.file);
            GuideImage image = imageFor(media.file);
            if (image != null) {
                slides.add(new StageCanvas.Slide(image, GuideI18n.pick(media.caption, ""), media.hotspots));
            }
        }
        return slides;
    }

    /** Drop least-recently-used bitmaps not on the current page to cap memory. */
    private void evictImages() {
        // Adds up the heap size of every cached image. Nothing is freed while the total stays
        // within budget.
        long total = 0;
        for (GuideImage image : imageCache.values()) {
            if (image != null) {
                total += image.heapBytes();
            }
        }
        if (total <= IMAGE_BUDGET_BYTES) {
            return;
        }
        // Walks from least to most recently used, skipping current-page files, and removes entries
        // until the total falls to or below budget. Null entries are removed without counting. If
        // only active files remain, the total can stay above budget.
        Iterator<Map.Entry<String, GuideImage>> it = imageCache.entrySet().iterator();
        while (it.hasNext() && total > IMAGE_BUDGET_BYTES) {
            Map.Entry<String, GuideImage> entry = it.next();
            if (activeFiles.contains(entry.getKey())) {
                continue;
            }
            if (entry.getValue() != null) {
                total -= entry.getValue().heapBytes();
                entry.getValue().dispose();
            }
            it.remove();
        }
    }

    private GuideImage imageFor(String file) {
        // Whatever load returns is cached, null included, and this check then returns it without
        // trying the file again. Both get and put mark the entry as most recently used.
        if (imageCache.containsKey(file)) {
            return imageCache.get(file);
        }
        GuideImage image = GuideImage.load(shell.getDisplay(), GuideResources.resolve(file));
        imageCache.put(file, image);
        return image;
    }

    private void updateResponsiveLayout() {
        if (shell == null || shell.isDisposed() || railData == null) {
            return;
        }
        int width = shell.getClientArea().width;
        // The layout is redone only when the target width actually changes, so most resizes cost
        // nothing beyond this comparison.
        int target = width < NARROW_THRESHOLD ? RAIL_COMPACT_WIDTH : RAIL_WIDTH;
        if (railData.widthHint != target) {
            railData.widthHint = target;
            shell.layout(true, true);
        }
    }

    private void updateTextWidth() {
        // These guards let resize events that arrive during creation or after dispose pass
        // harmlessly.
        if (mainArea == null || mainArea.isDisposed() || descData == null) {
            return;
        }
        // The wrap width is mainArea's client width minus both side margins; for example, 1000 -
        // 40 = 960. The description and the note share this width.
        int width = mainArea.getClientArea().width - (MAIN_MARGIN_X * 2);
        // A zero or negative width, as seen before the first layout, would collapse the labels, so
        // it is ignored.
        if (width <= 0) {
            return;
        }
        if (descData.widthHint != width) {
            descData.widthHint = width;
            noteData.widthHint = width;
            mainArea.layout(true, true);
        }
    }

    /** Stretch stage with window. */
    private void updateStageHeight() {
        if (stage == null || stage.isDisposed() || stageData == null
                || mainArea == null || mainArea.isDisposed()) {
            return;
        }
        Rectangle client = mainArea.getClientArea();
        int width = client.width - (MAIN_MARGIN_X * 2);
        if (width <= 0 || client.height <= 0) {
            return;
        }
        // Target = all space not used by text/nav.
        int available = client.height - (MAIN_MARGIN_Y * 2);
        // Subtracts each visible sibling's height at the wrap width plus one spacing. For example,
        // height 800 minus 36 of margins, minus siblings of 20, 40, 60 and 100 each plus 10,
        // leaves 504.
        Control[] children = mainArea.getChildren();
        for (int i = 0; i < children.length; i++) {
            Control child = children[i];
            if (child == stage) {
                continue;
            }
            Object data = child.getLayoutData();
            if (data instanceof GridData && ((GridData) data).exclude) {
                continue;
            }
            available -= child.computeSize(width, SWT.DEFAULT).y + MAIN_SPACING;
        }
        // The result never drops below STAGE_MIN_HEIGHT. A positive preferred height from the
        // stage caps it: desired 420 with 504 available gives 420. A zero or negative desired
        // height uses all 504.
        available = Math.max(STAGE_MIN_HEIGHT, available);
        int desired = stage.preferredHeightFor(width);
        int target = desired <= 0 ? available : Math.min(desired, available);
        // An unchanged hint returns early, which avoids a needless full relayout on every resize
        // event.
        if (stageData.heightHint == target) {
            return;
        }
        stageData.heightHint = target;
        mainArea.layout(true, true);
    }

    private void installKeyFilter(Display display) {
        // The filter sees KeyDown for every widget on the display, so it first drops events from
        // controls in other shells. The arrow keys change page and set doit to false so the
        // focused control does not also act on them; Escape closes the window.
        keyFilter = new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (shell == null || shell.isDisposed()) {
                    return;
                }
                Widget widget = event.widget;
                if (!(widget instanceof Control) || ((Control) widget).getShell() != shell) {
                    return;
                }
                if (event.keyCode == SWT.ARROW_LEFT) {
                    showItem(index - 1);
                    event.doit = false;
                } else if (event.keyCode == SWT.ARROW_RIGHT) {
                    showItem(index + 1);
                    event.doit = false;
                } else if (event.keyCode == SWT.ESC) {
                    close();
                }
            }
        };
        display.addFilter(SWT.KeyDown, keyFilter);
    }

    private static boolean zh() {
        // Chooses between the ZH_ texts and English by language prefix, ignoring case. A null
        // language means English.
        String lang = GuideI18n.currentLanguage();
        return lang != null && lang.toLowerCase().startsWith("zh");
    }

    public void close() {
        // Does nothing once the shell is disposed, so repeated calls from Escape, Finish or
        // closeIfOpen are harmless.
        if (shell != null && !shell.isDisposed()) {
            shell.close();
        }
    }

    private void onDisposed() {
        Display display = Display.getCurrent();
        // The filter is registered on the display, not the shell, so it must be removed here or it
        // would keep receiving key events after the shell is gone.
        if (keyFilter != null && display != null && !display.isDisposed()) {
            display.removeFilter(SWT.KeyDown, keyFilter);
        }
        keyFilter = null;
        // The stage is stopped before the images its slides reference are disposed.
        if (stage != null) {
            stage.stop();
        }
        for (GuideImage image : imageCache.values()) {
            if (image != null) {
                image.dispose();
            }
        }
        imageCache.clear();
        if (shellIcons != null) {
            for (int i = 0; i < shellIcons.length; i++) {
                if (shellIcons[i] != null && !shellIcons[i].isDisposed()) {
                    shellIcons[i].dispose();
                }
            }
            shellIcons = null;
        }
        if (theme != null) {
            theme.dispose();
            theme = null;
        }
        // Clearing instance makes the next open build a fresh dialog instead of focusing this
        // disposed one.
        instance = null;
    }
}
