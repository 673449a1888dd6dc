/*
 * Runs the operator-only admin and debug branches of the bloodline command on a test server. It
 * checks that a reset replaces a family with a freshly founded one, that a non-operator gets a
 * parse error for both branches, and that the debug renown, complete and age tools change renown,
 * finish a quest and affect the epithet chosen at the next death.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;

import org.junit.jupiter.api.Test;

/** The operators' branches: admin reset and the debug tools. */
class AdminTest extends GameTest {

    @Test
    void anOperatorResetsAPlayerWhoIsFoundedAfresh() {
        ServerPlayer ada = operator("Ada");
        ServerPlayer bob = join("Bob");
        Lineage old = lineage(bob);
        // A death writes an ancestor and leaves the lineage awaiting an heir, so the reset is
        // tested on a family that has history.
        bob = dieAndRespawn(bob, EntityTypes.ZOMBIE);
        // These reads empty both chats, so the assertions below see only the replies to the reset.
        chat(bob);
        chat(ada);

        ada.runCommand("/bloodline admin reset " + bob.getGameProfile().name());
        Lineage fresh = lineage(bob);
        assertEquals("Reset the family of " + bob.getGameProfile().name() + ".", chat(ada));
        // The old house is gone from the state, and the new one is founded as on a first join: Bob
        // heads it at generation 1, with no ancestors and the four starting quests.
        assertNull(BloodlineState.get(server).house(old.house.id));
        assertNotEquals(old.house.id, fresh.house.id);
        assertEquals(bob.getUUID(), fresh.house.head);
        assertEquals(1, fresh.current.generation());
        assertTrue(fresh.ancestors.isEmpty());
        assertEquals(4, fresh.allQuests().size());
        assertTrue(chat(bob).contains("You are " + fresh.fullName()));
        assertEquals(fresh.fullName(), bob.getTabListDisplayName().getString());
    }

    @Test
    void aPlayerWhoIsNoOperatorCannotSeeTheBranches() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        Lineage lineage = lineage(ada);
        chat(bob);
        // Both commands fail at position 10, right after the bloodline root, so neither branch
        // exists for Bob. The two identical lines show that admin and debug fail alike, and the
        // asserts above show that neither changed anything.
        bob.runCommand("/bloodline admin reset " + ada.getGameProfile().name());
        bob.runCommand("/bloodline debug renown 5");
        String[] answers = chat(bob).split("\n");

        assertSame(lineage, lineage(ada));
        assertEquals(0, lineage(bob).house.renown);
        assertEquals(2, answers.length);
        assertTrue(answers[0].startsWith("Unknown or incomplete command at position 10"), answers[0]);
        assertEquals(answers[0], answers[1]);
    }

    @Test
    void debugAgeCompleteAndRenown() {
        ServerPlayer ada = operator("Ada");
        Lineage lineage = lineage(ada);
        ada.runCommand("/bloodline debug renown 5");
        assertEquals(5, lineage.house.renown);
        // The "+5" comes from Renown.change, which puts a plus before a positive amount.
        assertEquals("Renown +5 (debug)", chat(ada));

        Quest last = lineage.allQuests().getLast();
        // The last quest in the list is completed. After 20 ticks it appears in completed under
        // its title. Renown is then the 5 from above plus the configured foundingGoal that
        // Renown.forDuty pays for that duty.
        ada.runCommand("/bloodline debug complete");
        server.tick(20);
        assertTrue(lineage.completed.stream().anyMatch(c -> c.title().getString().equals(last.title.getString())));
        assertEquals(5 + BloodlineConfig.get().renown.foundingGoal, lineage.house.renown);

        // After the debug age tool the member no longer counts as short-lived, so the ancestor
        // written at the death below must not get the "brief" epithet.
        ada.runCommand("/bloodline debug age");
        assertEquals(lineage.current.name() + " has lived past a brief life.", chat(ada).lines().toList().getLast());
        dieAndRespawn(ada, EntityTypes.ZOMBIE);
        assertNotEquals("brief", lineage.parent().epithet());
    }
}
