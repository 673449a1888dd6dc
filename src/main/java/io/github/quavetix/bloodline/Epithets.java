package io.github.quavetix.bloodline;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

/**
 * The epithet a character leaves behind, chosen from how the vanilla
 * statistics changed over the life. Each stat carries a benchmark; the one
 * the life exceeded furthest wins. Epithets are keys, not words, so they can
 * be shown in the listener's own language.
 */
public final class Epithets {
    private static final int TICKS_PER_DAY = 24_000;
    public static final String BRIEF = "brief";
    public static final String DEVOTED = "devoted";

    private record Deed(String stat, double threshold, List<String> epithets) {}

    /** Benchmarks per stat; on equal scores the later deed wins. */
    private static final List<Deed> DEEDS = List.of(
            new Deed("kills", 40, List.of("slayer", "bold", "fierce")),
            new Deed("mined", 1500, List.of("delver", "stonebreaker", "deep_digger")),
            new Deed("distance", 500_000, List.of("wanderer", "far_walker", "restless")),
            new Deed("fish", 15, List.of("angler", "patient")),
            new Deed("bred", 20, List.of("shepherd", "herder")),
            new Deed("traded", 20, List.of("merchant", "silver_tongued")),
            new Deed("damage", 3000, List.of("scarred", "unbroken")));

    private Epithets() {}

    /** The stats that decide an epithet, frozen at one moment — birth or death. */
    public static Map<String, Integer> snapshot(ServerPlayer player) {
        ServerStatsCounter stats = player.getStats();
        Map<String, Integer> out = new HashMap<>();
        out.put("kills", custom(stats, Stats.MOB_KILLS));
        // Distance is walking plus sprinting, in centimetres. The 500,000 benchmark is 5 km.
        out.put("distance", custom(stats, Stats.WALK_ONE_CM) + custom(stats, Stats.SPRINT_ONE_CM));
        out.put("fish", custom(stats, Stats.FISH_CAUGHT));
        out.put("bred", custom(stats, Stats.ANIMALS_BRED));
        out.put("traded", custom(stats, Stats.TRADED_WITH_VILLAGER));
        out.put("damage", custom(stats, Stats.DAMAGE_TAKEN));
        out.put("play_time", custom(stats, Stats.PLAY_TIME));
        int mined = 0;
        // Mined blocks are summed over every registered block, not a chosen few.
        for (Block block : BuiltInRegistries.BLOCK) {
            mined += stats.getValue(Stats.BLOCK_MINED.get(block));
        }
        out.put("mined", mined);
        return out;
    }

    private static int custom(ServerStatsCounter stats, Identifier stat) {
        return stats.getValue(Stats.CUSTOM.get(stat));
    }

    /** What this life is remembered by. */
    static String choose(Map<String, Integer> atBirth, Map<String, Integer> atDeath, RandomSource random) {
        int played = delta(atBirth, atDeath, "play_time");
        // Minutes are turned into ticks at 20 per second. For example, 5 minutes is 6,000 ticks of
        // play.
        if (played < BloodlineConfig.get().families.briefLifeMinutes * 20 * 60) {
            return "brief";
        }
        Deed best = null;
        // Starting at 1.0 means a deed only wins once its benchmark is at least reached. Using >=
        // lets the later deed take ties. For example, 60 kills (1.5) beats 1,500 mined (1.0).
        double bestScore = 1.0;
        for (Deed deed : DEEDS) {
            double score = delta(atBirth, atDeath, deed.stat()) / deed.threshold();
            if (score >= bestScore) {
                best = deed;
                bestScore = score;
            }
        }
        if (best != null) {
            return best.epithets().get(random.nextInt(best.epithets().size()));
        }
        // Without a standout deed, a life longer than 240,000 ticks (10 in-game days) of play
        // reads "elder".
        return played > TICKS_PER_DAY * 10 ? "elder" : "quiet";
    }

    /** A stored epithet, by key. Stored English words map onto keys. */
    public static String id(String stored) {
        String id = stored.toLowerCase(Locale.ROOT);
        // Stored English forms become keys. For example, "The Far-Walker" becomes "far_walker".
        if (id.startsWith("the ")) {
            id = id.substring(4);
        }
        return id.replace('-', '_').replace(' ', '_');
    }

    /** How an epithet reads, in the listener's language. */
    public static MutableComponent display(String stored) {
        String id = id(stored);
        // A stored value with no translation is shown as it was stored.
        return Text.has("epithet." + id) ? Text.t("epithet." + id) : Component.literal(stored);
    }

    private static int delta(Map<String, Integer> before, Map<String, Integer> after, String key) {
        // A stat missing from either snapshot counts as 0.
        return after.getOrDefault(key, 0) - before.getOrDefault(key, 0);
    }
}
