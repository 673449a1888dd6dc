// Stand-in for Minecraft's client: the one local client of this process, attached to one server player.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public LocalPlayer player;
    public final List<ClickEvent> clickEvents = new ArrayList<>();
    private final SoundManager soundManager = new SoundManager();

    public static Minecraft getInstance() {
        return instance;
    }

    // Called by the host when a player joins with the mod: the client shows what that player sees,
    // runs commands as them and reads their hands. Returns whether this is the process's first client,
    // whose start runs the client entrypoints.
    public static boolean create(UUID id, Consumer<String> commands,
            Function<InteractionHand, ItemStack> hands) {
        boolean first = instance == null;
        instance = new Minecraft();
        instance.player = new LocalPlayer(instance, id, commands, hands);
        return first;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public void tick() {
        if (gui.screen() != null) {
            gui.screen().tick();
        }
    }

    // One frame of the open screen with the mouse at (mouseX, mouseY); the result holds what was drawn.
    public GuiGraphicsExtractor render(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractBackground(graphics, mouseX, mouseY, 0);
            screen.extractRenderState(graphics, mouseX, mouseY, 0);
        }
        return graphics;
    }

    // The mouse moves to the point (a frame is drawn there), then the left button is pressed.
    public boolean click(int x, int y) {
        render(x, y);
        Screen screen = gui.screen();
        return screen != null && screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    public boolean key(int sdlKey) {
        Screen screen = gui.screen();
        return screen != null && screen.keyPressed(new KeyEvent(sdlKey, 0, 0));
    }
}
