// Stand-in for Minecraft's Mirror: how a structure template is flipped.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
