/*
 * Checks the config file the mod writes at start under config/bloodline.json, and that an edited
 * file is read, clamped and written back at the next restart. config parses the file from disk on
 * each call, so after the restart it returns what the server wrote, not the test's edited copy.
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class StartTest extends GameTest {

    private JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/bloodline.json"))).getAsJsonObject();
    }

    @Test
    void startWritesDefaultsAndRegistersTheCommand() throws Exception {
        JsonObject config = config();
        assertEquals(3, config.getAsJsonObject("families").get("heirChoices").getAsInt());
        assertEquals(50, config.getAsJsonObject("renown").get("perFulfilledOath").getAsInt());
        // The file holds ten top-level sections.
        assertEquals(10, config.keySet().size());

        ServerPlayer ada = join("Ada");
        chat(ada);
        ada.runCommand("/bloodline tree");
        // The tree command replies, showing the command is registered.
        assertTrue(chat(ada).startsWith("Family Tree of House " + lineage(ada).house.name));
    }

    @Test
    void editedConfigIsReadAtTheNextStartAndClamped() throws Exception {
        Path file = dir.resolve("config/bloodline.json");
        JsonObject config = config();
        config.getAsJsonObject("families").addProperty("heirChoices", 9);
        config.getAsJsonObject("houses").addProperty("maxMembers", 2);
        Files.writeString(file, config.toString());

        restart();

        // heirChoices 9 is clamped down to 5; maxMembers 2 is kept as given.
        assertEquals(5, BloodlineConfig.get().families.heirChoices);
        assertEquals(2, BloodlineConfig.get().houses.maxMembers);
        // The clamped value is also written back to the file.
        assertEquals(5, config().getAsJsonObject("families").get("heirChoices").getAsInt());
    }
}
