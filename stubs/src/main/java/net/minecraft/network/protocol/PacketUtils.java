// Stand-in for Minecraft's PacketUtils: the stand-in runs on one thread, so a packet is always on the right one.
package net.minecraft.network.protocol;

public final class PacketUtils {
    private PacketUtils() {
    }

    // The game hands a packet met on the network thread to the listener's thread and stops its handler there.
    public static void ensureRunningOnSameThread(Packet packet, Object listener, Object thread) {
    }
}
