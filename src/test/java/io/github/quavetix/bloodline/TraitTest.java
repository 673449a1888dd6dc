package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.junit.jupiter.api.Test;

class TraitTest extends GameTest {

    static AttributeModifier modifier(ServerPlayer player, String trait, int effect) {
        Trait.Effect e = Traits.get(trait).effects().get(effect);
        return player.getAttribute(e.attribute()).getModifier(Bloodline.id("trait/" + trait + "/" + effect));
    }

    /** Of all the traits seen, the player carries exactly those of its current member. */
    static void assertCarriesOnlyItsOwn(ServerPlayer player, Set<String> seen) {
        seen.addAll(lineage(player).allTraits());
        for (String trait : seen) {
            assertEquals(lineage(player).allTraits().contains(trait), modifier(player, trait, 0) != null, trait);
        }
    }

    @Test
    void foundersTraitsBecomeAttributeModifiers() {
        ServerPlayer ada = join("Ada");
        assertFalse(lineage(ada).current.traits().isEmpty());
        for (String trait : lineage(ada).current.traits()) {
            for (int i = 0; i < Traits.get(trait).effects().size(); i++) {
                Trait.Effect effect = Traits.get(trait).effects().get(i);
                assertEquals(effect.amount(), modifier(ada, trait, i).amount());
                assertEquals(effect.operation(), modifier(ada, trait, i).operation());
            }
        }
    }

    @Test
    void traitsAreReplacedOnSuccessionAndAfterAHouseChange() {
        ServerPlayer ada = join("Ada");
        Set<String> seen = new HashSet<>(lineage(ada).current.traits());

        ada = HeirloomTest.nextGeneration(ada);
        assertEquals(2, lineage(ada).current.generation());
        assertCarriesOnlyItsOwn(ada, seen);

        ServerPlayer bob = join("Bob");
        bob.runCommand("/bloodline invite " + ada.getGameProfile().name());
        ada.runCommand("/bloodline accept fresh");
        assertEquals(1, lineage(ada).current.generation());
        assertEquals(lineage(bob).house, lineage(ada).house);
        assertCarriesOnlyItsOwn(ada, seen);
    }
}
