/*
 * Keeps heirloom stacks out of Inventory.dropAll: the HEAD injection moves each non-empty slot
 * that Heirlooms.keptOnDeath accepts into an array, and the RETURN injection writes them back to
 * the same slots, so the two run as a pair around one call.
 */
package io.github.quavetix.bloodline.mixin;

import io.github.quavetix.bloodline.Heirlooms;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A heirloom is not dropped when its holder dies: it stays in the holder's inventory. The mixin
 * hides those slots from {@code Inventory.dropAll} and puts them back once the items are dropped.
 */
@Mixin(Inventory.class)
abstract class InventoryMixin {

    @Shadow
    @Final
    public Player player;

    @Unique
    private ItemStack[] bloodline$kept;

    @Inject(method = "dropAll", at = @At("HEAD"))
    private void bloodline$holdBackHeirlooms(CallbackInfo ci) {
        Inventory self = (Inventory) (Object) this;

        // Sized to the whole container so index i stands for slot i; a null entry means that slot
        // was left alone.
        bloodline$kept = new ItemStack[self.getContainerSize()];
        for (int i = 0; i < bloodline$kept.length; i++) {
            ItemStack stack = self.getItem(i);
            if (!stack.isEmpty() && Heirlooms.keptOnDeath(player, stack)) {
                bloodline$kept[i] = stack;
                // Emptying the slot is what hides the stack from the drop.
                self.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    @Inject(method = "dropAll", at = @At("RETURN"))
    private void bloodline$restoreHeirlooms(CallbackInfo ci) {
        Inventory self = (Inventory) (Object) this;
        for (int i = 0; i < bloodline$kept.length; i++) {
            if (bloodline$kept[i] != null) {
                self.setItem(i, bloodline$kept[i]);
            }
        }
        // Cleared so the next dropAll starts from a fresh array.
        bloodline$kept = null;
    }
}
