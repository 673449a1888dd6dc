package io.github.quavetix.bloodline.mixin;

import io.github.quavetix.bloodline.Lineages;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When no other tab list name is set, the name from {@link Lineages#displayName} is used.
 * If that is null as well, the vanilla name stays.
 */
@Mixin(ServerPlayer.class)
abstract class ServerPlayerMixin {

    @Inject(method = "getTabListDisplayName", at = @At("RETURN"), cancellable = true)
    private void bloodline$useFamilyName(CallbackInfoReturnable<Component> cir) {
        // A name set elsewhere wins. Only a null result is replaced.
        if (cir.getReturnValue() != null) {
            return;
        }
        ServerPlayer self = (ServerPlayer) (Object) this;
        Component name = Lineages.displayName(self, null);
        // A null from displayName leaves the null in place, so the vanilla name stays.
        if (name != null) {
            cir.setReturnValue(name);
        }
    }
}
