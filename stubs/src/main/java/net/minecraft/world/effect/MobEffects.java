// Stand-in for Minecraft's MobEffects: the effects the mod hands out.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * These are unregistered direct holders here; the game's are registry reference holders.
     */
    public static final Holder<MobEffect> GLOWING = Holder.direct(new MobEffect("glowing"));
    public static final Holder<MobEffect> SLOWNESS = Holder.direct(new MobEffect("slowness"));
    public static final Holder<MobEffect> WEAKNESS = Holder.direct(new MobEffect("weakness"));
    public static final Holder<MobEffect> HUNGER = Holder.direct(new MobEffect("hunger"));

    private MobEffects() {
    }
}
