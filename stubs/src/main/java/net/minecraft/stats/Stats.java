// Stand-in for Minecraft's Stats: the statistic types and the custom statistics the mod reads.
package net.minecraft.stats;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>(BuiltInRegistries.CUSTOM_STAT);
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>(BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<Block> BLOCK_MINED = new StatType<>(BuiltInRegistries.BLOCK);
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>(BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_USED = new StatType<>(BuiltInRegistries.ITEM);
    // The types by the name that the console and the saved players use.
    public static final Map<String, StatType<?>> TYPES = Map.of("custom", CUSTOM, "killed", ENTITY_KILLED,
            "mined", BLOCK_MINED, "crafted", ITEM_CRAFTED, "used", ITEM_USED);

    public static final Identifier PLAY_TIME = custom("play_time");
    public static final Identifier MOB_KILLS = custom("mob_kills");
    public static final Identifier PLAYER_KILLS = custom("player_kills");
    public static final Identifier WALK_ONE_CM = custom("walk_one_cm");
    public static final Identifier SPRINT_ONE_CM = custom("sprint_one_cm");
    public static final Identifier FISH_CAUGHT = custom("fish_caught");
    public static final Identifier ANIMALS_BRED = custom("animals_bred");
    public static final Identifier TRADED_WITH_VILLAGER = custom("traded_with_villager");
    public static final Identifier DAMAGE_TAKEN = custom("damage_taken");
    public static final Identifier BELL_RING = custom("bell_ring");

    static {
        // Further custom statistics that quests name by id.
        for (String id : "sleep_in_bed boat_one_cm eat_cake_slice pot_flower play_noteblock raid_win enchant_item".split(" "))
            custom(id);
    }

    private Stats() {
    }

    /**
     * Only registers the id, unlike the game, which also creates the stat with its display
     * formatter here; in this stub the stat is first made by StatType.get.
     */
    private static Identifier custom(String path) {
        return BuiltInRegistries.CUSTOM_STAT.register(Identifier.withDefaultNamespace(path), Identifier.withDefaultNamespace(path));
    }
}
