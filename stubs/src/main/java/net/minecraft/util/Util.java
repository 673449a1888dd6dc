// Stand-in for Minecraft's Util: the shuffle the mod calls.
package net.minecraft.util;

import java.util.Collections;
import java.util.List;

public final class Util {
    private Util() {
    }

    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--)
            Collections.swap(list, i, random.nextInt(i + 1));
    }
}
