/*
 * Tests the steward a house hires at an inn: hiring and moving it through slot 6 of the
 * innkeeper's menu, the steward villager that appears at the home set by the player's spawnpoint,
 * and a vault whose slots open with renown. hire uses InnsTest.visit to open the innkeeper's menu,
 * sets the spawnpoint, adds ten emeralds and clicks slot 6. atHome then brings the player near
 * that home and ticks until a steward exists. stewards searches the overworld within 5000 blocks
 * of the origin for villagers Stewards marks as stewards.
 */
package io.github.quavetix.bloodline;

import static io.github.quavetix.bloodline.InnsTest.count;
import static io.github.quavetix.bloodline.InnsTest.lore;
import static io.github.quavetix.bloodline.InnsTest.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.House;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class StewardsTest extends GameTest {

    /** The player, homed at HOME and holding 10 emeralds, agrees to the steward sheet at the inn at BELL. */
    Villager hire(ServerPlayer player, BlockPos bell, BlockPos home) {
        Villager keeper = InnsTest.visit(player, bell);
        // Home is set before the click, since hiring is refused without one.
        server.runCommand("/spawnpoint " + player.getGameProfile().name() + " " + home.getX() + " " + home.getY() + " " + home.getZ());
        player.getInventory().add(new ItemStack(Items.EMERALD, 10));
        player.clickSlot(6);
        return keeper;
    }

    List<Villager> stewards() {
        // A box reaching 5000 blocks from the origin covers the positions used here, all between
        // 2000 and 3000.
        return server.overworld().getEntitiesOfClass(Villager.class, new AABB(BlockPos.ZERO).inflate(5000), Stewards::isSteward);
    }

    /** The player goes home and waits there for the steward. */
    Villager atHome(ServerPlayer player, BlockPos home, int ticks) {
        // The player waits 4 blocks south of home for the given ticks.
        player.teleportTo(server.overworld(), home.getX(), home.getY(), home.getZ() + 4);
        server.tick(ticks);
        // Takes the first steward found, so callers rely on there being only one.
        return stewards().getFirst();
    }

    @Test
    void aStewardHiredAtTheBoardKeepsTheHouseVaultAtHome() {
        ServerPlayer ada = join("Ada");
        InnsTest.visit(ada, new BlockPos(2000, 64, 2000));
        chat(ada);
        ada.clickSlot(6);
        // With no spawnpoint the hire is refused before emeralds are checked.
        assertEquals("Set a home with a bed first.", chat(ada));
        server.runCommand("/spawnpoint " + ada.getGameProfile().name() + " 2020 64 2020");
        ada.getInventory().add(new ItemStack(Items.EMERALD, 9));
        ada.clickSlot(6);
        // Nine emeralds fall one short of the price.
        assertEquals("That costs 10 emeralds.", chat(ada));
        ada.getInventory().add(new ItemStack(Items.EMERALD, 1));
        ada.clickSlot(6);
        House house = lineage(ada).house;
        String name = house.steward.orElseThrow().name;
        assertEquals(name + " now keeps the home of House " + house.name + " at 2020, 64, 2020.", chat(ada));
        assertEquals(0, count(ada, Items.EMERALD));
        // Once hired, slot 6 offers to move the steward instead.
        assertEquals("Move " + name, slot(ada, 6));

        Villager steward = atHome(ada, new BlockPos(2020, 64, 2020), 100);
        assertEquals(name + " the Steward", steward.getDisplayName().getString());
        ada.interact(steward);
        // Meeting the innkeeper brought 2 renown: three slots are open.
        assertEquals(List.of("Air", "Air", "Air", "Locked"), IntStream.range(0, 4).mapToObj(i -> slot(ada, i)).toList());
        // Slot 8 shows the renown the next tier needs next to the current figure.
        assertEquals("Needs 25 renown (now 2)", lore(ada, 8));
        ada.getInventory().setItem(8, new ItemStack(Items.IRON_INGOT, 3));
        // 9 + 27 + 8 skips the nine vault slots and the 27 main inventory slots, reaching hotbar
        // slot 8 where the ingots were put.
        ada.clickSlot(9 + 27 + 8);
        // The stack is offered to locked slot 3 first, then to slot 0; only slot 0 takes it.
        ada.clickSlot(3);
        ada.clickSlot(0);
        assertEquals(3, house.steward.get().vault.getItem(0).getCount());
        assertTrue(house.steward.get().vault.getItem(3).isEmpty());
        server.tick(700);
        // After 700 more ticks the same villager is still the steward; none replaced it.
        assertSame(steward, stewards().getFirst());
    }

    @Test
    void theVaultOpensWithRenownAndOnlyToItsHouse() {
        ServerPlayer ada = join("Ada");
        ServerPlayer bob = join("Bob");
        BlockPos home = new BlockPos(2100, 64, 2000);
        hire(ada, new BlockPos(2080, 64, 2000), home);
        Villager steward = atHome(ada, home, 100);
        House house = lineage(ada).house;
        bob.teleportTo(server.overworld(), home.getX(), 64, home.getZ());
        chat(bob);
        bob.interact(steward);
        assertEquals("This steward serves House " + house.name + ".", chat(bob));
        // Bob's open menu stays his own inventory, so no vault opened.
        assertSame(bob.inventoryMenu, bob.containerMenu);

        // Items kept above the house's tier stay within reach; below zero even the first slot needs 0.
        house.steward.get().vault.setItem(6, new ItemStack(Items.IRON_INGOT));
        house.renown = 0;
        ada.interact(steward);
        assertEquals(List.of("Air", "Iron Ingot", "Locked"), List.of(slot(ada, 5), slot(ada, 6), slot(ada, 7)));
        house.steward.get().vault.setItem(6, ItemStack.EMPTY);
        house.renown = -5;
        ada.interact(steward);
        // At -5 renown even slot 0 is locked, its threshold shown as 0.
        assertEquals("Locked", slot(ada, 0));
        assertEquals("Needs 0 renown (now -5)", lore(ada, 0));
    }

    @Test
    void movingTheStewardCostsTwoAndItFollowsToTheNewHome() {
        ServerPlayer ada = join("Ada");
        // The next home lies 30 blocks east of the first.
        BlockPos bell = new BlockPos(2200, 64, 2000), home = new BlockPos(2220, 64, 2000), next = home.offset(30, 0, 0);
        Villager keeper = hire(ada, bell, home);
        Villager first = atHome(ada, home, 100);
        // Moving the spawnpoint before talking to the innkeeper gives the steward a new home to go
        // to.
        server.runCommand("/spawnpoint " + ada.getGameProfile().name() + " " + next.getX() + " 64 " + next.getZ());
        ada.teleportTo(server.overworld(), bell.getX() + 2, 64, bell.getZ());
        ada.interact(keeper);
        chat(ada);
        // Five emeralds came with meeting the innkeeper: enough for two moves.
        ada.clickSlot(6);
        String name = lineage(ada).house.steward.get().name;
        assertEquals(name + " moves to your home at " + next.getX() + ", 64, " + next.getZ() + ".", chat(ada));
        // Five emeralds less the 2 for this move leave 3.
        assertEquals(3, count(ada, Items.EMERALD));
        ada.clickSlot(6);
        ada.clickSlot(6);
        // The second move leaves 1 emerald, so the third click is refused.
        assertTrue(chat(ada).endsWith("\nThat costs 2 emeralds."));
        assertEquals(1, count(ada, Items.EMERALD));

        // The steward at the old home goes at once; it comes to the new one once its time is due.
        ada.teleportTo(server.overworld(), next.getX(), 64, next.getZ());
        server.tick(100);
        assertTrue(first.isRemoved());
        assertTrue(stewards().isEmpty());
        Villager moved = atHome(ada, next, 600);
        // Any spot within 12 blocks of the new home is accepted.
        assertTrue(moved.blockPosition().closerThan(next, 12));
    }

    @Test
    void aStewardStandingUpToTwelveBlocksFromHomeIsKept() {
        ServerPlayer ada = join("Ada");
        BlockPos home = new BlockPos(2400, 64, 2000);
        // Ground only 8 or more blocks out, where a steward is placed unless every try to find it misses.
        for (BlockPos at : BlockPos.betweenClosed(home.offset(-8, -1, -8), home.offset(8, -1, 8))) {
            // distSqr of 64 or more means at least 8 blocks from the block under home; nearer
            // blocks are left untouched.
            if (at.distSqr(home.below()) >= 64) {
                server.overworld().setBlockAndUpdate(at.immutable(), Blocks.STONE.defaultBlockState());
            }
        }
        hire(ada, new BlockPos(2400, 64, 1900), home);
        Villager steward = atHome(ada, home, 100);
        server.tick(700);
        // After 700 ticks the steward standing out on that ground is still the only one and has
        // not been replaced.
        assertEquals(List.of(steward), stewards());
        assertTrue(steward.isAlive());
    }
}
