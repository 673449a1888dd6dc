/*
 * Exercises the house Oath: the head swears it by command, and each act runs as a quest fed by
 * player statistics and server ticks. A pending flag holds the next act until a new heir is chosen
 * and renown is high enough. Preparation quests change how the act-three champion appears, and the
 * last act grants a legacy. step returns the first house quest that Questlines reports as an oath
 * step, so an empty result means no act is open. Later tests set fields such as oath, oathActs and
 * preparations directly to start at a later act.
 */
package io.github.quavetix.bloodline;

import static io.github.quavetix.bloodline.QuestsTest.custom;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Quest;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

class OathsTest extends GameTest {

    static Optional<Quest> step(House house) {
        // Takes the first match in list order, so only one open oath step is ever looked at.
        return house.quests.stream().filter(Questlines::isOathStep).findFirst();
    }

    @Test
    void theHeadSwearsAndTheActEndWaitsForAnHeirAndForRenown() {
        ServerPlayer ada = operator("Ada");
        ServerPlayer bob = join("Bob");
        joinHouse(ada, bob);
        House house = lineage(ada).house;
        chat(bob);
        bob.runCommand("/bloodline oath");
        // Any member may list the Oaths; the list ends with a trailing space after the last
        // bracketed choice.
        assertEquals("House " + house.name + " may swear an Oath: [Oath of the Sword] [Oath of the Deep] [Oath of the Hearth] ", chat(bob));
        bob.runCommand("/bloodline oath hearth");
        // Swearing is refused for non-heads by name of the house.
        assertEquals("Only the head of House " + house.name + " may swear an Oath.", chat(bob));

        ada.runCommand("/bloodline oath hearth");
        bob.runCommand("/bloodline oath");
        // The listing now shows progress as act 1 of 4 instead of the choices.
        assertTrue(chat(bob).endsWith("Oath of the Hearth: act 1 of 4"));
        server.tick(20);
        // Once the trading statistic is set, the step's targets switch to animals_bred within the
        // following ticks.
        custom(ada, "traded_with_villager", 15);
        server.tick(40);
        assertEquals(List.of("animals_bred"), step(house).orElseThrow().targets);
        custom(bob, "animals_bred", 10);
        server.tick(20);
        // After act 1 the count is 1, the next act is held as pending, and renown stands at 5.
        assertEquals(List.of(1, true, 5), List.of(house.oathActs, house.actPending, house.renown));
        assertTrue(chat(bob).endsWith("The next act waits for a new heir."));

        // While the act is pending, added renown does not open a step.
        ada.runCommand("/bloodline debug renown 4");
        assertTrue(step(house).isEmpty());
        // Death, respawn and choosing heir 1 clear the pending flag, yet at this renown no step
        // opens.
        ada.die(DamageSource.generic());
        ada = ada.respawn();
        ada.runCommand("/bloodline heir 1");
        assertFalse(house.actPending);
        assertTrue(step(house).isEmpty());
        ada.runCommand("/bloodline debug renown 1");
        // One more renown then opens act two, aimed at pillagers and vindicators.
        assertEquals(List.of("minecraft:pillager", "minecraft:vindicator"), step(house).orElseThrow().targets);
    }

    @Test
    void preparationsWeakenTheActThreeChampionThatWaitsAtThePlacedOutpost() {
        // The outpost is placed before the player comes, so the champion quest can point at it.
        server.runCommand("/place structure minecraft:pillager_outpost 3000 64 3000");
        ServerPlayer ada = operator("Ada");
        ada.teleportTo(server.overworld(), 2900, 64, 3000);
        House house = lineage(ada).house;
        house.oath = Optional.of("hearth");
        house.oathActs = 2;
        ada.runCommand("/bloodline debug renown 25");
        Quest champion = step(house).orElseThrow();
        // The champion's place is reported at 2999, 2999, one block short of the placement
        // coordinates, and three preparation quests come with it.
        assertEquals(List.of(2999, 2999), List.of(champion.place.get().pos().getX(), champion.place.get().pos().getZ()));
        assertEquals(3, house.quests.stream().filter(q -> q.type == Quest.Type.PREPARATION).count());

        server.tick(20);
        // The enchanting statistic completes one preparation, recorded as weakened.
        custom(ada, "enchant_item", 1);
        server.tick(20);
        assertEquals(List.of("weakened"), house.preparations);
        server.tick(100);
        // From 100 blocks away no mob exists within 200 blocks even after 100 more ticks: the
        // champion waits for the player to come near.
        assertTrue(ada.level().getEntitiesOfClass(Mob.class, ada.getBoundingBox().inflate(200), m -> true).isEmpty());

        // The other two, as if done too: the warlord comes alone, weakened and exposed.
        house.preparations.addAll(List.of("alone", "exposed"));
        ada.teleportTo(server.overworld(), 3000, 64, 3000);
        server.tick(20);
        Mob warlord = ada.level().getEntitiesOfClass(Mob.class, ada.getBoundingBox().inflate(8),
                m -> m.entityTags().contains("bloodline_key=oath_hearth")).getFirst();
        // With alone among the preparations, no guards spawn, so the warlord is the only mob
        // within 200 blocks.
        assertEquals(List.of(warlord), ada.level().getEntitiesOfClass(Mob.class, ada.getBoundingBox().inflate(200), m -> true));
        // Weakened leaves the warlord a maximum health of 105.
        assertEquals(105, warlord.getMaxHealth(), 1e-4);
        assertEquals(List.of(MobEffects.GLOWING, MobEffects.SLOWNESS), warlord.effects.stream().map(MobEffectInstance::effect).toList());
        // One message per preparation, in the order weakened, alone, exposed.
        assertTrue(chat(ada).endsWith("Your preparation pays off: less health\nYour preparation pays off: no guards\n"
                + "Your preparation pays off: glowing and slowed"));
        warlord.die(DamageSource.attack(ada));
        server.tick(20);
        // Killing the champion completes act three and clears both the preparations and the house
        // quests.
        assertEquals(3, house.oathActs);
        assertTrue(house.preparations.isEmpty());
        assertTrue(house.quests.isEmpty());
    }

    @Test
    void theLastActGrantsTheLegacyAndFreesTheNextOath() {
        ServerPlayer ada = operator("Ada");
        House house = lineage(ada).house;
        house.oath = Optional.of("hearth");
        house.oathActs = 3;
        ada.runCommand("/bloodline debug renown 45");
        // Maximum health is read before the act completes, so the +4 from Beloved can be checked.
        float health = ada.getMaxHealth();
        server.tick(20);
        custom(ada, "raid_win", 2);
        server.tick(20);

        assertEquals(List.of("beloved"), house.legacies);
        assertEquals(List.of("hearth"), house.fulfilledOaths);
        assertEquals(health + 4, ada.getMaxHealth());
        String told = chat(ada);
        assertTrue(told.contains("Your house gains the legacy Beloved."));
        assertTrue(told.endsWith("Another Oath may be sworn; each of its acts needs 50 more renown."));
        ada.runCommand("/bloodline oath");
        // The fulfilled hearth Oath is left out of the choices.
        assertTrue(chat(ada).endsWith("Oath: [Oath of the Sword] [Oath of the Deep] "));
        ada.runCommand("/bloodline oath sword");
        // A newly sworn Oath does not open its first act within the current generation, so no step
        // exists.
        assertTrue(chat(ada).contains("The first act waits for the next generation."));
        assertTrue(step(house).isEmpty());
    }
}
