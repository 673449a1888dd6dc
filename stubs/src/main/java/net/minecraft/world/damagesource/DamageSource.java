// Stand-in for Minecraft's DamageSource: what killed an entity (a mob, a player, or nothing) and its death message.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity causingEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    // A mob's or a player's attack.
    public static DamageSource attack(LivingEntity attacker) {
        return new DamageSource(attacker instanceof Player ? "player" : "mob", attacker);
    }

    public static DamageSource generic() {
        return new DamageSource("generic", null);
    }

    public static DamageSource genericKill() {
        return new DamageSource("genericKill", null);
    }

    public Entity getEntity() {
        return causingEntity;
    }

    /**
     * Never picks the game's ".item" variant, which names the custom-named weapon the killer
     * holds.
     */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + msgId;
        if (causingEntity != null)
            return Component.translatableWithFallback(key, "%1$s was slain by %2$s", victim.getDisplayName(), causingEntity.getDisplayName());
        return Component.translatableWithFallback(key, msgId.equals("genericKill") ? "%1$s was killed" : "%1$s died", victim.getDisplayName());
    }
}
