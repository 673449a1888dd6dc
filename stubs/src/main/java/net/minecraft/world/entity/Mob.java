// Stand-in for Minecraft's Mob: a living entity; spawn settings, targets and AI switches are inert.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;

/**
 * Returns spawn data unchanged; unlike the game's Mob, every setter here does nothing.
 */
public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public Object finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, EntitySpawnReason reason, Object groupData) {
        return groupData;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
    }

    public void setPersistenceRequired() {
    }

    public void setNoAi(boolean noAi) {
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
    }

    public void setTarget(LivingEntity target) {
    }
}
