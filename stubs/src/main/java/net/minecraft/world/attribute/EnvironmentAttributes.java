// Stand-in for Minecraft's EnvironmentAttributes: the moon phase, which follows the day count.
package net.minecraft.world.attribute;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.MoonPhase;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<MoonPhase> MOON_PHASE = new EnvironmentAttribute<>(
            level -> MoonPhase.values()[(int) (((ServerLevel) level).getDayTime() / 24000L % MoonPhase.COUNT)]);

    private EnvironmentAttributes() {
    }
}
