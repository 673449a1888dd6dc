/*
 * Spawns champion mobs through the debug command and through KILL_CHAMPION quests, then checks the
 * champion itself: its type, its guards, its health, its gear and the attack damage added on top
 * of a plain mob of its kind. The debug test also checks the title and subtitle sent to the player
 * and a boss bar that follows whoever is near the champion. The quest test configures tiers by
 * renown and shows that killing one champion completes only its own quest.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ChampionsTest extends GameTest {

    /**
     * Every mob in the overworld in spawn order. The tests rely on each champion coming before its
     * guards and on later spawns coming after earlier ones.
     */
    List<Mob> mobs() {
        return server.overworld().getAllEntities().stream().filter(e -> e instanceof Mob).map(e -> (Mob) e).toList();
    }

    static List<EntityType<?>> types(List<Mob> mobs) {
        return mobs.stream().map(Entity::getType).toList();
    }

    /**
     * Main hand, chest and head, in that order; an empty slot reads as AIR.
     */
    static List<Item> gear(Mob mob) {
        return List.of(EquipmentSlot.MAINHAND, EquipmentSlot.CHEST, EquipmentSlot.HEAD).stream()
                .map(slot -> mob.getItemBySlot(slot).getItem()).toList();
    }

    /**
     * Creates a fresh mob of the same type and subtracts its base attack damage, so only the bonus
     * given to the champion remains. Zero means no bonus.
     */
    static double baseDamage(Mob mob) {
        Mob plain = (Mob) mob.getType().create(mob.level(), null);
        return mob.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue() - plain.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue();
    }

    /** A champion quest of the player's house, waiting for the player in the overworld. */
    static Quest fight(ServerPlayer player, Quest.Type type, String key, String kind) {
        // The goal's arguments are the key, kind and dimension given, so each call makes a quest
        // for its own champion.
        Quest quest = Quest.of(type, Component.literal(kind), Component.literal("Slay it"), Quest.Goal.KILL_CHAMPION,
                List.of(key, kind, "minecraft:overworld"), 1, Quest.Reward.none());
        lineage(player).addQuest(quest);
        return quest;
    }

    @Test
    void debugChampionComesArmedWithGuardsTitlesAndABarForPlayersNearIt() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bo = join("Bo");
        // Ada becomes an operator so that the debug branch is open to her.
        server.runCommand("/op " + ada.getGameProfile().name());
        // Bo starts 100 blocks away, out of reach of the boss bar.
        bo.teleportTo(server.overworld(), ada.getX() + 100, ada.getY(), ada.getZ());
        List<Object> shown = new ArrayList<>();
        // The display hook is replaced by a recorder, so every title packet and boss event sent to
        // a player lands in shown.
        server.display = (player, s) -> shown.add(s);

        ada.runCommand("/bloodline debug champion");
        Mob captain = mobs().getFirst();
        // The captain is a wither skeleton with two blaze guards, and it is spawned first.
        assertEquals(List.of(EntityTypes.WITHER_SKELETON, EntityTypes.BLAZE, EntityTypes.BLAZE), types(mobs()));
        assertEquals("Fortress Captain", captain.getDisplayName().getString());
        assertEquals(150, captain.getHealth());
        assertEquals(List.of(Items.NETHERITE_SWORD, Items.IRON_CHESTPLATE, Items.NETHERITE_HELMET), gear(captain));
        assertEquals(4, baseDamage(captain));
        assertTrue(shown.stream().anyMatch(s -> s instanceof ClientboundSetTitleTextPacket t && t.text().getString().equals("Fortress Captain")));
        assertTrue(shown.stream().anyMatch(s -> s instanceof ClientboundSetSubtitleTextPacket t
                && t.text().getString().equals("“This fortress is mine!”")));

        // After 5 ticks the bar lists only Ada, who stands next to the captain.
        server.tick(5);
        ServerBossEvent bar = (ServerBossEvent) shown.stream().filter(s -> s instanceof ServerBossEvent).findFirst().orElseThrow();
        assertEquals(List.of(ada), List.copyOf(bar.getPlayers()));
        // Dropping health from 150 to 75 gives a progress of 0.5. Bo, moved to 10 blocks away,
        // joins the bar and Ada, at 60 blocks, leaves it, so the bar's range lies between 10 and
        // 60 blocks.
        captain.setHealth(75);
        bo.teleportTo(server.overworld(), captain.getX() + 10, captain.getY(), captain.getZ());
        ada.teleportTo(server.overworld(), captain.getX() + 60, captain.getY(), captain.getZ());
        server.tick(5);
        assertEquals(List.of(bo), List.copyOf(bar.getPlayers()));
        assertEquals(0.5F, bar.getProgress());

        // Once the captain dies, the bar holds no players.
        captain.die(DamageSource.attack(bo));
        assertTrue(bar.getPlayers().isEmpty());
    }

    @Test
    void questChampionsTierFollowsRenownWithTheConfiguredHealthAndGuardsAndItsDeathCompletesTheQuest() throws Exception {
        // tierRenown holds the renown at which tiers 1, 2 and 3 begin; the other arrays give each
        // tier's health factor and change in guards. Renown 20 reaches the second threshold, which
        // is tier 2: factor 2 and one more guard. The result is 120 health and three guards. At
        // renown 0 (tier 0) the factor is 0.5 and there are two fewer guards, which gives 30
        // health and no guards. Both health values are 60 times the factor.
        configure("champions",
                "{\"tierRenown\": [10, 20, 30], \"tierHealth\": [0.5, 1, 2, 3], \"tierGuards\": [-2, 0, 1, 2]}");
        ServerPlayer ada = join("Ada");
        Lineage lineage = lineage(ada);
        lineage.house.renown = 20;
        // Preparations weaken an oath's champion only.
        lineage.house.preparations.addAll(List.of("alone", "weakened"));
        Quest bounty = fight(ada, Quest.Type.INN, "k1", "rotgut");

        // The ticks give the quest time to spawn its champion near Ada.
        server.tick(120);
        Mob rotgut = mobs().getFirst();
        assertEquals(List.of(EntityTypes.ZOMBIE, EntityTypes.ZOMBIE, EntityTypes.ZOMBIE, EntityTypes.ZOMBIE), types(mobs()));
        assertEquals(120, rotgut.getMaxHealth());
        assertEquals(List.of(Items.IRON_SWORD, Items.AIR, Items.IRON_HELMET), gear(rotgut));
        assertEquals(2, baseDamage(rotgut));

        lineage.house.renown = 0;
        Quest second = fight(ada, Quest.Type.INN, "k2", "rotgut");
        server.tick(20);
        // The four mobs from the first fight come first, so index 4 is the second champion. Five
        // mobs in total means it came with no guards.
        Mob weak = mobs().get(4);
        assertEquals(30, weak.getMaxHealth());
        assertEquals(List.of(Items.STONE_SWORD, Items.AIR, Items.LEATHER_HELMET), gear(weak));
        assertEquals(0, baseDamage(weak));
        assertEquals(5, mobs().size());

        // Killing the first champion completes only the k1 quest and records Ada as its last
        // contributor.
        rotgut.die(DamageSource.attack(ada));
        assertTrue(bounty.isDone());
        assertEquals(ada.getUUID(), bounty.lastContributor);
        assertFalse(second.isDone());
    }
}
