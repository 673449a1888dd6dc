/*
 * Checks that house milestones land once per kind in the house's milestone set, chronicle and
 * chat, driven by teleports between dimensions and direct boss kills on the shared GameTest
 * server. One helper registers a look-alike boss under another namespace, so the tests can show
 * that only the vanilla identifier counts. The other helper moves a player to the origin of a
 * given level. Wither kills are stored under a numbered key, and that number moves from 1 to 2
 * only after a death and an heir choice.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.quavetix.bloodline.data.Lineage;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class MilestoneTest extends GameTest {

    /** A boss that another mod registers under its own namespace with the same path. */
    private static EntityType<?> otherWither() throws Exception {
        Identifier id = Identifier.fromNamespaceAndPath("othermod", "wither");
        // Later calls in the same run find the type already registered and skip straight to the
        // lookup.
        if (BuiltInRegistries.ENTITY_TYPE.getOptional(id).isEmpty()) {
            // The first declared constructor is opened by reflection and given a Mob factory, a
            // maximum health of 300 and the display name Wither, so the type shares the vanilla
            // path and name.
            Constructor<?> make = EntityType.class.getDeclaredConstructors()[0];
            make.setAccessible(true);
            BiFunction<EntityType<Mob>, Level, Mob> factory = Mob::new;
            BuiltInRegistries.ENTITY_TYPE.register(id,
                    (EntityType<?>) make.newInstance(factory, Map.of(Attributes.MAX_HEALTH, 300.0), "Wither"));
        }
        return BuiltInRegistries.ENTITY_TYPE.getValue(id);
    }

    private void travel(ServerPlayer player, ResourceKey<Level> dimension) {
        // Every trip lands at x 0, y 64, z 0 of the target level.
        player.teleportTo(server.getLevel(dimension), 0, 64, 0);
    }

    @Test
    void theNetherAndAWitherAreRecordedOnce() {
        ServerPlayer ada = join("Ada");
        Lineage lineage = lineage(ada);
        String founder = lineage.current.name();
        chat(ada);
        // Nether, Overworld, Nether again: the second entry must add neither a milestone nor a
        // chronicle line.
        travel(ada, Level.NETHER);
        travel(ada, Level.OVERWORLD);
        travel(ada, Level.NETHER);
        ada.killMob(EntityTypes.WITHER);
        ada.killMob(EntityTypes.WITHER);

        // Two wither kills by the same member still leave a single key, suffixed 1.
        assertEquals(Set.of("entered_nether", "killed_wither_1"), lineage.house.milestones);
        assertEquals(List.of(founder + " set foot in the Nether.", founder + " destroyed the Wither."),
                lineage.house.chronicle.subList(1, 3).stream().map(e -> e.text().getString()).toList());
        // The earlier chat call emptied the backlog, so only the two announcements come back,
        // joined by a newline.
        assertEquals(founder + " set foot in the Nether.\n" + founder + " destroyed the Wither.", chat(ada));
    }

    @Test
    void aBossCountsAgainForANewGenerationButNotFromAnotherNamespace() throws Exception {
        ServerPlayer ada = join("Ada");
        Lineage lineage = lineage(ada);
        // A kill of the foreign type leaves the set empty, so the match is on the full identifier,
        // not only the path.
        ada.killMob(otherWither());
        assertEquals(Set.of(), lineage.house.milestones);

        ada.killMob(EntityTypes.WITHER);
        ada = dieAndRespawn(ada, EntityTypes.ZOMBIE);
        ada.runCommand("/bloodline heir 1");
        // After the zombie death and the first heir is chosen, the same boss counts again as
        // killed_wither_2.
        ada.killMob(EntityTypes.WITHER);
        travel(ada, Level.END);
        assertEquals(Set.of("killed_wither_1", "killed_wither_2", "entered_end"), lineage.house.milestones);
    }
}
