// Stand-in for Minecraft's MenuType: the one-row chest menu layout.
package net.minecraft.world.inventory;

public final class MenuType {
    public static final MenuType GENERIC_9x1 = new MenuType();
    public static final MenuType GENERIC_9x3 = new MenuType();

    private MenuType() {
    }
}
