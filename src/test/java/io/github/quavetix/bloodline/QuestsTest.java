/*
 * Checks duties, the quests a lineage or house carries: how they track progress from statistics,
 * position, dimension, depth and kills, and what they pay. custom writes a vanilla custom
 * statistic for a player so tests can drive stat-based duties without playing. quest picks the
 * first quest of a type among all the lineage's quests and throws if there is none. Progress
 * counts from the value the server first sees, so a statistic set before the first tick becomes
 * the baseline.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class QuestsTest extends GameTest {

    static void custom(ServerPlayer player, String stat, int value) {
        // withDefaultNamespace puts the name under minecraft, so only vanilla custom stat names
        // such as mob_kills or sleep_in_bed fit here.
        player.getStats().setValue(player, Stats.CUSTOM.get(Identifier.withDefaultNamespace(stat)), value);
    }

    static Quest quest(Lineage lineage, Quest.Type type) {
        return lineage.allQuests().stream().filter(q -> q.type == type).findFirst().orElseThrow();
    }

    @Test
    void dutiesCountFromTheFirstSightingAndPayWhenDone() {
        ServerPlayer ada = join("Ada");
        // 40 is seen at the first tick as the baseline; raising it to 50 afterwards counts as 10.
        custom(ada, "mob_kills", 40);
        server.tick(20);
        custom(ada, "mob_kills", 50);
        custom(ada, "sleep_in_bed", 1);
        server.tick(20);

        Lineage line = lineage(ada);
        assertEquals(10, line.allQuests().stream().filter(q -> q.targets.contains("mob_kills")).findFirst().orElseThrow().progress);
        // The A Place to Rest reward shows as two experience levels, 8 bread and 2 renown.
        assertEquals(2, ada.experienceLevel);
        // Indexes 0 to 35 cover the hotbar and main inventory.
        assertTrue(IntStream.range(0, 36).mapToObj(ada.getInventory()::getItem).anyMatch(s -> s.is(Items.BREAD) && s.getCount() == 8));
        assertEquals(2, line.house.renown);
        assertTrue(chat(ada).endsWith("Duty fulfilled: A Place to Rest\nRenown +2 (duty: A Place to Rest)"));
        assertTrue(HousesTest.history(line).endsWith(line.current.name() + " fulfilled a duty: A Place to Rest."));

        ada.runCommand("/bloodline quests");
        String list = chat(ada);
        // The header puts two spaces between the house name and the renown figure.
        assertTrue(list.startsWith("Duties of House " + line.house.name + "  Renown: 2"));
        assertTrue(list.contains("• Make a Name: Slay foes (10/15)"));
        // Finished duties are listed with a check mark and no progress count.
        assertTrue(list.endsWith("✔ A Place to Rest: Sleep in a bed"));

        server.getPlayerList().remove(ada);
        // Leaving and joining again sends a reminder with the number of duties still open.
        assertTrue(chat(join("Ada")).endsWith("House " + line.house.name + " has 3 duties waiting. [Show]"));
    }

    @Test
    void aVisitNeedsTimeAndThePlaceAndDimensionAndDepthQuestsWatchWhereThePlayerIs() {
        ServerPlayer ada = dieAndRespawn(join("Ada"), EntityTypes.ZOMBIE);
        ada.runCommand("/bloodline heir 1");
        Lineage line = lineage(ada);
        Quest rest = quest(line, Quest.Type.RESTING_PLACE);
        // A dimension duty done by entering the Nether, and a depth duty whose target is y -32.
        Quest nether = Quest.of(Quest.Type.FOUNDING, Component.literal("Nether"), Component.empty(),
                Quest.Goal.DIMENSION, List.of("minecraft:the_nether"), 1, Quest.Reward.none());
        Quest deep = Quest.of(Quest.Type.FOUNDING, Component.literal("Deep"), Component.empty(),
                Quest.Goal.DEPTH, List.of("-32"), 1, Quest.Reward.none());
        Quests.add(ada, line, nether);
        Quests.add(ada, line, deep);
        ServerLevel overworld = server.overworld();

        server.tick(20);
        // 600 ticks 20 blocks away and a stop at y -31 complete none of the three.
        ada.teleportTo(overworld, 20, 64, 0);
        server.tick(600);
        ada.teleportTo(overworld, 0, -31, 0);
        server.tick(20);
        assertTrue(line.allQuests().containsAll(List.of(rest, nether, deep)));

        // Twenty ticks back at the place complete the visit.
        ada.teleportTo(overworld, 0.5, 64, 0.5);
        server.tick(20);
        assertFalse(line.allQuests().contains(rest));
        // y -32 meets the depth target, where -31 did not.
        ada.teleportTo(overworld, 0, -32, 0);
        server.tick(20);
        assertFalse(line.allQuests().contains(deep));
        assertTrue(line.allQuests().contains(nether));
        ada.teleportTo(server.getLevel(Level.NETHER), 0, 64, 0);
        server.tick(20);
        assertFalse(line.allQuests().contains(nether));
    }

    @Test
    void bloodDebtsAreSettledBySlayingTheKillersKindOrTheKiller() {
        ServerPlayer ada = dieAndRespawn(join("Ada"), EntityTypes.ZOMBIE);
        ada.runCommand("/bloodline heir 1");
        Lineage line = lineage(ada);
        Quest zombies = quest(line, Quest.Type.BLOOD_DEBT);
        // A zombie death leaves a debt against zombies needing 5 kills.
        assertEquals(List.of("minecraft:zombie", 5), List.of(zombies.targets.getFirst(), zombies.required));
        server.tick(20);
        for (int i = 0; i < 5; i++)
            ada.killMob(EntityTypes.ZOMBIE);
        server.tick(20);
        assertFalse(line.house.quests.contains(zombies));
        assertEquals(2, line.current.traits().size());
        int renown = line.house.renown;

        ServerPlayer bob = join("Bob");
        // Death by a player makes the next debt name that player's UUID instead of an entity type.
        ada.die(DamageSource.attack(bob));
        ada = ada.respawn();
        ada.runCommand("/bloodline heir 1");
        Quest debt = quest(line, Quest.Type.BLOOD_DEBT);
        assertEquals(List.of(bob.getUUID().toString()), debt.targets);
        chat(ada);
        bob.die(DamageSource.attack(ada));
        assertFalse(line.house.quests.contains(debt));
        // Killing the named killer ends the debt at once, without a tick, and pays 5 renown.
        assertEquals(renown + 5, line.house.renown);
        assertTrue(chat(ada).contains("Duty fulfilled: " + debt.title.getString()));
    }

    @Test
    void moreBloodDebtsThanTheLimitForgetTheOldestAtACost() {
        // The zombie death gives the first debt; the loop adds three skeleton deaths, making four
        // debts where the house keeps three.
        ServerPlayer ada = dieAndRespawn(join("Ada"), EntityTypes.ZOMBIE);
        ada.runCommand("/bloodline heir 1");
        Quest oldest = quest(lineage(ada), Quest.Type.BLOOD_DEBT);
        ServerPlayer dying = ada;
        for (int i = 0; i < 3; i++) {
            // dying holds the player object from before the last death, which is the one sent the
            // forgotten-debt message.
            dying = ada;
            ada = dieAndRespawn(ada, EntityTypes.SKELETON);
            ada.runCommand("/bloodline heir 1");
        }
        Lineage line = lineage(ada);
        assertEquals(3, line.house.quests.stream().filter(q -> q.type == Quest.Type.BLOOD_DEBT).count());
        // The dropped debt is the oldest, the one from the zombie death.
        assertFalse(line.house.quests.contains(oldest));
        // Unpaid debts cost 2 each at every later death (2 + 4 + 6), the forgotten one 3.
        assertEquals(-15, line.house.renown);
        assertTrue(chat(dying).contains("Renown -3 (forgotten debt: " + oldest.title.getString() + ")"));
    }
}
