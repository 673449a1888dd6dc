package io.github.quavetix.bloodline.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * A two-page chronicle for readable writing.
 * <p>Two paged print, a spine and ribbon across the seam, and a row of tabs
 * leaning out the right edge, one for each chapter heading in the work.</p>
 *
 * @see ScrollScreen
 */
public class ChronicleScreen extends Screen {

    private static final Identifier COVER = sprite("book_cover");
    private static final Identifier PAGE_LEFT = sprite("page_left");
    private static final Identifier PAGE_RIGHT = sprite("page_right");
    private static final Identifier TAB = sprite("tab");
    private static final Identifier TAB_ACTIVE = sprite("tab_active");
    private static final Identifier RIBBON = sprite("ribbon");
    private static final Identifier FLOURISH = sprite("flourish");

    private static final int TEXT_WIDTH = 114;
    private static final int LINES = 14;          // 14 lines of body, then the folio line
    private static final int PAGE_PAD_X = 14;
    private static final int PAGE_PAD_TOP = 16;

    private static final int PAGE_WIDTH = 142;
    private static final int PAGE_HEIGHT = 166;
    private static final int COVER_MARGIN = 8;
    private static final int BOOK_WIDTH = COVER_MARGIN + 2 * PAGE_WIDTH + COVER_MARGIN;
    private static final int BOOK_HEIGHT = PAGE_HEIGHT + 2 * COVER_MARGIN;

    private static final int TAB_HEIGHT = 16;
    private static final int TAB_GAP = 2;

    private static final Style PAGE_STYLE = Style.EMPTY.withoutShadow().withColor(0x2B1D10);
    private static final int INK = 0xFF3B2A1A;
    private static final int FADED_INK = 0xFF7A6040;

    private final List<Component> pages;
    private final List<Bookmark> bookmarks;

    /**
     * The source pages in reading order, by slot, -1 meaning blank. A chapter
     * always starts on a left hand page, so any odd remainder out of the
     * previous chapter becomes a blank page of its own.
     */
    private final List<Integer> slots;
    private int spread;
    private final List<List<FormattedCharSequence>> cache = new ArrayList<>();

    private PageButton back;
    private PageButton forward;

    /**
     * A labelled place in the book.
     * <p>Built off the writing's <em>change page</em> actions: every jump names a
     * page, and a contents page is simply a column of them.</p>
     *
     * @param label The heading to show on the tab.
     * @param page  The zero indexed page the chapter starts on.
     */
    private record Bookmark(Component label, int page) {
    }

    public ChronicleScreen(List<Component> pages) {
        super(Component.translatable("book.view.title"));
        // An empty book becomes a single empty page, so the first page and a non empty slot list
        // always exist.
        this.pages = pages.isEmpty() ? List.of(Component.empty()) : pages;
        this.bookmarks = bookmarksFrom(this.pages.getFirst());
        this.slots = layout(this.pages.size(), bookmarks);
        // One null per source page, so lines() can fill the cache by index without growing it.
        for (int i = 0; i < this.pages.size(); i++) {
            this.cache.add(null);
        }
    }

    private static Identifier sprite(String name) {
        return Identifier.fromNamespaceAndPath("bloodline", name);
    }

    private static List<Bookmark> bookmarksFrom(Component contents) {
        LinkedHashMap<Integer, StringBuilder> labels = new LinkedHashMap<>();
        contents.visit((style, text) -> {
            if (style.getClickEvent() instanceof ClickEvent.ChangePage(int page)) {
                // Change page targets are one based, hence the minus one; a target of 0 gives page
                // -1. Pieces of text pointing at the same page are joined into one label, in the
                // order first seen.
                labels.computeIfAbsent(page - 1, key -> new StringBuilder()).append(text);
            }
            return Optional.empty();
        }, Style.EMPTY);
        List<Bookmark> found = new ArrayList<>();
        labels.forEach((page, label) -> {
            // Labels left empty after stripping are dropped, so a link made only of marker
            // characters gets no tab.
            String name = label.toString().replace("\u00BB", "").replace("\n", " ").trim();
            if (!name.isEmpty()) {
                found.add(new Bookmark(Component.literal(name), page));
            }
        });
        return found;
    }

