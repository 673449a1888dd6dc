package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.Quest;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class InnsTest extends GameTest {
    // A board is drawn from its bell and the day. On day one the board at A posts 0 a bounty, 1 a crypt,
    // 3 a letter and 4 a rumour of trail ruins (5 emeralds); at B 0 two witches (7 emeralds), 2 a satchel
    // at 787, 465 (8 emeralds) and 3 an expedition. Each test has bells of its own: the game keeps the
    // time of a bell's last innkeeper for as long as the process runs.
    static final BlockPos A = new BlockPos(1102, 64, 500), B = new BlockPos(1004, 64, 500);

    /** A bell at POS brings its innkeeper once the player has stood by it for a while; then they talk. */
    static Villager visit(ServerPlayer player, BlockPos pos) {
        player.level().setBlockAndUpdate(pos, Blocks.BELL.defaultBlockState());
        player.teleportTo(player.level(), pos.getX() + 2, pos.getY(), pos.getZ());
        player.level().getServer().tick(100);
        Villager keeper = player.level().getEntitiesOfClass(Villager.class, new AABB(pos).inflate(8),
                Inns::isInnkeeper).getFirst();
        player.interact(keeper);
        return keeper;
    }

    static String slot(ServerPlayer player, int slot) {
        return player.containerMenu.slots.get(slot).getItem().getHoverName().getString();
    }

    static String lore(ServerPlayer player, int slot) {
        return player.containerMenu.slots.get(slot).getItem().get(DataComponents.LORE).lines().getLast().getString();
    }

    static int count(ServerPlayer player, Item item) {
        return IntStream.range(0, 36).map(i -> player.getInventory().getItem(i).is(item)
                ? player.getInventory().getItem(i).getCount() : 0).sum();
    }

    static List<Quest> jobs(ServerPlayer player) {
        return lineage(player).allQuests().stream().filter(q -> q.type == Quest.Type.INN).toList();
    }

    @Test
    void anInnkeeperComesToABellAndADeliveredJobPays() {
        ServerPlayer ada = join("Ada");
        chat(ada);
        Villager keeper = visit(ada, new BlockPos(1101, 64, 500));
        assertEquals("You have found The Sleeping Goat.", chat(ada));
        assertEquals(List.of("Deliver 10 × Leather", "Carry a Letter", "Rumour of a shipwreck", "Bounty: Deserter",
                "An Old Crypt", "Air", "Hire a Steward", "Air", "House " + lineage(ada).house.name),
                IntStream.range(0, 9).mapToObj(i -> slot(ada, i)).toList());
        assertTrue(lineage(ada).house.chronicle.getLast().text().getString().endsWith("innkeeper of The Sleeping Goat."));

        ada.clickSlot(0);
        assertEquals("Job taken: Deliver 10 × Leather: Bring 10 × Leather to an innkeeper (0/10)", chat(ada));
        assertEquals("Accepted", lore(ada, 0));
        ada.getInventory().add(new ItemStack(Items.LEATHER, 14));
        ada.interact(keeper);
        assertTrue(chat(ada).startsWith("The innkeeper takes your delivery."));
        server.tick(20);
        assertTrue(chat(ada).contains("Duty fulfilled: Deliver 10 × Leather"));
        assertEquals(4, count(ada, Items.LEATHER));
        // Four for the leather, five for the innkeeper met; three renown for the job, two for the meeting.
        assertEquals(9, count(ada, Items.EMERALD));
        assertEquals(5, lineage(ada).house.renown);
        assertTrue(jobs(ada).isEmpty());
    }

    @Test
    void theBoardHoldsForTheDayAndTakesTwoJobsAtOnce() {
        ServerPlayer ada = join("Ada");
        Villager keeper = visit(ada, new BlockPos(1068, 64, 500));
        List<String> today = IntStream.range(0, 5).mapToObj(i -> slot(ada, i)).toList();
        ada.clickSlot(1);
        ada.clickSlot(1);
        ada.clickSlot(3);
        chat(ada);
        ada.clickSlot(4);
        assertEquals("Finish a job first.", chat(ada));
        assertEquals(List.of("Hunt 8 × Spider", "Deliver 48 × Torch"), jobs(ada).stream().map(q -> q.title.getString()).toList());
        assertEquals(List.of("Accepted", "You hold 2 jobs already"), List.of(lore(ada, 1), lore(ada, 4)));

        ada.interact(keeper);
        assertEquals(today, IntStream.range(0, 5).mapToObj(i -> slot(ada, i)).toList());
        server.overworld().setDayTime(24_000);
        ada.interact(keeper);
        assertEquals(List.of("Carry a Letter", "Bounty: Rotgut", "Lost Satchel", "Bounty: Broodmother"),
                IntStream.range(0, 4).mapToObj(i -> slot(ada, i)).toList());
    }

    @Test
    void rumoursCryptsAndLettersNeedAPlaceAndRumoursTheirPrice() throws Exception {
        configure("inns", "{\"maxJobsPerPlayer\": 4}");
        ServerPlayer ada = join("Ada");
        Villager keeper = visit(ada, A);
        chat(ada);
        ada.clickSlot(4);
        assertEquals("The rumour costs 5 emeralds.", chat(ada));
        ada.getInventory().add(new ItemStack(Items.EMERALD, 5));
        ada.clickSlot(4);
        ada.clickSlot(1);
        ada.clickSlot(3);
        assertEquals("No one knows of trail ruins nearby.\nNo crypt is known near here.\nNo village lies far enough for a letter.",
                chat(ada));
        assertTrue(jobs(ada).isEmpty());
        assertEquals(5, count(ada, Items.EMERALD));

        server.runCommand("/place structure minecraft:trail_ruins 1300 64 500");
        server.runCommand("/place structure bloodline:crypt 1000 40 300");
        for (int[] at : new int[][] {{550, 0}, {-550, 0}, {0, 550}, {0, -550}}) {
            server.runCommand("/place structure minecraft:village_plains " + (A.getX() + at[0]) + " 64 " + (A.getZ() + at[1]));
        }
        // Structure searches remember a miss for half a day, so the letter's random searches see the villages a day on.
        server.overworld().setGameTime(server.overworld().getGameTime() + 24_000);
        for (int slot : new int[] {4, 1, 3, 0}) {
            ada.clickSlot(slot);
        }
        assertEquals(List.of(Quest.Goal.VISIT, Quest.Goal.MANUAL, Quest.Goal.MANUAL, Quest.Goal.KILL_CHAMPION),
                jobs(ada).stream().map(q -> q.goal).toList());
        assertEquals(0, count(ada, Items.EMERALD));
        assertEquals(4, count(ada, Items.FILLED_MAP));
        assertEquals(1, count(ada, Items.PAPER));

        // The letter is taken only at an inn by the village it is for, which pays by the distance.
        chat(ada);
        ada.interact(keeper);
        assertTrue(chat(ada).startsWith("This letter is meant for another inn."));
        visit(ada, BlockPos.of(Long.parseLong(jobs(ada).get(2).targets.get(2))).offset(3, 0, 3));
        assertTrue(chat(ada).contains("You hand over the letter."));
        server.tick(20);
        assertTrue(chat(ada).contains("Duty fulfilled: Carry a Letter"));
        assertEquals(5 + 4 + 550 / 100, count(ada, Items.EMERALD));
    }

    @Test
    void huntsAndSatchelsAreDoneAfarButNoExpeditionInAPlainsWorld() {
        ServerPlayer ada = join("Ada");
        Villager keeper = visit(ada, B);
        chat(ada);
        ada.clickSlot(3);
        assertTrue(chat(ada).endsWith("within reach."));
        ada.clickSlot(0);
        ada.clickSlot(2);
        assertEquals(2, jobs(ada).size());
        // A hunt counts the kills after its first look at the player's statistics.
        server.tick(20);
        ada.killMob(EntityTypes.WITCH);
        ada.killMob(EntityTypes.WITCH);
        ada.teleportTo(ada.level(), 790, 64, 470);
        server.tick(20);
        String told = chat(ada);
        assertTrue(told.contains("Duty fulfilled: Hunt 2 × Witch"));
        assertTrue(told.contains("The satchel lies in a chest at 787, -64, 465."));
        ada.useBlock(new BlockPos(787, -64, 465));
        ada.clickSlot(13);
        ada.closeContainer();
        ada.teleportTo(ada.level(), B.getX() + 2, 64, B.getZ());
        ada.interact(keeper);
        assertTrue(chat(ada).startsWith("You return the satchel."));
        server.tick(20);
        assertTrue(chat(ada).contains("Duty fulfilled: Lost Satchel"));
        assertEquals(7 + 8 + 5, count(ada, Items.EMERALD));
    }
}
