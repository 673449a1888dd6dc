/*
 * Drives the client screens through a test client whose render call returns what it drew, each
 * item with a kind, a name and a position. The helpers turn a frame into its texts, find a drawn
 * item by name and click just inside it, and read the active chapter tab together with the page
 * numbers shown. The tests cover the invitation scroll, the heir cards, the chronicle's tabs and
 * page turning, and a command link that runs on the server and reopens the book.
 */
package io.github.quavetix.bloodline;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.client.ChronicleScreen;
import io.github.quavetix.bloodline.client.ScrollScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ClientScreenTest extends GameTest {
    /**
     * Key codes passed to client().key. In these tests LEFT turns the chronicle back and RIGHT
     * turns it forward.
     */
    private static final int LEFT = 1073741904;
    private static final int RIGHT = 1073741903;

    static Minecraft client() {
        return Minecraft.getInstance();
    }

    static List<Drawn> frame() {
        // Rendering with the mouse at -1,-1 places it outside the window, so nothing is hovered.
        return client().render(-1, -1).drawn;
    }

    /** The texts of a frame, one a line. */
    static String texts() {
        return frame().stream().filter(d -> d.kind().equals("text")).map(Drawn::what).collect(joining("\n"));
    }

    static Drawn drawn(String what) {
        // A missing item fails with its own name, so the test reports what it looked for.
        return frame().stream().filter(d -> d.what().equals(what)).findFirst().orElseThrow(() -> new AssertionError(what));
    }

    static void click(String what) {
        Drawn at = drawn(what);
        // The click lands one pixel inside the drawn item's top-left corner, not on its edge.
        client().click(at.x() + 1, at.y() + 1);
    }

    /** The open chapter's tab label, if any, and the open spread's folios. */
    static String spread() {
        List<Drawn> frame = frame();
        // The active tab's label is drawn 4 pixels below the tab sprite, so y + 4 picks it out.
        // With no active tab, -1 matches no text and only the page numbers remain.
        int tab = frame.stream().filter(d -> d.what().equals("bloodline:tab_active")).mapToInt(d -> d.y() + 4).findFirst().orElse(-1);
        // Page numbers are drawn as "- n -", for example "- 12 -".
        return frame.stream().filter(d -> d.kind().equals("text") && (d.y() == tab || d.what().matches("- \\d+ -")))
                .map(Drawn::what).collect(joining(" "));
    }

    @Test
    void scrollDrawsItsWindowAndAButtonSendsItsCommandAndCloses() {
        ServerPlayer bob = join("Bob");
        ServerPlayer ada = join("Ada", true);
        bob.runCommand("/bloodline invite " + ada.getGameProfile().name());
        assertInstanceOf(ScrollScreen.class, client().gui.screen());
        assertTrue(texts().startsWith("An Invitation\n" + lineage(bob).fullName() + " invites you to join House"), texts());
        // The first button is drawn in the primary style, and the other two in the plain style.
        assertEquals(List.of("bloodline:button_primary", "bloodline:button", "bloodline:button"),
                frame().stream().map(Drawn::what).filter(w -> w.startsWith("bloodline:button")).toList());

        click("[Join with my line]");

        // The button sends its command without the slash and closes the scroll, and Ada's line
        // joins Bob's house.
        assertEquals(List.of("bloodline accept keep"), client().player.connection.sent);
        assertEquals(lineage(bob).house, lineage(ada).house);
        assertNull(client().gui.screen());
    }

    @Test
    void heirCardShowsItsTooltipWhenHoveredAndAClickChoosesThatHeir() {
        ServerPlayer ada = dieAndRespawn(join("Ada", true), EntityTypes.ZOMBIE);
        // The ticks let the heir choice appear after the respawn.
        server.tick(20);
        String second = lineage(ada).candidates.get(1).name();
        Drawn card = drawn(second);
        // Rendering with the mouse on the card shows a tooltip with a "name: value" line and the
        // hover sprite on exactly one card.
        List<Drawn> hovered = client().render(card.x(), card.y()).drawn;
        assertTrue(hovered.stream().anyMatch(d -> d.kind().equals("tooltip") && d.what().contains(": ")), hovered.toString());
        assertEquals(1, hovered.stream().filter(d -> d.what().equals("bloodline:card_hover")).count());

        click(second);

        // The chosen candidate becomes the current member at generation 2, one past the founder.
        assertEquals(second, lineage(ada).current.name());
        assertEquals(2, lineage(ada).current.generation());
        assertNull(client().gui.screen());
    }

    @Test
    void chronicleOpensAsATwoPageBookWithChapterTabs() {
        ServerPlayer ada = join("Ada", true);
        ada.useItem(InteractionHand.MAIN_HAND);

        assertInstanceOf(ChronicleScreen.class, client().gui.screen());
        // The chapter tabs are drawn before the cover text, and the cover spread shows only page
        // 1, with no active tab.
        assertTrue(texts().startsWith("""
                The Oath
                Duties (4)
                The House
                The Sacrifice
                Family Tree
                History
                The Chronicle of
                """), texts());
        assertEquals("- 1 -", spread());

        // A plain written book with the same contents opens in BookViewScreen, because only a
        // stack that Chronicle.isChronicle accepts gets the chronicle screen.
        ItemStack plain = new ItemStack(Items.WRITTEN_BOOK);
        plain.set(DataComponents.WRITTEN_BOOK_CONTENT, ada.getMainHandItem().get(DataComponents.WRITTEN_BOOK_CONTENT));
        ada.getInventory().setItem(0, plain);
        ada.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(BookViewScreen.class, client().gui.screen());
    }

    @Test
    void chronicleTurnsByTabsButtonsKeysAndLinks() {
        join("Ada", true).useItem(InteractionHand.MAIN_HAND);

        click("Family Tree");
        // The traced path: Family Tree is on page 12. The forward button moves to History on page
        // 13. Two steps back give the two-page Sacrifice spread, 10 and 11, and one step forward
        // returns to page 12. The Oath tab followed by the back button lands on the cover. The
        // cover's House link then opens pages 8 and 9.
        assertEquals("Family Tree - 12 -", spread());
        click("minecraft:widget/page_forward");
        assertEquals("History - 13 -", spread());
        client().key(LEFT);
        client().key(LEFT);
        assertEquals("The Sacrifice - 10 - - 11 -", spread());
        client().key(RIGHT);
        assertEquals("Family Tree - 12 -", spread());
        click("The Oath");
        click("minecraft:widget/page_backward");
        assertEquals("- 1 -", spread());

        click("» The House");
        assertEquals("The House - 8 - - 9 -", spread());
    }

    @Test
    void chronicleCommandLinkRunsOnTheServerWhichReopensTheBook() {
        ServerPlayer ada = join("Ada", true);
        ada.useItem(InteractionHand.MAIN_HAND);
        ChronicleScreen before = (ChronicleScreen) client().gui.screen();
        client().key(RIGHT);

        // The link sends the oath command to the server, which swears the oath and opens a new
        // chronicle screen. One turn forward, the oath page lists its first act with a marker.
        click("[Swear]");

        assertEquals(List.of("bloodline oath sword"), client().player.connection.sent);
        assertEquals("sword", lineage(ada).house.oath.orElseThrow());
        assertInstanceOf(ChronicleScreen.class, client().gui.screen());
        assertTrue(client().gui.screen() != before);
        client().key(RIGHT);
        assertTrue(texts().contains("\n▶ I. The Blade\n"), texts());
    }
}
