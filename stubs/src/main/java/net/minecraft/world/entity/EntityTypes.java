// Stand-in for Minecraft's EntityTypes: the entity kinds the mod names, with the game's base attributes.
package net.minecraft.world.entity;

import static net.minecraft.world.entity.ai.attributes.Attributes.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityTypes {
    private static final List<Holder<Attribute>> LIVING = List.of(MAX_HEALTH, KNOCKBACK_RESISTANCE, MOVEMENT_SPEED,
            ARMOR, ARMOR_TOUGHNESS, SCALE, SAFE_FALL_DISTANCE, FALL_DAMAGE_MULTIPLIER, JUMP_STRENGTH, OXYGEN_BONUS,
            BURNING_TIME, WATER_MOVEMENT_EFFICIENCY);

    public static final EntityType<Player> PLAYER = register("player", null, living(20, 0.1, 1, ATTACK_SPEED, LUCK,
            BLOCK_INTERACTION_RANGE, ENTITY_INTERACTION_RANGE, BLOCK_BREAK_SPEED, SUBMERGED_MINING_SPEED, MINING_EFFICIENCY));
    /**
     * Has no factory, so create gives null here, unlike the game, where the item type makes a bare
     * item entity.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", null, Map.of());
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, living(20, 0.5, -1));
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 20, 0.23, 3);
    public static final EntityType<Mob> SKELETON = mob("skeleton", 20, 0.25, 2);
    public static final EntityType<Mob> STRAY = mob("stray", 20, 0.25, 2);
    public static final EntityType<Mob> WITHER_SKELETON = mob("wither_skeleton", 20, 0.25, 2);
    public static final EntityType<Mob> SPIDER = mob("spider", 16, 0.3, 2);
    public static final EntityType<Mob> CAVE_SPIDER = mob("cave_spider", 12, 0.3, 2);
    public static final EntityType<Mob> BLAZE = mob("blaze", 20, 0.23, 6);
    public static final EntityType<Mob> VINDICATOR = mob("vindicator", 24, 0.35, 5);
    public static final EntityType<Mob> PILLAGER = mob("pillager", 24, 0.35, 5);
    public static final EntityType<Mob> VEX = mob("vex", 14, 0.7, 4);
    public static final EntityType<Mob> CREEPER = mob("creeper", 20, 0.25, 2);
    public static final EntityType<Mob> DROWNED = mob("drowned", 20, 0.23, 3);
    public static final EntityType<Mob> WITCH = mob("witch", 26, 0.25, 2);
    /**
     * A fixed 16 health, as a size-4 slime has, unlike the game, which sets a slime's health and
     * attack damage from its size.
     */
    public static final EntityType<Mob> SLIME = mob("slime", 16, 0.2, 4);
    public static final EntityType<Mob> PHANTOM = mob("phantom", 20, 0.7, 6);
    public static final EntityType<Mob> ENDERMAN = mob("enderman", 40, 0.3, 7);
    public static final EntityType<Mob> RABBIT = mob("rabbit", 3, 0.3, -1);
    public static final EntityType<Mob> FOX = mob("fox", 10, 0.3, 2);
    public static final EntityType<Mob> WITHER = mob("wither", 300, 0.6, 2);
    public static final EntityType<Mob> ENDER_DRAGON = mob("ender_dragon", 200, 0.7, -1);
    public static final EntityType<Mob> ELDER_GUARDIAN = mob("elder_guardian", 80, 0.3, 8);
    public static final EntityType<Mob> WARDEN = mob("warden", 500, 0.3, 30);

    private EntityTypes() {
    }

    private static EntityType<Mob> mob(String id, double health, double speed, double damage) {
        return register(id, Mob::new, living(health, speed, damage));
    }

    // The living attributes at their defaults, then health, speed and (when not negative) attack damage.
    @SafeVarargs
    private static Map<Holder<Attribute>, Double> living(double health, double speed, double damage, Holder<Attribute>... extra) {
        Map<Holder<Attribute>, Double> base = new LinkedHashMap<>();
        LIVING.forEach(a -> base.put(a, a.value().getDefaultValue()));
        Arrays.stream(extra).forEach(a -> base.put(a, a.value().getDefaultValue()));
        base.put(MAX_HEALTH, health);
        base.put(MOVEMENT_SPEED, speed);
        if (damage >= 0)
            base.put(ATTACK_DAMAGE, damage);
        return base;
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory,
            Map<Holder<Attribute>, Double> attributes) {
        String english = Arrays.stream(id.split("_")).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .collect(Collectors.joining(" "));
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new EntityType<>(factory, attributes, english));
    }
}
