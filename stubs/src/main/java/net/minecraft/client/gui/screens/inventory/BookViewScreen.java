// Stand-in for Minecraft's plain written-book reader: one page at a time, with page-turn buttons.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

public class BookViewScreen extends Screen {
    public record BookAccess(List<Component> pages) {
        public static BookAccess fromItem(ItemStack stack) {
            // Only written-book content is read, so a writable book gives null here, whereas
            // Minecraft's version reads that too.
            WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            return content == null ? null : new BookAccess(content.getPages(false));
        }
    }

    private final BookAccess book;
    private int page;
    private PageButton back;
    private PageButton forward;

    public BookViewScreen(BookAccess book) {
        super(Component.translatable("book.view.title"));
        this.book = book;
    }

    private int left() {
        return (width - 192) / 2;
    }

    @Override
    protected void init() {
        back = addRenderableWidget(new PageButton(left() + 43, 159, false, button -> turn(-1), true));
        forward = addRenderableWidget(new PageButton(left() + 116, 159, true, button -> turn(1), true));
        turn(0);
    }

    private void turn(int by) {
        page = Math.max(0, Math.min(book.pages().size() - 1, page + by));
        back.visible = page > 0;
        forward.visible = page < book.pages().size() - 1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Minecraft also draws the book's background and a page number, which this stub leaves
        // out.
        if (!book.pages().isEmpty()) {
            List<FormattedCharSequence> lines = font.split(book.pages().get(page), 114);
            for (int i = 0; i < Math.min(14, lines.size()); i++) {
                graphics.text(font, lines.get(i), left() + 36, 32 + i * font.lineHeight, 0xFF000000, false);
            }
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
