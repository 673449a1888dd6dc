// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values, kept by the server per player id.
package net.minecraft.stats;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }

    /**
     * Adds without a cap, so a sum past Integer.MAX_VALUE wraps to a negative value here, unlike
     * the game, which clamps the total at Integer.MAX_VALUE.
     */
    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, getValue(stat) + amount);
    }

    // The values as {"type:id": value}, the way the server writes them with the world.
    public JsonObject save() {
        JsonObject data = new JsonObject();
        values.forEach((stat, value) -> data.addProperty(key(stat), value));
        return data;
    }

    public static ServerStatsCounter load(JsonObject data) {
        ServerStatsCounter counter = new ServerStatsCounter();
        data.entrySet().forEach(e -> {
            String[] kind = e.getKey().split(":", 2);
            counter.values.put(stat(Stats.TYPES.get(kind[0]), Identifier.parse(kind[1])), e.getValue().getAsInt());
        });
        return counter;
    }

    private static <T> String key(Stat<T> stat) {
        String type = Stats.TYPES.entrySet().stream().filter(e -> e.getValue() == stat.type()).findFirst().orElseThrow().getKey();
        return type + ":" + stat.type().getRegistry().getKey(stat.value());
    }

    private static <T> Stat<T> stat(StatType<T> type, Identifier id) {
        return type.get(type.getRegistry().getValue(id));
    }
}
