/*
 * Plays a crypt through from placement to its lord's death by driving the server the way a player
 * would. `place` builds the structure from the console and sets up the braziers, sarcophagus, seal
 * and reliquary chest, and `enter` puts an operator in the hall. Each test then lights campfires,
 * ticks the server and checks chat, mobs, inventory or the saved `CryptState`. Every position goes
 * through `Crypt.at`, so a rotated crypt reuses the same template numbers. `order` reads the
 * answer from the debug command's chat, so it must run after `enter` has cleared the join
 * messages.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.CryptState;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class CryptsTest extends GameTest {

    /** A crypt placed from the console; turned clockwise, the template's (x, z) lies at origin + (-z, x). */
    record Crypt(ServerLevel level, BlockPos origin, boolean turned) {
        /**
         * For a turned crypt with origin (1600, -20, 160), template (2, 1, 28) becomes
         * origin.offset(-28, 1, 2) = (1572, -19, 162); the height is never rotated.
         */
        BlockPos at(int x, int y, int z) {
            return turned ? origin.offset(-z, y, x) : origin.offset(x, y, z);
        }

        /**
         * The brazier position comes from the Crypts enum as a template coordinate, so it is
         * rotated like any other spot.
         */
        BlockPos at(Crypts.Emblem emblem) {
            return at(emblem.brazier.getX(), emblem.brazier.getY(), emblem.brazier.getZ());
        }

        /**
         * The block string uses command syntax, with properties in brackets as in
         * "campfire[lit=true]", and is placed with a block update.
         */
        void set(BlockPos pos, String block) {
            level.setBlockAndUpdate(pos, BlockState.parse(block));
        }

        /**
         * Only the block changes here; the mod reacts on a later tick, which is why the tests tick
         * after lighting.
         */
        void light(Crypts.Emblem emblem) {
            set(at(emblem), "campfire[lit=true]");
        }

        /**
         * The crypt core is looked up at the hall position (10, 1, 32); orElseThrow fails the test
         * if no crypt is known there.
         */
        String key() {
            return Crypts.coreAt(level, at(10, 1, 32)).orElseThrow().key();
        }
    }

    /** Places a crypt as the console does: the structure, then braziers, a sarcophagus, the seal and the reliquary. */
    Crypt place(int x, int z, String rotation) {
        // The structure goes in at height -20 with the given rotation name; the remaining
        // arguments are passed to the place command as they stand.
        server.runCommand("/place structure bloodline:crypt " + x + " -20 " + z
                + " bloodline:crypt/entrance 21 11 53 " + rotation);
        // Any rotation other than "none" counts as turned, but `at` knows only the clockwise
        // mapping, so only "none" and "clockwise_90" fit this helper.
        Crypt crypt = new Crypt(server.overworld(), new BlockPos(x, -20, z), !rotation.equals("none"));
        // Stone under each unlit campfire gives the test of broken blocks a block below the
        // brazier, which must also hold.
        for (Crypts.Emblem emblem : Crypts.Emblem.values()) {
            crypt.set(crypt.at(emblem).below(), "stone");
            crypt.set(crypt.at(emblem), "campfire[lit=false]");
        }
        // The sarcophagus, whose use answers with "Here lies ...".
        crypt.set(crypt.at(2, 1, 28), "polished_deepslate");
        // The seal is three blocks wide, x 9 to 11 at z 38; opening it clears the outer two.
        for (int sx = 9; sx <= 11; sx++)
            crypt.set(crypt.at(sx, 1, 38), "polished_blackstone_bricks");
        // The reliquary chest that `takeSigil` empties.
        crypt.set(crypt.at(4, 1, 26), "chest");
        return crypt;
    }

    /** An operator who stands in the hall, near the seal. */
    ServerPlayer enter(String name, Crypt crypt) {
        ServerPlayer player = join(name);
        server.runCommand("/op " + player.getGameProfile().name());
        // (10, 1, 34) is in the hall, between the crypt core at z 32 and the seal at z 38.
        BlockPos hall = crypt.at(10, 1, 34);
        player.teleportTo(crypt.level(), hall.getX(), hall.getY(), hall.getZ());
        // Clearing the chat here means later assertions see only what the crypt says.
        chat(player);
        return player;
    }

    /** The flame order, as `/bloodline debug crypt` tells it. */
    static List<Crypts.Emblem> order(ServerPlayer player) {
        player.runCommand("/bloodline debug crypt");
        // The group captures the list between "Flames: " and ". Sigil"; find fails the test
        // through assertTrue if the debug line lacks it.
        Matcher flames = Pattern.compile("Flames: (.*)\\. Sigil").matcher(chat(player));
        assertTrue(flames.find());
        // Each comma-separated name is upper-cased with the root locale so it matches the enum
        // constant whatever the default locale is, e.g. "bone" becomes BONE.
        return Arrays.stream(flames.group(1).split(", ")).map(e -> Crypts.Emblem.valueOf(e.toUpperCase(Locale.ROOT))).toList();
    }

    /** Takes the sigil out of the reliquary through the chest's menu. */
    static void takeSigil(ServerPlayer player, Crypt crypt) {
        // The cast fails if the block at (4, 1, 26) holds no chest.
        ChestBlockEntity chest = (ChestBlockEntity) crypt.level().getBlockEntity(crypt.at(4, 1, 26));
        // Opening the menu first lets the clicks go through it, as a player's would.
        player.useBlock(chest.getBlockPos());
        // Every slot that holds something is clicked, so the sigil is taken wherever the mod put
        // it.
        for (int slot = 0; slot < chest.getContainerSize(); slot++)
            if (!chest.getItem(slot).isEmpty())
                player.clickSlot(slot);
        player.closeContainer();
    }

    static List<ItemStack> items(ServerPlayer player) {
        // Every slot, empty ones included, in index order.
        return IntStream.range(0, player.getInventory().getContainerSize()).mapToObj(player.getInventory()::getItem).toList();
    }

    static List<Mob> mobs(ServerLevel level) {
        // Order follows getAllEntities, which matters where the mob types are compared as a list.
        return level.getAllEntities().stream().filter(e -> e instanceof Mob).map(e -> (Mob) e).toList();
    }

    @Test
    void aPlacedCryptIsSolvedOpenedAndItsLordLaidToRest() {
        Crypt crypt = place(96, 160, "none");
        ServerPlayer ada = enter("Ada", crypt);
        Lineage lineage = lineage(ada);
        // A MANUAL quest whose objective list holds Crypts.JOB; laying the lord to rest must mark
        // it done.
        Quest job = Quest.of(Quest.Type.INN, Component.literal("An Old Crypt"), Component.literal("Clear it"),
                Quest.Goal.MANUAL, List.of(Crypts.JOB), 1, Quest.Reward.none());
        lineage.addQuest(job);
        List<Object> shown = new ArrayList<>();
        // Everything shown to players is collected, so the boss bar and the title packet can be
        // found later.
        server.display = (player, s) -> shown.add(s);

        // One second of ticks lets the mod notice the player inside and send the welcome.
        server.tick(20);
        String house = Crypts.fallen(crypt.key()).house();
        assertEquals("You enter the crypt of House " + house + ". The air is cold.\nHere sleeps "
                + Crypts.fallen(crypt.key()).founder() + ", founder of House " + house
                + ". Light the children's flames in order, and the seal will yield.", chat(ada));
        // One flame per second, so the mod sees each one lit on its own in the answer's order.
        for (Crypts.Emblem emblem : order(ada)) {
            crypt.light(emblem);
            server.tick(20);
        }
        assertTrue(chat(ada).contains("All four flames burn."));
        ada.useBlock(crypt.at(2, 1, 28));
        assertTrue(chat(ada).startsWith("Here lies "));

        takeSigil(ada, crypt);
        // With the flames burning and the sigil in the inventory, using the seal's middle block
        // opens it and raises the lord.
        ada.useBlock(crypt.at(10, 1, 38));
        assertTrue(crypt.level().isEmptyBlock(crypt.at(9, 1, 38)) && crypt.level().isEmptyBlock(crypt.at(11, 1, 38)));
        // Exactly one mob exists, and at this house's renown it has 56 max health and a stone
        // sword.
        Mob lord = mobs(crypt.level()).getFirst();
        assertEquals(List.of(lord), mobs(crypt.level()));
        assertEquals(56, lord.getMaxHealth());
        assertTrue(lord.getMainHandItem().is(Items.STONE_SWORD));
        // The boss bar appears only after a few ticks.
        server.tick(5);
        ServerBossEvent bar = (ServerBossEvent) shown.stream().filter(s -> s instanceof ServerBossEvent).findFirst().orElseThrow();
        assertEquals(List.of(ada), List.copyOf(bar.getPlayers()));

        // One death leaves the bar empty, shows the "At Rest" title, gives Renown +6, finishes the
        // job and writes a chronicle entry that ends with the name of the iron item handed to Ada.
        lord.die(DamageSource.attack(ada));
        assertTrue(bar.getPlayers().isEmpty());
        assertTrue(shown.stream().anyMatch(s -> s instanceof ClientboundSetTitleTextPacket t && t.text().getString().equals("At Rest")));
        assertEquals(6, lineage.house.renown);
        assertTrue(job.isDone());
        String entry = lineage.house.chronicle.getLast().text().getString();
        assertTrue(entry.contains("of House " + house + " to rest"));
        assertTrue(items(ada).stream().anyMatch(s -> s.getItem().toString().contains("iron_")
                && entry.endsWith("took " + s.getHoverName().getString() + ".")));
        assertTrue(chat(ada).contains("Renown +6"));
    }

    @Test
    void flamesLitOutOfOrderGoOutAndRaiseTheDeadThenTheOrderStartsAgain() {
        Crypt crypt = place(700, 160, "none");
        ServerPlayer bo = enter("Bo", crypt);
        List<Crypts.Emblem> order = order(bo);

        // Lighting the first and then the third flame skips the second, so every campfire goes out
        // and a skeleton and two zombies rise.
        crypt.light(order.get(0));
        server.tick(20);
        crypt.light(order.get(2));
        server.tick(20);
        assertTrue(chat(bo).endsWith("remembers.\nThe flames die. The dead rise!"));
        for (Crypts.Emblem emblem : Crypts.Emblem.values())
            assertFalse(crypt.level().getBlockState(crypt.at(emblem)).getValue(CampfireBlock.LIT));
        assertEquals(List.of(EntityTypes.SKELETON, EntityTypes.ZOMBIE, EntityTypes.ZOMBIE),
                mobs(crypt.level()).stream().map(Entity::getType).toList());

        // Flames found lit together count in the answer's order.
        order.forEach(crypt::light);
        server.tick(20);
        assertTrue(chat(bo).endsWith("waits beyond the seal.\nThe sigil of House " + Crypts.fallen(crypt.key()).house()
                + " lies close to the hall."));
        // Solving neither removes the risen dead nor raises more.
        assertEquals(3, mobs(crypt.level()).size());
    }

    @Test
    void theSealWantsFlamesAndTheSigilAndItsLordRisesByHouseRenown() {
        Crypt crypt = place(400, 160, "none");
        ServerPlayer cy = enter("Cy", crypt);
        server.tick(20);
        chat(cy);
        BlockPos seal = crypt.at(10, 1, 38);
        // Without the flames the seal refuses, whatever the sigil.
        cy.useBlock(seal);
        assertEquals("The seal is cold. The flames must burn first.", chat(cy));

        // The saved flag is set directly to skip the puzzle.
        CryptState.get(server).get(crypt.key()).flamesLit = true;
        cy.useBlock(seal);
        String house = Crypts.fallen(crypt.key()).house();
        assertEquals("The seal wants the sigil of House " + house + ".\nThe sigil of House " + house
                + " lies close to the hall.", chat(cy));
        // Without the sigil the seal stays in place.
        assertFalse(crypt.level().isEmptyBlock(seal));

        // At renown 100 the lord rises in a diamond sword, chestplate and helmet, and its death
        // hands Cy a diamond item.
        cy.runCommand("/bloodline debug renown 100");
        takeSigil(cy, crypt);
        cy.useBlock(seal);
        Mob lord = mobs(crypt.level()).getFirst();
        assertEquals(List.of(Items.DIAMOND_SWORD, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_HELMET),
                List.of(EquipmentSlot.MAINHAND, EquipmentSlot.CHEST, EquipmentSlot.HEAD).stream()
                        .map(slot -> lord.getItemBySlot(slot).getItem()).toList());

        lord.die(DamageSource.attack(cy));
        assertTrue(items(cy).stream().map(ItemStack::getItem).anyMatch(i -> i.toString().contains("diamond_")));
    }

    @Test
    void tombAndPuzzleHoldUntilOpenedAndClearedExceptForCreativePlayers() {
        Crypt crypt = place(1000, 160, "none");
        ServerPlayer di = enter("Di", crypt);
        CryptState.Crypt state = CryptState.get(server).get(crypt.key());
        // Tomb and hall floor are set to stone so there is a block to break at each.
        BlockPos tomb = crypt.at(10, 1, 45), floor = crypt.at(10, 0, 32), brazier = crypt.at(Crypts.Emblem.BONE);
        crypt.set(tomb, "stone");
        crypt.set(floor, "stone");

        // Before the crypt is opened, the tomb and the braziers hold and the player is told so in
        // the overlay, while an ordinary floor block can still be broken.
        assertFalse(di.breakBlock(tomb));
        assertFalse(di.breakBlock(brazier));
        assertEquals("The crypt holds fast.", di.overlays.getLast().getString());
        assertTrue(di.breakBlock(floor));

        // Opening frees the tomb, but the braziers and the stone under them hold until the crypt
        // is cleared.
        state.opened = true;
        assertTrue(di.breakBlock(tomb));
        assertFalse(di.breakBlock(brazier.below()));
        // A creative player can break the sarcophagus even in an uncleared crypt.
        di.runCommand("/gamemode creative");
        assertTrue(di.breakBlock(crypt.at(2, 1, 28)));
        di.runCommand("/gamemode survival");
        assertFalse(di.breakBlock(brazier));

        // Once cleared, the braziers can be broken too.
        state.cleared = true;
        assertTrue(di.breakBlock(brazier));
    }

    @Test
    void aPlacedCryptIsFoundByDebugCryptFromInsideAndResetButNotOutside() {
        Crypt crypt = place(1300, 160, "none");
        ServerPlayer ed = enter("Ed", crypt);
        server.tick(20);
        chat(ed);
        ed.runCommand("/bloodline debug crypt");
        // A fresh crypt reports its sigil hidden and every other flag false.
        assertTrue(chat(ed).endsWith("Sigil hidden: true, flames lit: false, opened: false, cleared: false"));
        // After a reset the debug line reports the sigil as not hidden.
        ed.runCommand("/bloodline debug crypt reset");
        assertEquals("The crypt is reset.", chat(ed));
        ed.runCommand("/bloodline debug crypt");
        assertTrue(chat(ed).contains("Sigil hidden: false"));

        // (10, 1, 53) lies outside the crypt, where both debug commands answer "No crypt here.".
        BlockPos outside = crypt.at(10, 1, 53);
        ed.teleportTo(crypt.level(), outside.getX(), outside.getY(), outside.getZ());
        ed.runCommand("/bloodline debug crypt");
        ed.runCommand("/bloodline debug crypt reset");
        assertEquals("No crypt here.\nNo crypt here.", chat(ed));
    }

    @Test
    void aTurnedCryptKeepsItsBraziersSarcophagiSealAndTomb() {
        // A clockwise turn checks that the mod rotates its own positions the same way `at` does.
        Crypt crypt = place(1600, 160, "clockwise_90");
        ServerPlayer fay = enter("Fay", crypt);
        // The answer's first flame is a correct step, which the mod acknowledges with a line
        // ending "remembers.".
        crypt.light(order(fay).getFirst());
        server.tick(20);
        assertTrue(chat(fay).lines().anyMatch(l -> l.endsWith("remembers.")));

        fay.useBlock(crypt.at(2, 1, 28));
        // The seal's side block at x 11 counts as the seal too.
        fay.useBlock(crypt.at(11, 1, 38));
        assertTrue(chat(fay).matches("(?s)Here lies .*\nThe seal is cold\\. The flames must burn first\\."));
        // The tomb of the turned crypt, at (16, 7, 49), holds like the one in test four.
        BlockPos tomb = crypt.at(16, 7, 49);
        crypt.set(tomb, "stone");
        assertFalse(fay.breakBlock(tomb));
    }
}
