/*
 * Tests founding a line on a player's first join, what rejoining keeps, what a death records, and
 * how an heir takes up the line. Each test joins players and kills them through helpers inherited
 * from GameTest. It then inspects the Lineage object and the player's chat, packets and dialog.
 * Two static helpers are shared with other tests. One lists the click commands in a set of texts.
 * The other checks that a trait's attribute modifiers are on a player.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.Ancestor;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Member;
import io.github.quavetix.bloodline.data.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Founding on first join, death, and the heir who takes up the line. */
class LineageTest extends GameTest {

    /** The commands behind the clickable parts of these texts, in order. */
    static List<String> clicks(List<Component> texts) {
        // Commands keep the order of first appearance across the texts and their pieces, and
        // repeats are skipped.
        List<String> commands = new ArrayList<>();
        texts.forEach(text -> text.visit((style, piece) -> {
            if (style.getClickEvent() instanceof ClickEvent.RunCommand run && !commands.contains(run.command())) {
                commands.add(run.command());
            }
            // An empty Optional keeps visit walking every piece of each text.
            return Optional.empty();
        }, Style.EMPTY));
        return commands;
    }

    /** Whether each of the trait's effects is on the player as its modifier, with its amount and operation. */
    static boolean carries(ServerPlayer player, String trait) {
        // Effect i of a trait is looked for under the id trait/<trait>/<i>. For example, a trait
        // with two effects is checked at ids ending /0 and /1.
        List<Trait.Effect> effects = Traits.get(trait).effects();
        return IntStream.range(0, effects.size()).allMatch(i -> {
            Identifier id = Bloodline.id("trait/" + trait + "/" + i);
            Trait.Effect effect = effects.get(i);
            // AttributeModifier is a record, so equals compares id, amount and operation together.
            // An absent modifier comes back as null and fails the match. A trait with no effects
            // passes, because allMatch over an empty range is true.
            return new AttributeModifier(id, effect.amount(), effect.operation())
                    .equals(player.getAttribute(effect.attribute()).getModifier(id));
        });
    }

    @Test
    void firstJoinFoundsAHouseAndASecondJoinFoundsNothing() {
        ServerPlayer ada = join("Ada");
        Lineage lineage = lineage(ada);
        assertEquals(ada.getUUID(), lineage.house.head);
        assertEquals(1, lineage.current.generation());
        assertFalse(lineage.current.traits().isEmpty());
        assertTrue(lineage.current.traits().stream().allMatch(t -> carries(ada, t)));
        assertEquals(List.of("Raise the Banner of House " + lineage.house.name, "A Place to Rest", "Make a Name",
                "Find an Inn"), lineage.allQuests().stream().map(q -> q.title.getString()).toList());
        // Exactly one chronicle item is given on founding.
        assertEquals(1, IntStream.range(0, ada.getInventory().getContainerSize())
                .filter(i -> Chronicle.isChronicle(ada.getInventory().getItem(i))).count());
        assertTrue(chat(ada).contains("You are " + lineage.fullName() + ", of House " + lineage.house.name));

        // Removing the player and joining again must return the same Lineage object, with no new
        // quests, no new chronicle entry and no second greeting.
        server.getPlayerList().remove(ada);
        ServerPlayer again = join("Ada");
        assertSame(lineage, lineage(again));
        assertEquals(4, lineage.allQuests().size());
        assertEquals(1, lineage.house.chronicle.size());
        assertFalse(chat(again).contains("You are"));
        // Trait modifiers are transient: the new player object gets them again.
        assertTrue(lineage.current.traits().stream().allMatch(t -> carries(again, t)));
    }

    @Test
    void theTabListShowsTheFamilyNameAfterJoinAndRename() {
        ServerPlayer ada = join("Ada");
        Lineage lineage = lineage(ada);
        assertEquals(lineage.fullName(), ada.getTabListDisplayName().getString());

        // After the house is renamed, the tab list name is the character's name followed by the
        // new house name.
        ada.runCommand("/bloodline house Ravenholt");
        assertEquals(lineage.current.name() + " Ravenholt", ada.getTabListDisplayName().getString());
    }

