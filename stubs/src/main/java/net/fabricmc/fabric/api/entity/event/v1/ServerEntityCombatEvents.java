// Stand-in for Fabric API's ServerEntityCombatEvents: an entity killed another.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ServerEntityCombatEvents {
    public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY =
            new Event<>(ls -> (w, e, k, s) -> ls.forEach(l -> l.afterKilledOtherEntity(w, e, k, s)));

    public interface AfterKilledOtherEntity {
        void afterKilledOtherEntity(ServerLevel world, Entity entity, LivingEntity killedEntity, DamageSource source);
    }

    private ServerEntityCombatEvents() {
    }
}
