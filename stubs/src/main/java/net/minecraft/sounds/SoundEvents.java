// Stand-in for Minecraft's SoundEvents: the sounds the mod plays (some as holders, as in the game).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = event("block.amethyst_block.resonate");
    public static final SoundEvent BEACON_ACTIVATE = event("block.beacon.activate");
    public static final SoundEvent BELL_BLOCK = event("block.bell.use");
    public static final SoundEvent BELL_RESONATE = event("block.bell.resonate");
    public static final SoundEvent BOOK_PAGE_TURN = event("item.book.page_turn");
    public static final SoundEvent UI_BUTTON_CLICK = event("ui.button.click");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = event("ui.toast.challenge_complete");
    public static final SoundEvent VILLAGER_YES = event("entity.villager.yes");
    public static final SoundEvent WITHER_SPAWN = event("entity.wither.spawn");
    public static final SoundEvent ZOMBIE_VILLAGER_CONVERTED = event("entity.zombie_villager.converted");
    public static final Holder<SoundEvent> SOUL_ESCAPE = Holder.direct(event("particle.soul_escape"));
    public static final Holder<SoundEvent> RAID_HORN = Holder.direct(event("event.raid.horn"));

    private SoundEvents() {
    }

    /**
     * Makes a bare event that no registry holds, unlike the game, where each sound event is
     * registered under its id.
     */
    private static SoundEvent event(String path) {
        return new SoundEvent(Identifier.withDefaultNamespace(path));
    }
}
