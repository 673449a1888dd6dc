/*
 * Checks how items become heirlooms and what they do: a founder's held sword, carried by a later
 * bearer, gains lore, glint and an attack bonus. The bonus applies only while the sword is in the
 * main hand. Heirlooms and the chronicle stay with a house member through death while plain stacks
 * drop. Each new bearer raises the rank up to the configured maximum. Helpers move through
 * generations by dying, taking heir 1, picking up dropped items and selecting hotbar slots, with a
 * few ticks after each selection so the mod sees the held item.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class HeirloomTest extends GameTest {

    /** The player dies by a zombie, respawns and takes the first child as heir. */
    static ServerPlayer nextGeneration(ServerPlayer player) {
        ServerPlayer heir = dieAndRespawn(player, EntityTypes.ZOMBIE);
        // Heir 1 is the first child on the list of candidates.
        heir.runCommand("/bloodline heir 1");
        return heir;
    }

    /** The player takes the item into the main hand and holds it until the heirlooms are looked at. */
    ItemStack hold(ServerPlayer player, Item item) {
        // Selects the last hotbar slot (0 to 8) that holds the item; if none does, the selection
        // stays.
        for (int i = 0; i < 9; i++) {
            if (player.getInventory().getItem(i).is(item)) {
                player.getInventory().selected = i;
            }
        }
        // Five ticks let the mod look at the held item before it is returned.
        server.tick(5);
        return player.getMainHandItem();
    }

    List<ItemEntity> dropped() {
        return server.overworld().getAllEntities().stream()
                .filter(e -> e instanceof ItemEntity).map(e -> (ItemEntity) e).toList();
    }

    void pickUp(ServerPlayer player, Item item) {
        // Touching the first dropped stack of that item picks it up; orElseThrow fails the test if
        // none lies on the ground.
        dropped().stream().filter(e -> e.getItem().is(item)).findFirst().orElseThrow().playerTouch(player);
    }

    static double damageBonus(ServerPlayer player) {
        // Reads the modifier with id heirloom/weapon; with none there the bonus is 0.
        AttributeModifier bonus = player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(Bloodline.id("heirloom/weapon"));
        return bonus == null ? 0 : bonus.amount();
    }

    @Test
    void swordOfTheFounderCarriedByTheHeirBecomesAnHeirloom() {
        ServerPlayer ada = join("Ada");
        ada.getInventory().add(new ItemStack(Items.IRON_SWORD));
        hold(ada, Items.IRON_SWORD);
        String founder = lineage(ada).current.name();

        ServerPlayer heir = nextGeneration(ada);
        // The founder's sword dropped at death, so the heir must pick it up before holding it.
        pickUp(heir, Items.IRON_SWORD);
        chat(heir);
        ItemStack held = hold(heir, Items.IRON_SWORD);

        String name = held.getHoverName().getString();
        assertTrue(chat(heir).startsWith(founder + "'s Iron Sword passes to " + lineage(heir).current.name()));
        assertTrue(lineage(heir).house.chronicle.getLast().text().getString().endsWith("heirloom " + name + "."));
        assertEquals(List.of("Heirloom of House " + lineage(heir).house.name, "Carried by " + founder + ", "
                + lineage(heir).current.name(), "+1 attack damage", "Kept through death"),
                held.get(DataComponents.LORE).lines().stream().map(Component::getString).toList());
        assertEquals(true, held.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
        // One attack damage at rank 1, removed again after moving the selection to an empty slot 8
        // and ticking.
        assertEquals(1, damageBonus(heir));
        heir.getInventory().selected = 8;
        server.tick(5);
        assertEquals(0, damageBonus(heir));
    }

    @Test
    void foundersHeirloomOfTheHouseAndChronicleStayAtDeathWhilePlainStacksDrop() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        joinHouse(ada, bob);
        ada.getInventory().add(new ItemStack(Items.IRON_SWORD));
        hold(ada, Items.IRON_SWORD);
        dieAndRespawn(ada, EntityTypes.ZOMBIE);
        pickUp(bob, Items.IRON_SWORD);
        hold(bob, Items.IRON_SWORD);
        bob.getInventory().add(new ItemStack(Items.BREAD, 5));
        // Drops from Ada's death are discarded, so only what Bob drops is counted.
        dropped().forEach(ItemEntity::discard);

        ServerPlayer after = dieAndRespawn(bob, EntityTypes.ZOMBIE);

        assertEquals(List.of(Items.BREAD), dropped().stream().map(e -> e.getItem().getItem()).toList());
        // The founder's heirloom stays in Bob's selected slot, and the chronicle is in slot 0 of
        // the new player object, while the old object's slot 0 is empty.
        assertTrue(after.getInventory().getItem(bob.getInventory().selected).is(Items.IRON_SWORD));
        assertTrue(Chronicle.isChronicle(after.getInventory().getItem(0)));
        assertTrue(bob.getInventory().getItem(0).isEmpty());
    }

    @Test
    void rankGrowsWithEachCarrierUpToMaxRank() throws Exception {
        // Sets the maximum heirloom rank to 2 and restarts so the server reads it.
        configure("heirlooms", "{\"maxRank\": 2}");
        ServerPlayer ada = join("Ada");
        ada.getInventory().add(new ItemStack(Items.IRON_SWORD));
        hold(ada, Items.IRON_SWORD);
        ada = nextGeneration(ada);
        pickUp(ada, Items.IRON_SWORD);
        hold(ada, Items.IRON_SWORD);
        ada = nextGeneration(ada);
        // The sword is already an heirloom and stays through death, so it is held without being
        // picked up.
        hold(ada, Items.IRON_SWORD);

        ada = nextGeneration(ada);
        ItemStack held = hold(ada, Items.IRON_SWORD);
        // The fourth bearer would raise the rank again, but it stops at maxRank 2.
        assertEquals(2, damageBonus(ada));
        assertEquals("+2 attack damage", held.get(DataComponents.LORE).lines().get(2).getString());
        assertTrue(chat(ada).contains("its bearer number 4"));
    }
}
