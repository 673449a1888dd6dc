/*
 * Drives house membership through commands run as real players: invitations with clickable accept
 * and decline buttons, joining while keeping one's line or starting fresh, leaving, removal,
 * handing on the headship and renaming. Players are made with join and placed together with
 * joinHouse, both inherited from GameTest. Results are read from the players' chat, the house
 * chronicle and the stored BloodlineState. Most tests call chat once and discard the result before
 * the step under test, so the next chat call holds only that step's messages.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;

import org.junit.jupiter.api.Test;

class HousesTest extends GameTest {

    /**
     * The login name from the game profile, which is what the commands take. It differs from the
     * character's name in the lineage, which is what announcements print.
     */
    static String name(ServerPlayer player) {
        return player.getGameProfile().name();
    }

    /**
     * Joins the text of every chronicle entry of the lineage's house with newlines, so a test can
     * match the newest entry with endsWith.
     */
    static String history(Lineage lineage) {
        return String.join("\n", lineage.house.chronicle.stream().map(e -> e.text().getString()).toList());
    }

    /** The commands behind the clickable parts of the player's last message. */
    private static List<String> buttons(ServerPlayer player) {
        List<String> commands = new ArrayList<>();
        // Only the last message is read, so this must be called before anything else is sent to
        // the player.
        player.messages.getLast().visit((style, text) -> {
            // A button whose text is split into several styled pieces carries its click event on
            // each piece, and the contains check keeps it listed only once.
            if (style.getClickEvent() instanceof ClickEvent.RunCommand run && !commands.contains(run.command()))
                commands.add(run.command());
            // Returning an empty Optional lets visit go on through every piece instead of stopping
            // at the first.
            return Optional.empty();
        }, Style.EMPTY);
        return commands;
    }

    @Test
    void aGuestClicksJoinWithMyLineAndLaterLeavesToFoundAHouse() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        // Captured before the join, because lineage(bob).house points at the new house afterwards.
        House bobsOld = lineage(bob).house;
        String bobName = lineage(bob).current.name();

        ada.runCommand("/bloodline invite " + name(bob));
        // Buttons come in the order keep, fresh, decline, so getFirst below accepts while keeping
        // Bob's line.
        assertEquals(List.of("/bloodline accept keep", "/bloodline accept fresh", "/bloodline decline"), buttons(bob));
        assertNotNull(bob.dialog);
        chat(ada);
        bob.runCommand(buttons(bob).getFirst());

        Lineage bobs = lineage(bob);
        assertSame(lineage(ada).house, bobs.house);
        assertEquals(bobName, bobs.current.name());
        // Bob was the only member of his old house, so it is removed from the state once he joins.
        assertNull(BloodlineState.get(server).house(bobsOld.id));
        assertTrue(chat(ada).contains(bobName + " " + bobs.house.name + " has joined House " + bobs.house.name));
        assertTrue(history(bobs).contains(bobName + " joined House " + bobs.house.name + " from House " + bobsOld.name));

        House adas = bobs.house;
        bob.runCommand("/bloodline leave");
        // Leaving founds a new house with Bob as its head, and Ada stays as the only member of
        // hers.
        assertNotSame(adas, lineage(bob).house);
        assertEquals(bob.getUUID(), lineage(bob).house.head);
        assertEquals(List.of(ada.getUUID()), adas.members);
        assertTrue(chat(ada).contains(bobName + " left House " + adas.name));
        assertTrue(chat(bob).contains("You left House " + adas.name + " and founded House " + lineage(bob).house.name));
    }

    @Test
    void invitationsAreRefusedToNonHeadsMembersAndFullHousesAndLapse() {
        // With two members at most, Ada and Bob fill the house after joinHouse, so the invitation
        // to Cy is refused.
        BloodlineConfig.get().houses.maxMembers = 2;
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        ServerPlayer cy = join("Cy");
        joinHouse(ada, bob);
        chat(ada);
        chat(bob);
        chat(cy);

        bob.runCommand("/bloodline invite " + name(cy));
        assertEquals("Only the head of House " + lineage(ada).house.name + " may invite.", chat(bob));
        ada.runCommand("/bloodline invite " + name(bob));
        assertTrue(chat(ada).endsWith("already belongs to House " + lineage(ada).house.name + "."));
        ada.runCommand("/bloodline invite " + name(cy));
        assertTrue(chat(ada).startsWith("House " + lineage(ada).house.name + " is full (2 members at most)"));
        // A refused invitation reaches no one: Cy's chat stays empty.
        assertTrue(chat(cy).isEmpty());

        // Raised to three so the same invitation now goes through and can be declined.
        BloodlineConfig.get().houses.maxMembers = 3;
        ada.runCommand("/bloodline invite " + name(cy));
        cy.runCommand("/bloodline decline");
        assertEquals("You declined the invitation.", chat(cy).lines().toList().getLast());
        assertTrue(chat(ada).endsWith(lineage(cy).fullName() + " declined your invitation."));

        ada.runCommand("/bloodline invite " + name(cy));
        // Waits long enough for the invitation to lapse, as the reply to the late accept shows.
        server.tick(6001);
        chat(cy);
        cy.runCommand("/bloodline accept keep");
        assertEquals("You have no invitation.", chat(cy));
        // Only Ada and Bob, since the lapsed acceptance added no one.
        assertEquals(2, lineage(ada).house.members.size());
    }

    @Test
    void acceptKeepCarriesTheLineAndFreshStartsAFounder() {
        ServerPlayer ada = join("Ada");
        // Bob and Cy each die once and pick heir 1, so each holds a second-generation member with
        // one ancestor.
        ServerPlayer bob = dieAndRespawn(join("Bob"), EntityTypes.ZOMBIE);
        bob.runCommand("/bloodline heir 1");
        ServerPlayer cy = dieAndRespawn(join("Cy"), EntityTypes.ZOMBIE);
        cy.runCommand("/bloodline heir 1");
        String bobName = lineage(bob).current.name();
        String cyName = lineage(cy).current.name();
        List<String> cyTraits = lineage(cy).current.traits();

        joinHouse(ada, bob);
        ada.runCommand("/bloodline invite " + name(cy));
        cy.runCommand("/bloodline accept fresh");

        Lineage bobs = lineage(bob);
        Lineage cys = lineage(cy);
        assertEquals(3, lineage(ada).house.members.size());
        // Joining through joinHouse keeps Bob's line: same name, generation 2 and one ancestor.
        assertEquals(List.of(bobName, 2, 1), List.of(bobs.current.name(), bobs.current.generation(), bobs.ancestors.size()));
        assertNotEquals(cyName, cys.current.name());
        // Accepting fresh resets Cy to a first-generation founder with no ancestors and one quest.
        assertEquals(List.of(1, 0), List.of(cys.current.generation(), cys.ancestors.size()));
        assertEquals(1, cys.allQuests().size());
        for (String trait : cyTraits)
            assertEquals(cys.current.traits().contains(trait), LineageTest.carries(cy, trait), trait);
        assertTrue(cys.current.traits().stream().allMatch(t -> LineageTest.carries(cy, t)));
        assertTrue(history(cys).endsWith(cys.current.name() + " began anew in House " + cys.house.name + "."));
    }

    @Test
    void onlyTheHeadRemovesOrHandsOnTheHeadshipAndTheLastMemberStays() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        ada.runCommand("/bloodline leave");
        // The last member of a house may not leave it.
        assertTrue(chat(ada).endsWith("You are the last of House " + lineage(ada).house.name + " and cannot leave it."));
        joinHouse(ada, bob);
        House house = lineage(ada).house;
        chat(ada);
        chat(bob);

        bob.runCommand("/bloodline remove " + name(ada));
        bob.runCommand("/bloodline head " + name(bob));
        // Both refusals arrive before chat is read, so they come back as two lines.
        assertEquals("Only the head may remove a member.\nOnly the head may hand on the headship.", chat(bob));
        // The head naming herself is refused, since removal only applies to another member.
        ada.runCommand("/bloodline remove " + name(ada));
        assertTrue(chat(ada).endsWith("is not another member of your house."));
        assertEquals(2, house.members.size());

        ada.runCommand("/bloodline head " + name(bob));
        assertEquals(bob.getUUID(), house.head);
        assertTrue(chat(ada).contains("is now head of House " + house.name));
        assertTrue(history(lineage(ada)).endsWith(lineage(bob).current.name() + " became head of House " + house.name + "."));

        // Bob, now head, removes Ada, who founds a new house that she heads.
        bob.runCommand("/bloodline remove " + name(ada));
        assertEquals(List.of(bob.getUUID()), house.members);
        assertEquals(ada.getUUID(), lineage(ada).house.head);
        assertTrue(chat(ada).contains("You were sent from House " + house.name + " and founded House " + lineage(ada).house.name));
    }

    @Test
    void onlyTheHeadRenamesAndOnlyToAPlainName() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        joinHouse(ada, bob);
        House house = lineage(ada).house;
        String old = house.name;
        chat(bob);

        bob.runCommand("/bloodline house Ash");
        assertEquals("Only the head may rename the house.", chat(bob));
        // The leading word "House", the double space and the trailing space are all dropped,
        // leaving "Ash".
        ada.runCommand("/bloodline house House  Ash ");
        assertEquals("Ash", house.name);
        assertTrue(chat(bob).endsWith("The house is now House Ash."));
        assertTrue(history(lineage(ada)).endsWith("House " + old + " took the name Ash."));

        chat(ada);
        // The digit and the 21-letter name are both refused with the same message, which is why
        // two matching lines are counted.
        ada.runCommand("/bloodline house Ash9");
        ada.runCommand("/bloodline house Abcdefghijklmnopqrstu");
        assertEquals(2, chat(ada).lines().filter(l -> l.startsWith("A house name is 1 to 20 letters")).count());
        assertEquals("Ash", house.name);
    }
}
