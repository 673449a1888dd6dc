// Stand-in for Minecraft's book page-turn arrow button (23x13).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

public class PageButton extends Button {
    private final boolean isForward;
    private final boolean playTurnSound;

    public PageButton(int x, int y, boolean isForward, Button.OnPress onPress, boolean playTurnSound) {
        super(x, y, 23, 13, onPress);
        this.isForward = isForward;
        this.playTurnSound = playTurnSound;
    }

    @Override
    protected void playDownSound(Minecraft minecraft) {
        // When playTurnSound is false nothing plays here, whereas Minecraft's button plays the
        // usual click.
        if (playTurnSound) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
        }
    }

    @Override
    protected Identifier sprite(boolean hovered) {
        return Identifier.withDefaultNamespace("widget/page_" + (isForward ? "forward" : "backward")
                + (hovered ? "_highlighted" : ""));
    }
}
