/*
 * Tests the loss and recovery of an heirloom. A forged Oathblade is dropped and left to despawn,
 * becomes a lost heirloom of the house, and a reclaim quest sends the player after a thief mob
 * carrying it. The quest points at a pillager outpost when one is placed near, and otherwise at
 * the whole Overworld. Killing the thief restores the blade and raises the house's renown.
 */
package io.github.quavetix.bloodline;

import static io.github.quavetix.bloodline.QuestsTest.custom;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Quest;

import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class LostHeirloomsTest extends GameTest {

    /** The player swears the sword oath, forges the Oathblade, throws it away and waits until it despawns. */
    private ServerPlayer loseTheOathblade(int x) {
        ServerPlayer ada = join("Ada");
        // Each test uses its own x, far from the other test, so their outposts and thieves stay
        // apart.
        ada.teleportTo(server.overworld(), x, 64, 3000);
        ada.runCommand("/bloodline oath sword");
        server.tick(20);
        // Thirty mob kills and one crafted iron sword satisfy the sword oath, and the ticks
        // between let it be checked.
        custom(ada, "mob_kills", 30);
        server.tick(40);
        ada.getStats().setValue(ada, Stats.ITEM_CRAFTED.get(Items.IRON_SWORD), 1);
        server.tick(20);
        int slot = IntStream.range(0, 36).filter(i -> Heirlooms.isOathblade(ada, ada.getInventory().getItem(i))).findFirst().orElseThrow();
        ada.drop(ada.getInventory().removeItem(slot, 1), false, true);
        // Item entities despawn after 6000 ticks, which destroys the dropped blade.
        server.tick(6000);
        return ada;
    }

    private static Mob thief(ServerPlayer player) {
        // Finds the thief within 8 blocks by its entity tag. getFirst throws if none has spawned.
        return player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8),
                m -> m.entityTags().contains("bloodline_kind=thief")).getFirst();
    }

    @Test
    void aDestroyedHeirloomIsTakenBackFromTheThiefAtAPlacedOutpost() {
        server.runCommand("/place structure minecraft:pillager_outpost -3000 64 3000");
        ServerPlayer ada = loseTheOathblade(-3100);
        House house = lineage(ada).house;
        assertEquals(1, house.lostHeirlooms.size());
        Quest reclaim = house.quests.stream().filter(q -> q.line.orElse("").equals("reclaim")).findFirst().orElseThrow();
        assertTrue(reclaim.task.getString().endsWith("near -3001, 2999"));
        assertTrue(chat(ada).contains("Word reaches House " + house.name + ": a thief carries Oathblade to a pillager outpost."));

        ada.teleportTo(server.overworld(), -3000, 64, 3000);
        server.tick(20);
        Mob thief = thief(ada);
        assertTrue(Heirlooms.isOathblade(ada, thief.getMainHandItem()));
        int renown = house.renown;
        thief.die(DamageSource.attack(ada));
        server.tick(20);

        assertTrue(house.lostHeirlooms.isEmpty());
        assertTrue(IntStream.range(0, 36).anyMatch(i -> Heirlooms.isOathblade(ada, ada.getInventory().getItem(i))));
        // Reclaiming the heirloom adds four renown to the house.
        assertEquals(renown + 4, house.renown);
        assertTrue(HousesTest.history(lineage(ada)).endsWith(lineage(ada).current.name() + " reclaimed Oathblade."));
    }

    @Test
    void withNoOutpostPlacedTheThiefIsSoughtAnywhereInTheOverworld() {
        ServerPlayer ada = loseTheOathblade(-9000);
        Quest reclaim = lineage(ada).house.quests.getFirst();
        // With no outpost, the quest has no place and tells the player to search the Overworld.
        assertTrue(reclaim.place.isEmpty());
        assertTrue(reclaim.task.getString().endsWith("(search the Overworld)"));
        server.tick(20);
        assertTrue(Heirlooms.isOathblade(ada, thief(ada).getMainHandItem()));
    }
}
