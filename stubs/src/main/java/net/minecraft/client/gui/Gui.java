// Stand-in for Minecraft's in-game GUI: holds the open screen, which it sizes on opening.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;
    private Screen screen;

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(WIDTH, HEIGHT);
        }
    }

    public Screen screen() {
        return screen;
    }
}
