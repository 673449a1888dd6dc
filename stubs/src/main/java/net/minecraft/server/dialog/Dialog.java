// Stand-in for Minecraft's Dialog: a window the server asks a vanilla client to show.
package net.minecraft.server.dialog;

public interface Dialog {
    CommonDialogData common();
}