    @Test
    void deathByAZombieLeavesAnAncestorADebtAPlaceAndUnfinishedBusiness() {
        ServerPlayer ada = join("Ada");
        Lineage lineage = lineage(ada);
        Member founder = lineage.current;
        // The death place is the block position, which floors each coordinate: 10.5 gives 10 and
        // -3.5 gives -4.
        ada.snapTo(10.5, 70, -3.5);
        chat(ada);
        ada = dieAndRespawn(ada, EntityTypes.ZOMBIE);

        Ancestor ancestor = lineage.parent();
        assertEquals(founder.name(), ancestor.name());
        assertEquals("brief", ancestor.epithet());
        assertEquals(founder.traits(), ancestor.traits());
        assertEquals(Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(10, 70, -4))), ancestor.place());
        // The death message uses the login name from the game profile, not the character's name.
        assertEquals(ada.getGameProfile().name() + " was slain by Zombie", ancestor.deathMessage().getString());
        assertTrue(lineage.awaitingHeir);

        List<Quest> quests = lineage.allQuests();
        assertEquals(List.of(Quest.Type.BLOOD_DEBT, Quest.Type.RESTING_PLACE, Quest.Type.UNFINISHED_BUSINESS),
                quests.stream().map(q -> q.type).toList());
        assertEquals(List.of("minecraft:zombie"), quests.getFirst().targets);
        assertEquals("Slay Zombie", quests.getFirst().task.getString());
        // The resting-place quest points at the same place as the ancestor.
        assertEquals(ancestor.place(), quests.get(1).place);
    }

    @Test
    void dyingAgainBeforeAnHeirIsChosenLeavesNoSecondAncestor() {
        ServerPlayer ada = dieAndRespawn(join("Ada"), EntityTypes.ZOMBIE);
        Lineage lineage = lineage(ada);
        List<Quest> quests = lineage.allQuests();
        // A second death while awaitingHeir is still set adds no ancestor and changes no quests.
        dieAndRespawn(ada, EntityTypes.SKELETON);

        assertEquals(1, lineage.ancestors.size());
        assertEquals(quests, lineage.allQuests());
    }

    @Test
    void respawnOffersTheHeirsAndTheSecondChildTakesUpTheLine() {
        ServerPlayer ada = dieAndRespawn(join("Ada"), EntityTypes.ZOMBIE);
        Lineage lineage = lineage(ada);
        List<Member> children = List.copyOf(lineage.candidates);
        List<String> commands = List.of("/bloodline heir 1", "/bloodline heir 2", "/bloodline heir 3");
        // Respawn sends a "Choose an Heir" title and chat buttons for the three children, but no
        // dialog yet.
        assertTrue(ada.connection.sent.stream().anyMatch(packet -> packet instanceof ClientboundSetTitleTextPacket title
                && title.text().getString().equals("Choose an Heir")));
        assertEquals(commands, clicks(ada.messages));
        assertNull(ada.dialog);
        // The dialog appears only after ticks have passed, with the same commands and the
        // children's names as labels in order.
        server.tick(20);
        MultiActionDialog dialog = (MultiActionDialog) ada.dialog.value();
        assertEquals(commands, dialog.actions().stream()
                .map(button -> ((ClickEvent.RunCommand) button.action().get().value()).command()).toList());
        assertEquals(children.stream().map(Member::name).toList(),
                dialog.actions().stream().map(button -> button.button().label().getString()).toList());

        ada.runCommand("/bloodline heir 2");
        Member heir = lineage.current;
        assertEquals(children.get(1).name(), heir.name());
        assertEquals(2, heir.generation());
        assertEquals(children.get(1).traits(), heir.traits());
        assertFalse(lineage.awaitingHeir);
        // For each of the parent's traits, its modifier is on the player exactly when the heir has
        // it, so traits the heir lacks were removed.
        for (String trait : lineage.parent().traits()) {
            assertEquals(heir.traits().contains(trait), carries(ada, trait), trait);
        }
        assertTrue(heir.traits().stream().allMatch(t -> carries(ada, t)));
    }

    @Test
    void theHeirCommandAnswersWhenThereIsNoHeirOrNoSuchChild() {
        ServerPlayer ada = join("Ada");
        chat(ada);
        ada.runCommand("/bloodline heir 1");
        assertEquals("There is no heir to choose.", chat(ada));

        ada = dieAndRespawn(ada, EntityTypes.ZOMBIE);
        chat(ada);
        // Only numbers from 1 to 3 are accepted. An out-of-range choice leaves the line still
        // waiting for an heir.
        ada.runCommand("/bloodline heir 4");
        assertEquals("Choose a number from 1 to 3.", chat(ada));
        ada.runCommand("/bloodline heir 9");
        assertTrue(chat(ada).contains("9"));
        assertTrue(lineage(ada).awaitingHeir);
    }

    @Test
    void theFirstChildIsTakenOnceTheDeadlineFromTheLastOfferHasPassed() {
        // The deadline in ticks, at 20 ticks a second.
        int deadline = 20 * BloodlineConfig.get().families.heirAutoChooseSeconds;
        ServerPlayer ada = dieAndRespawn(join("Ada"), EntityTypes.ZOMBIE);
        Lineage lineage = lineage(ada);
        String eldest = lineage.candidates.getFirst().name();
        // Offline past the deadline: the offer made again at the join starts a new one.
        server.getPlayerList().remove(ada);
        server.tick(deadline + 100);
        ada = join("Ada");
        // One second before the new deadline the heir is still open. Forty more ticks take it one
        // second past, so the eldest is chosen. For example, a 60-second setting gives checks at
        // 1180 and 1220 ticks after the join.
        server.tick(deadline - 20);
        assertTrue(lineage.awaitingHeir);

        server.tick(40);
        assertFalse(lineage.awaitingHeir);
        assertEquals(eldest, lineage.current.name());
        assertTrue(chat(ada).contains("Time ran out: the eldest takes up the line."));
    }
}
