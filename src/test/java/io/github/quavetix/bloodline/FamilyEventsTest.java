/*
 * Runs family events through the debug command that starts each one and through "/bloodline event"
 * with accept or decline. An event waits in the house's pendingEvent until any online member
 * answers, and the answer decides what emeralds, renown, chronicle entries, quests and heirs come
 * of it. The schedule test moves the world's day time and ticks to check the next event day and
 * what happens to proposals and challenges left unanswered.
 */
package io.github.quavetix.bloodline;

import static io.github.quavetix.bloodline.InnsTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Quest;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class FamilyEventsTest extends GameTest {

    /**
     * The text of the newest entry in the player's house chronicle.
     */
    static String lastEntry(ServerPlayer player) {
        return lineage(player).house.chronicle.getLast().text().getString();
    }

    /**
     * Counts only EVENT quests; accepted or unpaid feuds and a stirring grave each add one.
     */
    static long eventQuests(ServerPlayer player) {
        return lineage(player).allQuests().stream().filter(q -> q.type == Quest.Type.EVENT).count();
    }

    @Test
    void aWeddingIsProposedAndTheDowryBlessesTheNextHeirs() {
        ServerPlayer ada = operator("Ada");
        String name = lineage(ada).current.name();
        ada.runCommand("/bloodline event");
        assertEquals("No family event awaits an answer.", chat(ada));
        ada.runCommand("/bloodline debug event wedding");
        assertEquals("A match is offered for " + name + ". Will the house pay the dowry? [Accept (5 emeralds)] [Decline]"
                + "\nStarted event wedding.", chat(ada));
        assertEquals("A Wedding", ada.dialog.value().common().title().getString());
        // Accepting without 5 emeralds is refused and the proposal stays, as the repeated question
        // shows.
        ada.runCommand("/bloodline event accept");
        assertEquals("You need 5 emeralds.", chat(ada));
        ada.runCommand("/bloodline event");
        assertTrue(chat(ada).startsWith("A match is offered for " + name));

        ada.getInventory().add(new ItemStack(Items.EMERALD, 5));
        ada.runCommand("/bloodline event accept");
        assertEquals(name + " is wed! Their children will be blessed.", chat(ada));
        // Exactly the 5 emeralds of the dowry are taken.
        assertEquals(0, count(ada, Items.EMERALD));
        assertEquals(name + " was wed.", lastEntry(ada));
        assertTrue(lineage(ada).house.pendingEvent.isEmpty() && lineage(ada).blessedMatch);
        // Each child of the match gains a boon beside the new trait every heir has.
        ada = dieAndRespawn(ada, EntityTypes.ZOMBIE);
        assertFalse(lineage(ada).blessedMatch);
        assertTrue(lineage(ada).candidates.stream().allMatch(child -> child.traits().size() >= 2));
    }

    @Test
    void feudsCousinsSicknessAndRestlessGravesHaveTheirOutcomes() {
        ServerPlayer ada = operator("Ada");
        ServerPlayer bob = join("Bob");
        joinHouse(ada, bob);
        House house = lineage(ada).house;
        chat(ada);
        chat(bob);

        // A wedding offered to Ada and paid by Bob blesses Ada; every member online is asked.
        ada.runCommand("/bloodline debug event wedding");
        assertTrue(chat(bob).startsWith("A match is offered for " + lineage(ada).current.name()));
        // 13 emeralds cover the 5 of the dowry and leave exactly the 8 of a feud's tribute.
        bob.getInventory().add(new ItemStack(Items.EMERALD, 13));
        bob.runCommand("/bloodline event accept");
        assertTrue(lineage(ada).blessedMatch);
        assertFalse(lineage(bob).blessedMatch);

        ada.runCommand("/bloodline debug event feud");
        String rival = house.pendingEvent.orElseThrow().detail();
        ada.runCommand("/bloodline event decline");
        // Ada has no emeralds, so declining the tribute brings the rival and an event quest.
        assertTrue(chat(ada).contains("The house cannot pay 8 emeralds. House " + rival + " comes to fight!\nNew objective: Feud with House " + rival));
        ada.runCommand("/bloodline debug event feud");
        rival = house.pendingEvent.orElseThrow().detail();
        bob.runCommand("/bloodline event decline");
        // Bob has the 8 emeralds left, so his decline pays the tribute, at a cost of renown.
        assertEquals(-3, house.renown);
        assertEquals("House " + house.name + " paid tribute to House " + rival + ".", lastEntry(ada));
        ada.runCommand("/bloodline debug event feud");
        ada.runCommand("/bloodline event accept");
        // One quest from the unpaid feud and one from the accepted one make two.
        assertEquals(2, eventQuests(ada));

        ada.runCommand("/bloodline debug event cousin");
        String cousin = house.pendingEvent.orElseThrow().detail();
        ada.runCommand("/bloodline event decline");
        assertTrue(chat(ada).endsWith("Cousin " + cousin + " was sent away."));
        ada.runCommand("/bloodline debug event cousin");
        ada.runCommand("/bloodline event accept");
        // The cousin's gift lands in inventory slot 1 and carries heirloom data.
        ItemStack gift = ada.getInventory().getItem(1);
        assertTrue(chat(ada).endsWith("who brings " + gift.getHoverName().getString() + "."));
        assertTrue(Heirlooms.read(gift).isPresent());

        // A sick member is cured by a golden apple.
        ada.runCommand("/bloodline debug event sickness");
        assertTrue(lineage(ada).sick);
        server.tick(20);
        ada.getInventory().setItem(0, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("golden_apple"))));
        // Eating the golden apple and ticking lets the mod see the cure.
        ada.useItem(InteractionHand.MAIN_HAND);
        server.tick(20);
        assertFalse(lineage(ada).sick);
        assertTrue(chat(ada).contains(lineage(ada).current.name() + " is cured!"));

        // A restless grave needs an ancestor's grave in the overworld.
        ada.runCommand("/bloodline debug event restless");
        // With no ancestor there is no grave, so the restless event says nothing.
        assertEquals("", chat(ada));
        ada = dieAndRespawn(ada, EntityTypes.ZOMBIE);
        ada.runCommand("/bloodline heir 1");
        chat(ada);
        // After a death and an heir there is an ancestor, whose grave stirs and adds the third
        // event quest.
        ada.runCommand("/bloodline debug event restless");
        assertTrue(chat(ada).startsWith("The grave of " + lineage(ada).ancestors.getFirst().fullName().getString() + " stirs..."));
        assertEquals(3, eventQuests(ada));
    }

    @Test
    void anUnansweredProposalLapsesAndTheScheduleStartsTheNextEvent() {
        ServerPlayer ada = operator("Ada");
        House house = lineage(ada).house;
        server.tick(100);
        // The first event is scheduled three days after day 1.
        assertEquals(1 + 3, house.nextEventDay);
        ada.runCommand("/bloodline debug event wedding");
        chat(ada);
        server.overworld().setDayTime(2 * 24_000);
        server.tick(100);
        assertTrue(house.pendingEvent.isPresent());
        // Jumping the clock again makes the unanswered proposal lapse and puts the next event on
        // day 4.
        server.overworld().setDayTime(3 * 24_000);
        server.tick(100);
        assertEquals("The proposal has lapsed.", chat(ada));
        assertEquals(4, house.nextEventDay);
        server.tick(100);
        // The next event is either pending or a sickness, which leaves the member sick instead,
        // and the following one is set 3 to 5 days after day 4.
        assertTrue(house.pendingEvent.isPresent() || lineage(ada).sick);
        assertTrue(house.nextEventDay >= 4 + 3 && house.nextEventDay <= 4 + 5);

        // A feud left unanswered comes anyway.
        ada.runCommand("/bloodline debug event feud");
        String rival = house.pendingEvent.orElseThrow().detail();
        chat(ada);
        server.overworld().setDayTime(6 * 24_000);
        server.tick(100);
        // A feud left unanswered past its day comes anyway and adds a quest whose line is
        // "event:feud:" followed by the rival's name.
        assertTrue(chat(ada).startsWith("The challenge of House " + rival + " went unanswered. They come anyway!"));
        assertTrue(lineage(ada).allQuests().stream().anyMatch(q -> q.line.orElse("").equals("event:feud:" + rival)));
    }
}
