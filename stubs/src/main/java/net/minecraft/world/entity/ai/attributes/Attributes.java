// Stand-in for Minecraft's Attributes: the attributes the mod names, with the game's defaults and ranges.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Wraps each attribute in a direct holder with its default and clamping range; the game registers
 * them and hands out registry references.
 */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = of(0, 0, 30);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of(0, 0, 20);
    public static final Holder<Attribute> ATTACK_DAMAGE = of(2, 0, 2048);
    public static final Holder<Attribute> ATTACK_SPEED = of(4, 0, 1024);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = of(1, 0, 1024);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = of(4.5, 0, 64);
    public static final Holder<Attribute> BURNING_TIME = of(1, 0, 1024);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = of(3, 0, 64);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = of(1, 0, 100);
    public static final Holder<Attribute> JUMP_STRENGTH = of(0.42, 0, 32);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of(0, 0, 1);
    public static final Holder<Attribute> LUCK = of(0, -1024, 1024);
    public static final Holder<Attribute> MAX_HEALTH = of(20, 1, 1024);
    public static final Holder<Attribute> MINING_EFFICIENCY = of(0, 0, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = of(0.7, 0, 1024);
    public static final Holder<Attribute> OXYGEN_BONUS = of(0, 0, 1024);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = of(3, -1024, 1024);
    public static final Holder<Attribute> SCALE = of(1, 0.0625, 16);
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = of(0.2, 0, 20);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = of(0, 0, 1);

    private static Holder<Attribute> of(double defaultValue, double min, double max) {
        return Holder.direct(new Attribute(defaultValue, min, max));
    }

    private Attributes() {
    }
}
