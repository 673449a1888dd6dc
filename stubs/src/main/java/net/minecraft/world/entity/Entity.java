// Stand-in for Minecraft's Entity: type, level, position, tags, name and removal; no physics.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private final int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private final RandomSource random = RandomSource.create();
    private double x, y, z;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private RemovalReason removalReason;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    /**
     * Only counts ticks, unlike the game's tick, which also moves and updates the entity.
     */
    public void tick() {
        tickCount++;
    }

    public void snapTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /**
     * Always a 0.6 by 1.8 box standing at the position, whatever the type, unlike the game, which
     * sizes it from the entity's dimensions.
     */
    public AABB getBoundingBox() {
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public float distanceTo(Entity other) {
        return (float) position().distanceTo(other.position());
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    /**
     * Ignores the flag, unlike the game, which stores whether the custom name is always shown.
     */
    public void setCustomNameVisible(boolean visible) {
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean isAlive() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    // Leaves the level for good (or, for a player, for another level), firing ENTITY_UNLOAD there.
    public void remove(RemovalReason reason) {
        if (removalReason != null)
            return;
        removalReason = reason;
        if (level instanceof ServerLevel server)
            server.removeEntity(this);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    // A player back in a level after a dimension change is no longer removed.
    protected void unsetRemoved() {
        removalReason = null;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty())
            return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