    /**
     * Bookmarks arrive in the contents page's order, not page order. Only a start later than the
     * previous kept start and inside the book becomes a chapter. A target out of order, repeated
     * or past the end still gets a tab, but starts no chapter.
     */
    private static List<Integer> layout(int pageCount, List<Bookmark> bookmarks) {
        // Page 0 always starts a chapter; each later bookmark, in order, starts another.
        List<Integer> starts = new ArrayList<>(List.of(0));
        for (Bookmark mark : bookmarks) {
            if (mark.page() > starts.getLast() && mark.page() < pageCount) {
                starts.add(mark.page());
            }
        }
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            int end = i + 1 < starts.size() ? starts.get(i + 1) : pageCount;
            for (int page = starts.get(i); page < end; page++) {
                slots.add(page);
            }
            // Pads each chapter to an even slot count, so the next chapter opens on a left page
            // and the list length is always even. For example, 5 pages with a bookmark at 2 give
            // [0, 1, 2, 3, 4, -1]. A bookmark at 1 gives [0, -1, 1, 2, 3, 4].
            if (slots.size() % 2 == 1) {
                slots.add(-1);
            }
        }
        return slots;
    }

    /**
     * The source page a spread slot shows.
     *
     * @param slot The zero indexed slot.
     * @return The source page, or -1 for a blank or out of range slot.
     */
    private int pageAt(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : -1;
    }

    /**
     * The width of every tab, measured to the longest heading.
     *
     * @return The width in pixels, capped at 96.
     */
    private int tabWidth() {
        int widest = 0;
        for (Bookmark mark : bookmarks) {
            widest = Math.max(widest, this.font.width(mark.label()));
        }
        // 14 leaves room for the 9 pixel text inset plus a margin; longer headings are not
        // shortened.
        return Math.min(96, widest + 14);
    }

    /**
     * Where the whole book starts.
     * <p>Centered on the cover plus the tabs that lean out past its right edge.</p>
     *
     * @return The leftmost x of the cover.
     */
    private int bookLeft() {
        // The cover is 300 by 182. Tabs add their width, less the part tucked behind the cover,
        // and the result is centered but kept 2 pixels clear of the screen edge.
        int total = BOOK_WIDTH + (bookmarks.isEmpty() ? 0 : tabWidth() - 4);
        return Math.max(2, (this.width - total) / 2);
    }

    private int bookTop() {
        return Math.max(2, (this.height - BOOK_HEIGHT) / 2);
    }

    private int pageLeft(int side) {
        return bookLeft() + COVER_MARGIN + side * PAGE_WIDTH;
    }

    private int pageTop() {
        return bookTop() + COVER_MARGIN;
    }

    @Override
    protected void init() {
        int arrowsY = pageTop() + PAGE_HEIGHT - 20;
        this.back = this.addRenderableWidget(new PageButton(
                pageLeft(0) + 10, arrowsY, false, button -> turn(-2), true));
        this.forward = this.addRenderableWidget(new PageButton(
                pageLeft(1) + PAGE_WIDTH - 10 - 23, arrowsY, true, button -> turn(2), true));
        updateArrows();
    }

    @Override
    public void added() {
        // Played once, as the book opens.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    private void updateArrows() {
        // Widgets exist only after init(), and turning can happen before it.
        if (this.back == null) {
            return;
        }
        this.back.visible = this.spread > 0;
        // Hidden once the right slot of this spread is the last one.
        this.forward.visible = this.spread + 2 < this.slots.size();
    }

    private void turn(int by) {
        // Clamps to the slot range, then clears the low bit so the spread always starts on a left
        // slot. For example, with 6 slots and spread 4, turning by 2 gives 6, clamped to 5, masked
        // to 4, so nothing happens.
        int target = Math.max(0, Math.min(this.slots.size() - 1, this.spread + by)) & ~1;
        if (target == this.spread) {
            return;
        }
        this.spread = target;
        updateArrows();
    }

    /**
     * Opens the spread that shows a source page.
     * <p>Used by the tabs and by the <em>change page</em> actions inside the text.</p>
     *
     * @param page The zero indexed source page.
     */
    void goTo(int page) {
        // Every source page appears exactly once in the slots, so after clamping, the lookup finds
        // it. Out of range tab targets land on the first or last page.
        int slot = Math.max(0, this.slots.indexOf(Math.max(0, Math.min(this.pages.size() - 1, page))));
        // Rounds down to the spread that holds the slot, since a right page sits at an odd slot.
        int target = slot & ~1;
        if (target == this.spread) {
            return;
        }
        this.spread = target;
        updateArrows();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    private List<FormattedCharSequence> lines(int page) {
        if (page < 0 || page >= this.pages.size()) {
            return List.of();
        }
        // Each source page is split to the text width once and reused on every frame and click
        // test.
        if (cache.get(page) == null) {
            FormattedText text = ComponentUtils.mergeStyles(ScrollScreen.ink(pages.get(page)), PAGE_STYLE);
            cache.set(page, font.split(text, TEXT_WIDTH));
        }
        return cache.get(page);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = bookLeft();
        int top = bookTop();
        // Tabs first, so the cover lies over them where they tuck behind its edge.
        int tabX = left + BOOK_WIDTH - 6;
        int tabY = top + 14;
        for (Bookmark mark : this.bookmarks) {
            // Blank slots only ever fall on the right, so the left slot always names a real page.
            boolean current = sectionAt(pageAt(this.spread)) == mark;
            boolean hover = mouseX >= tabX && mouseX < tabX + tabWidth()
                    && mouseY >= tabY && mouseY < tabY + TAB_HEIGHT;
            // The open chapter's tab sticks out 4 pixels and a hovered one 2, so clicks test the
            // wider extent.
            int out = current ? 4 : hover ? 2 : 0;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, current ? TAB_ACTIVE : TAB,
                    tabX + out, tabY, tabWidth(), TAB_HEIGHT);
            graphics.text(this.font, ink(mark.label()), tabX + out + 9, tabY + 4, INK, false);
            tabY += TAB_HEIGHT + TAB_GAP;
        }
        // The cover, then the two sheets of writing paper, then the spine over their seam.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, COVER, left, top, BOOK_WIDTH, BOOK_HEIGHT);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PAGE_LEFT, pageLeft(0), pageTop(), PAGE_WIDTH, PAGE_HEIGHT);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PAGE_RIGHT, pageLeft(1), pageTop(), PAGE_WIDTH, PAGE_HEIGHT);
        // Centered on the seam between the two pages, and starting just above the cover.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, RIBBON, left + COVER_MARGIN + PAGE_WIDTH - 3, top - 2, 6, 40);
        // The body goes through a collector, which also handles hover effects.
        ActiveTextCollector text = graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_AND_CURSOR);
        visitText(text);
        // Then the folio, or a flourish on a blank leaf.
        for (int side = 0; side < 2; side++) {
            int page = pageAt(this.spread + side);
            if (page < 0) {
                // A flourish is drawn only for padding slots inside the book, not for the empty
                // slot past its end.
                if (this.spread + side < this.slots.size()) {
                    graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FLOURISH,
                            pageLeft(side) + PAGE_WIDTH / 2 - 48, pageTop() + PAGE_HEIGHT / 2 - 4, 96, 7);
                }
                continue;
            }
            // Folios are one based, matching the change page numbering.
            String folio = "- " + (page + 1) + " -";
            graphics.text(this.font, Component.literal(folio),
                    pageLeft(side) + PAGE_WIDTH / 2 - this.font.width(folio) / 2,
                    pageTop() + PAGE_HEIGHT - PAGE_PAD_TOP, FADED_INK, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Sends the body text to a collector.
     * <p>Shared by drawing and by click detection.</p>
     */
    private void visitText(ActiveTextCollector collector) {
        // Drawing and click testing share this placement, so what is clicked is exactly what is
        // drawn.
        for (int side = 0; side < 2; side++) {
            List<FormattedCharSequence> page = lines(pageAt(this.spread + side));
            int x = pageLeft(side) + PAGE_PAD_X;
            int y = pageTop() + PAGE_PAD_TOP;
            // Lines past the fourteenth are never shown. Fourteen lines at 9 pixels end above the
            // folio line.
            for (int i = 0; i < Math.min(LINES, page.size()); i++) {
                collector.accept(TextAlignment.LEFT, x, y + i * this.font.lineHeight, page.get(i));
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The section a page falls under: the last bookmark at or before it.
     *
     * @param page The zero indexed source page.
     * @return The enclosing section, or null for blank pages.
     */
    private Bookmark sectionAt(int page) {
        Bookmark section = null;
        for (Bookmark mark : this.bookmarks) {
            if (mark.page() <= page) {
                section = mark;
            }
        }
        return page < this.pages.size() ? section : null;
    }

    /**
     * The label in fixed ink, without click or hover events.
     */
    private static Component ink(Component label) {
        return label.copy().withStyle(s -> s.withColor(0x3B2A1A).withClickEvent(null).withHoverEvent(null));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Tabs first: they stick out past the cover.
        int tabX = bookLeft() + BOOK_WIDTH - 6;
        int tabY = bookTop() + 14;
        for (Bookmark mark : this.bookmarks) {
            // Four pixels wider than the drawn tab, to cover one pushed out while active.
            if (event.x() >= tabX && event.x() < tabX + tabWidth() + 4
                    && event.y() >= tabY && event.y() < tabY + TAB_HEIGHT) {
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                goTo(mark.page());
                return true;
            }
            tabY += TAB_HEIGHT + TAB_GAP;
        }
        // Otherwise a jump marked in the text: a contents link, an inline chapter reference.
        ActiveTextCollector.ClickableStyleFinder finder = new ActiveTextCollector.ClickableStyleFinder(this.font, (int) event.x(), (int) event.y());
        this.visitText(finder);
        Style clicked = finder.result();
        if (clicked == null || clicked.getClickEvent() == null) {
            return super.mouseClicked(event, doubleClick);
        }
        if (clicked.getClickEvent() instanceof ClickEvent.ChangePage(int page)) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
            // The target is one based, as in the contents page.
            goTo(page - 1);
            return true;
        }
        if (clicked.getClickEvent() instanceof ClickEvent.RunCommand(String command)) {
            // Commands need a player to run as; without one, the click is still consumed.
            if (this.minecraft.player != null) {
                clickCommandAction(this.minecraft.player, command, null);
            }
            return true;
        }
        defaultHandleGameClickEvent(clicked.getClickEvent(), this.minecraft, this);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return switch (event.shortcutKey()) {
            // Left arrow, page up
            case 1073741904, 1073741899 -> {
                // The key is consumed even when the arrow is hidden, so it never reaches the
                // screen's default handling.
                if (this.back.visible) {
                    this.back.onPress(event);
                }
                yield true;
            }
            // Right arrow, page down
            case 1073741903, 1073741902 -> {
                if (this.forward.visible) {
                    this.forward.onPress(event);
                }
                yield true;
            }
            default -> super.keyPressed(event);
        };
    }
}
