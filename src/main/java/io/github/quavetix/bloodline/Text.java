package io.github.quavetix.bloodline;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Translatable-component helper that pairs each {@code bloodline.}-prefixed translation key with
 * its English text as the fallback, so without a language pack the player still sees English. The
 * key→English table is read from the bundled {@code en_us.json}, so a string is added in one place
 * only.
 */
public final class Text {
    private static final String PREFIX = "bloodline.";
    /**
     * Read once when the class loads. A missing or unreadable file leaves the map empty or partly
     * filled.
     */
    private static final Map<String, String> ENGLISH = load();

    private Text() {
    }

    private static Map<String, String> load() {
        Map<String, String> english = new HashMap<>();
        try (InputStream in = Text.class.getResourceAsStream("/assets/bloodline/lang/en_us.json")) {
            if (in == null) {
                Bloodline.LOGGER.error("Bloodline's en_us.json is missing; text will show as translation keys");
                return english;
            }
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A value that is not a plain string throws. The catch below keeps the entries already
            // added.
            json.entrySet().forEach(e -> english.put(e.getKey(), e.getValue().getAsString()));
        } catch (Exception e) {
            Bloodline.LOGGER.error("Couldn't read Bloodline's en_us.json", e);
        }
        return english;
    }

    /** A translatable component for {@code bloodline.key}; the fallback is the English literal. */
    public static MutableComponent t(String key, Object... args) {
        String full = PREFIX + key;
        // A key missing from the table falls back to the key text itself.
        return Component.translatableWithFallback(full, ENGLISH.getOrDefault(full, full), args);
    }

    /** Whether {@code bloodline.key} exists in the bundled English table. */
    public static boolean has(String key) {
        // Checks only the bundled English table, not any loaded language pack.
        return ENGLISH.containsKey(PREFIX + key);
    }
}
