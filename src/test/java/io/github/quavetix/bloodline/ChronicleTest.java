/*
 * Tests the chronicle book. The command gives the book, and using it rebuilds its pages from the
 * house as it stands and opens it in the hand that holds it. Swearing an oath refreshes the book
 * in the off hand and reopens it, a full inventory drops the book at the player's feet, and a long
 * history is cut so the book stays at 100 pages. The helpers read pages as plain strings and read
 * the cover's links as labels keyed by their target page.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ChronicleTest extends GameTest {

    /**
     * getPages(false) reads each page's unfiltered text.
     */
    static List<String> pages(ItemStack book) {
        return book.get(DataComponents.WRITTEN_BOOK_CONTENT).getPages(false).stream().map(Component::getString).toList();
    }

    /** The cover's contents: each link's label by the page it leads to. */
    static Map<Integer, String> contents(ItemStack book) {
        // A TreeMap keeps the contents in page order.
        Map<Integer, String> links = new TreeMap<>();
        book.get(DataComponents.WRITTEN_BOOK_CONTENT).getPages(false).getFirst().visit((style, text) -> {
            // One label can be split across several styled pieces. merge joins the pieces that
            // lead to the same page.
            if (style.getClickEvent() instanceof ClickEvent.ChangePage(int page)) {
                links.merge(page, text, String::concat);
            }
            // Returning empty tells visit to go on to the next piece.
            return Optional.empty();
        }, Style.EMPTY);
        links.replaceAll((page, label) -> label.strip());
        return links;
    }

    /** The label of each contents link, then the start of the page it leads to. */
    static String chapters(ItemStack book) {
        StringBuilder out = new StringBuilder();
        // ChangePage counts pages from 1 and the list counts from 0, hence page - 1. Each line
        // pairs a label with the first line of its target page, so "» The House -> The Heir" means
        // that chapter opens on the heir page.
        contents(book).forEach((page, label) -> out.append(label).append(" -> ")
                .append(pages(book).get(page - 1).lines().findFirst().orElse("")).append('\n'));
        return out.toString();
    }

    @Test
    void chronicleCommandGivesTheBookAndUsingItRebuildsItsPages() {
        ServerPlayer ada = join("Ada");
        // Clearing slot 0 makes that the slot the given book goes into.
        ada.getInventory().setItem(0, ItemStack.EMPTY);
        ada.runCommand("/bloodline chronicle");
        ItemStack book = ada.getInventory().getItem(0);
        assertTrue(Chronicle.isChronicle(book));
        assertEquals("Chronicle of " + lineage(ada).house.name, book.get(DataComponents.WRITTEN_BOOK_CONTENT).title().raw());

        // The house is renamed before the book is used, so the new cover and the last history
        // entry show that the pages are rebuilt on use.
        ada.runCommand("/bloodline house Ash");
        ada.useItem(InteractionHand.MAIN_HAND);

        assertEquals(new ClientboundOpenBookPacket(InteractionHand.MAIN_HAND), ada.connection.sent.getLast());
        assertTrue(pages(book).getFirst().startsWith("The Chronicle of\nHouse Ash\n"));
        assertEquals("""
                » The Oath -> The Oaths
                » Duties (4) -> Duties
                » The House -> The Heir
                » The Sacrifice -> The Sacrifice
                » Family Tree -> Family Tree
                » History -> Day 1
                """, chapters(book));
        assertTrue(pages(book).getLast().contains("took the name Ash."));
    }

    @Test
    void chronicleIsDroppedAtTheFeetWhenTheInventoryIsFull() {
        ServerPlayer ada = join("Ada");
        // Every one of the 36 main slots holds a full stack, so the book cannot be placed in the
        // inventory.
        for (int i = 0; i < 36; i++) {
            ada.getInventory().setItem(i, new ItemStack(Items.COAL, 64));
        }
        ada.runCommand("/bloodline chronicle");
        ItemEntity dropped = (ItemEntity) server.overworld().getAllEntities().stream()
                .filter(e -> e instanceof ItemEntity).findFirst().orElseThrow();
        assertTrue(Chronicle.isChronicle(dropped.getItem()));
        assertTrue(dropped.position().distanceTo(ada.position()) < 1);
    }

    @Test
    void swearingAnOathReopensTheChronicleHeldInTheOffHand() {
        ServerPlayer ada = join("Ada");
        // The book moves from slot 0 to slot 40, the off-hand slot.
        ada.getInventory().setItem(40, ada.getInventory().getItem(0));
        ada.getInventory().setItem(0, ItemStack.EMPTY);

        ada.runCommand("/bloodline oath sword");

        // The reopen packet names the off hand, and page 2 of the refreshed book now opens on the
        // sworn oath.
        assertEquals(new ClientboundOpenBookPacket(InteractionHand.OFF_HAND), ada.connection.sent.getLast());
        assertTrue(pages(ada.getItemInHand(InteractionHand.OFF_HAND)).get(1).startsWith("Oath of the Sword\n"));
    }

    @Test
    void bookWithAnHeirPendingAndALongHistoryHasAtMostAHundredPages() {
        // Dying first leaves an heir pending, which adds a Choose an Heir chapter at the front.
        ServerPlayer ada = dieAndRespawn(join("Ada"), EntityTypes.ZOMBIE);
        for (int i = 1; i <= 400; i++) {
            Lineages.record(server, lineage(ada), Component.literal("Entry " + i + " of a long history, one of many told in the house."));
        }
        ada.useItem(InteractionHand.MAIN_HAND);

        ItemStack book = ada.getMainHandItem();
        // 400 entries would run past 100 pages, yet the book stops at 100. The contents keep every
        // chapter, and the newest entry is still on the last page.
        assertEquals(100, pages(book).size());
        assertTrue(chapters(book).startsWith("» Choose an Heir -> Choose an Heir\n» The Oath -> The Oaths\n"), chapters(book));
        assertTrue(chapters(book).endsWith("» History -> Day 1\n"));
        assertTrue(pages(book).getLast().contains("Entry 400 "));
    }
}
