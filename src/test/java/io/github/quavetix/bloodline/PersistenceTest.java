/*
 * Checks that lineage data survives a server restart, and that an older save shape is converted
 * into separate houses on load. record flattens what a player sees of a lineage into one list, so
 * a single equality covers house id, name, traits, renown, ancestors, quests and chronicle. The
 * migration test stops the server and writes lineages.json by hand under the world data folder. It
 * then starts a new server on that world and reads both players' lineages back.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PersistenceTest extends GameTest {

    /** What a player sees of the lineage: names, the dead, duties and the house chronicle. */
    private static List<Object> record(Lineage lineage) {
        // Ancestors, quests and chronicle entries become strings, so the lists compare by value
        // after the restart even though the objects are new.
        return List.of(lineage.house.id, lineage.fullName(), lineage.current.traits(), lineage.house.renown,
                lineage.ancestors.stream().map(a -> a.fullName().getString() + " " + a.place()).toList(),
                lineage.allQuests().stream().map(q -> q.title.getString() + " " + q.progress).toList(),
                lineage.house.chronicle.stream().map(e -> e.day() + " " + e.text().getString()).toList());
    }

    @Test
    void aRestartKeepsTheHouseTheLineAndTheCrypt() {
        // Dying to a zombie and choosing heir 2 gives the line an ancestor with a place of death
        // and a quest to carry over.
        ServerPlayer ada = dieAndRespawn(join("Ada"), EntityTypes.ZOMBIE);
        ada.runCommand("/bloodline heir 2");
        // The crypt hides its sigil in the chest at its reliquary.
        server.overworld().setBlockAndUpdate(new BlockPos(4, 65, 126), Blocks.CHEST.defaultBlockState());
        // Ada is made an operator, so she can run the debug crypt command after the restart.
        server.runCommand("/op " + ada.getGameProfile().name());
        // Places the crypt at 0, 64, 100 starting from its entrance pool with the given depth and
        // range arguments.
        server.runCommand("/place structure bloodline:crypt 0 64 100 bloodline:crypt/entrance 21 10 52");
        ada.teleportTo(server.overworld(), 10, 65, 130);
        server.tick(20);
        // The snapshot is taken after 20 ticks with the player inside the crypt area.
        List<Object> before = record(lineage(ada));

        restart();
        ada = join("Ada");
        assertEquals(before, record(lineage(ada)));
        chat(ada);
        // After the restart the debug command still reports the sigil as hidden.
        ada.runCommand("/bloodline debug crypt");
        assertTrue(chat(ada).contains("Sigil hidden: true"));
    }

    @Test
    void aVersionOneSaveMigratesIntoOneHousePerLineage() throws Exception {
        String ada = join("Ada").getUUID().toString();
        String bob = join("Bob").getUUID().toString();
        server.stopServer();
        // Member template: name and generation are filled in; stats_at_birth is empty.
        String member = "{\"name\": \"%s\", \"generation\": %d, \"traits\": [\"stalwart\"], \"born_day\": 3, \"stats_at_birth\": {}}";
        // Quest template filled with type and title: a kill goal on zombies needing 5, with an
        // empty task and reward.
        String quest = "{\"type\": \"%s\", \"title\": {\"text\": \"%s\"}, \"task\": {\"text\": \"\"}, \"goal\": \"kill\","
                + " \"targets\": [\"minecraft:zombie\"], \"required\": 5, \"reward\": {}}";
        // Ada's entry carries the whole house state inline; Bob's holds only a current member, and
        // both name house Ashford.
        String save = "{\"lineages\": {\"" + ada + "\": {\"house\": \"Ashford\", \"current\": " + member.formatted("Mara", 2)
                + ", \"ancestors\": [{\"name\": \"Old\", \"epithet\": \"The Far-Walker\", \"generation\": 1,"
                + " \"traits\": [\"swift\"], \"born_day\": 1, \"died_day\": 3, \"death_message\": {\"text\": \"Old fell\"}}],"
                + " \"chronicle\": [{\"day\": 1, \"text\": {\"text\": \"Founded\"}}], \"milestones\": [\"entered_nether\"],"
                + " \"quests\": [" + quest.formatted("blood_debt", "Debt") + ", " + quest.formatted("unfinished_business", "Cake")
                + "], \"oath\": \"sword\", \"oath_acts\": 1, \"oath_act_generation\": 2, \"legacies\": [\"beloved\"],"
                + " \"renown\": 12},"
                + " \"" + bob + "\": {\"house\": \"Ashford\", \"current\": " + member.formatted("Bran", 1) + "}}}";
        Path file = dir.resolve("world/data/bloodline/lineages.json");
        Files.writeString(file, save);
        // A fresh server is started on the same world folder, so the hand-written file is what
        // loads.
        server = MinecraftServer.start(dir.resolve("world"));

        Lineage mara = lineage(join("Ada"));
        Lineage bran = lineage(join("Bob"));
        // The same house name in both entries still yields two houses, one per lineage.
        assertNotEquals(mara.house.id, bran.house.id);
        assertEquals(List.of("Mara Ashford", "Bran Ashford"), List.of(mara.fullName(), bran.fullName()));
        // Each migrated house is headed by the player whose lineage it came from.
        assertEquals(List.of(ada, bob), List.of(mara.house.head.toString(), bran.house.head.toString()));
        // The blood debt moves to the house quests while unfinished business stays on the
        // lineage's own list.
        assertEquals(List.of("Debt"), mara.house.quests.stream().map(q -> q.title.getString()).toList());
        assertEquals(List.of(Quest.Type.UNFINISHED_BUSINESS), mara.ownQuests.stream().map(q -> q.type).toList());
        // The stored epithet The Far-Walker is shown after the name as the Far-Walker.
        assertEquals("Old the Far-Walker", mara.parent().fullName().getString());
        // The saved oath_act_generation 2 matches Mara's generation 2, and the migrated house
        // reports actPending as true.
        assertEquals(List.of(12, "Founded", "entered_nether", "sword", "beloved", true), List.of(mara.house.renown,
                mara.house.chronicle.getFirst().text().getString(), mara.house.milestones.iterator().next(),
                mara.house.oath.get(), mara.house.legacies.getFirst(), mara.house.actPending));
    }
}
