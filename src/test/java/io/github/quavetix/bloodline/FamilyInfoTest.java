/*
 * Builds a line of three generations by dying twice and choosing the first heir each time, then
 * checks the tree and the info text against the recorded names.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.Lineage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;

import org.junit.jupiter.api.Test;

/** /bloodline, /bloodline info and /bloodline tree. */
class FamilyInfoTest extends GameTest {

    @Test
    void infoAndTreeShowTheLineAfterTwoDeaths() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        Lineage lineage = lineage(ada);
        String house = lineage.house.name;
        List<String> names = new ArrayList<>(List.of(lineage.current.name()));
        for (var killer : List.of(EntityTypes.ZOMBIE, EntityTypes.SKELETON)) {
            ada = dieAndRespawn(ada, killer);
            ada.runCommand("/bloodline heir 1");
            names.add(lineage.current.name());
        }
        chat(ada);
        chat(bob);

        ada.runCommand("/bloodline tree");
        String[] tree = chat(ada).split("\n");
        assertEquals(4, tree.length);
        assertEquals("Family Tree of House " + house, tree[0]);
        // Both ancestors lived and died on day 1, so each line shows "the Brief (days 1–1)".
        assertTrue(tree[1].startsWith("I. " + names.get(0) + " the Brief (days 1–1) "), tree[1]);
        assertTrue(tree[2].startsWith("II. " + names.get(1) + " the Brief (days 1–1) "), tree[2]);
        assertTrue(tree[3].startsWith("III. " + names.get(2) + " (living) "), tree[3]);

        ada.runCommand("/bloodline");
        String own = chat(ada);
        // The living heir is generation III, born on day 1.
        assertTrue(own.startsWith("House " + house + "\n" + names.get(2) + " " + house + ", generation III, born day 1"), own);
        assertTrue(own.endsWith("Heir of " + names.get(1) + " the Brief"), own);
        bob.runCommand("/bloodline info " + ada.getGameProfile().name());
        // Another player's "info" with Ada's name gives exactly her own text.
        assertEquals(own, chat(bob));
    }
}
