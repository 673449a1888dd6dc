// Stand-in for Minecraft's LivingEntity: attributes, health, equipment, effects, kill credit and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Builds attribute instances from the entity type's base values, starts at full health and runs
 * death in one call.
 */
public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public final List<MobEffectInstance> effects = new ArrayList<>();
    private float health;
    private LivingEntity lastHurtByMob;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        type.attributes().forEach((attribute, base) -> attributes.put(attribute, new AttributeInstance(attribute, base)));
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public float getMaxHealth() {
        return (float) attributes.get(Attributes.MAX_HEALTH).getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /**
     * Appends each effect, even a repeat; the game merges it with an existing one of that kind.
     */
    public boolean addEffect(MobEffectInstance effect) {
        return effects.add(effect);
    }

    public LivingEntity getKillCredit() {
        return lastHurtByMob;
    }

    public void kill(ServerLevel level) {
        // Calls die directly; the game instead deals generic kill damage.
        die(DamageSource.genericKill());
    }

    // Death as the game orders it: the killer is credited, drops fall, then AFTER_DEATH.
    public void die(DamageSource source) {
        if (health <= 0 || isRemoved() || !(level instanceof ServerLevel server))
            return;
        health = 0;
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this)
            lastHurtByMob = attacker;
        dropAllDeathLoot(server, source);
        LivingEntity credit = getKillCredit();
        if (credit != null)
            credit.awardKillScore(this, source);
        if (source.getEntity() != null)
            ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(server, source.getEntity(), this, source);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        afterDeath();
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    protected void awardKillScore(LivingEntity killed, DamageSource source) {
    }

    // A dead mob leaves the level; a dead player stays until it respawns.
    protected void afterDeath() {
        // Removes the entity at once; the game waits for the death animation ticks.
        remove(RemovalReason.KILLED);
    }
}
