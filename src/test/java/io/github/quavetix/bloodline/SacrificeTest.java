/*
 * Covers the sacrifice command: the list of unmet conditions, the kneel-then-confirm exchange, and
 * what a completed sacrifice gives the house. ready sets the conditions a test usually needs at
 * once: the member has fulfilled an act, the steward's home is three blocks east of the player,
 * and it is night of a given day. The full moon, the place an heir must stand and how long a kneel
 * holds are checked one at a time. Kneeling with /bloodline sacrifice must come before /bloodline
 * sacrifice confirm.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Steward;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class SacrificeTest extends GameTest {

    /** The member has fulfilled an act, the house's steward keeps a home beside the player, and it is night on DAY. */
    void ready(ServerPlayer player, int day) {
        lineage(player).fulfilledAct = true;
        lineage(player).house.steward = Optional.of(new Steward(GlobalPos.of(Level.OVERWORLD,
                player.blockPosition().offset(3, 0, 0)), "Sten", List.of()));
        // Day 1 starts at time 0, so night on day d is (d - 1) * 24000 + 14000; day 9 gives
        // 206000.
        server.overworld().setDayTime((day - 1) * 24_000L + 14_000);
    }

    @Test
    void aFounderGivesTheirLifeAtTheStewardsHomeOnAFullMoonNight() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        Lineage line = lineage(ada);
        String name = line.current.name();
        chat(ada);
        ada.runCommand("/bloodline sacrifice");
        // A fresh founder fails three conditions, listed one per line in this order.
        assertEquals("The sacrifice cannot be made now:\n - " + name + " has not fulfilled an act of the Oath"
                + "\n - It must be night\n - You must stand at your steward's home", chat(ada));

        ready(ada, 1);
        ada.runCommand("/bloodline sacrifice");
        assertEquals("You kneel at your steward's home. Will " + name + " give their life for House " + line.house.name
                + "? [Give my life]", chat(ada));
        // Bob's backlog is cleared so the announcement can be found in his chat.
        chat(bob);
        ada.runCommand("/bloodline sacrifice confirm");
        assertFalse(ada.isAlive());
        assertTrue(chat(bob).contains(name + " gave their life for House " + line.house.name + "."));
        // Afterwards renown is 10 and the founder, now the first ancestor, bears the epithet
        // devoted.
        assertEquals(10, line.house.renown);
        assertEquals("devoted", line.ancestors.getFirst().epithet());
        // Every boon the founder had passes to every child.
        List<String> boons = line.current.traits().stream()
                .filter(id -> Traits.get(id).kind() == Trait.Kind.BOON).toList();
        ada = ada.respawn();
        // Each offered heir must hold every boon listed before the respawn.
        assertTrue(lineage(ada).candidates.stream().allMatch(child -> child.traits().containsAll(boons)));
    }

    @Test
    void eachUnmetConditionIsNamedAndAConfirmationHoldsOnlyWhileTheyAreMet() {
        ServerPlayer ada = join("Ada");
        ready(ada, 2);
        chat(ada);
        ada.runCommand("/bloodline sacrifice");
        // On day 2 only the moon fails; the next full moon is 7 nights on, on day 9.
        assertEquals("The sacrifice cannot be made now:\n - The moon must be full (in 7 nights)", chat(ada));
        ready(ada, 9);
        ada.runCommand("/bloodline sacrifice confirm");
        // Confirming without kneeling first is refused.
        assertEquals("Kneel first: type /bloodline sacrifice.", chat(ada));
        ada.runCommand("/bloodline sacrifice");
        // Setting the clock to 23500 on day 9 after kneeling makes the confirm fail as too late.
        server.overworld().setDayTime(8 * 24_000L + 23_500);
        ada.runCommand("/bloodline sacrifice confirm");
        assertTrue(chat(ada).endsWith("The moment has passed."));
        ready(ada, 9);
        ada.runCommand("/bloodline sacrifice");
        // After 601 ticks the kneel has lapsed, confirm asks to kneel again, and the player lives.
        server.tick(601);
        ada.runCommand("/bloodline sacrifice confirm");
        assertTrue(chat(ada).endsWith("Kneel first: type /bloodline sacrifice."));
        assertTrue(ada.isAlive());

        // An heir kneels at a grave of the house instead: the steward's home is for founders.
        BlockPos grave = ada.blockPosition();
        ada = dieAndRespawn(ada, EntityTypes.ZOMBIE);
        ada.runCommand("/bloodline heir 1");
        // 20 blocks from the grave is too far; the later try at 4 blocks is near enough.
        ada.teleportTo(server.overworld(), grave.getX() + 20, 64, grave.getZ());
        ready(ada, 17);
        chat(ada);
        ada.runCommand("/bloodline sacrifice");
        assertEquals("The sacrifice cannot be made now:\n - You must stand at a grave of your house", chat(ada));
        ada.teleportTo(server.overworld(), grave.getX() + 4, 64, grave.getZ());
        ada.runCommand("/bloodline sacrifice");
        assertTrue(chat(ada).startsWith("You kneel at the grave of " + lineage(ada).ancestors.getFirst().fullName().getString() + "."));
    }

    @Test
    void theThirdSacrificeMakesTheHouseBloodSworn() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        joinHouse(ada, bob);
        House house = lineage(ada).house;
        // Two earlier sacrifices make this one the third.
        house.sacrifices = 2;
        float health = bob.getMaxHealth();
        ready(ada, 1);
        ada.runCommand("/bloodline sacrifice");
        chat(bob);
        ada.runCommand("/bloodline sacrifice confirm");
        assertEquals(List.of("blood_sworn"), house.legacies);
        assertTrue(chat(bob).contains("House " + house.name + " is blood-sworn! Every heir carries Blood-Sworn."));
        // Bob, a living member, gains 2 maximum health from Blood-Sworn at once.
        assertEquals(health + 2, bob.getMaxHealth());
        assertTrue(house.chronicle.stream().anyMatch(e -> e.text().getString()
                .equals("After 3 sacrifices, House " + house.name + " became blood-sworn.")));
    }
}
