/*
 * Checks the heir window that follows dieAndRespawn with a zombie: nothing is shown after 19
 * server ticks, and the window appears on the 20th. A join with the extra true flag gets a
 * ScrollScreen, and a plain join gets a dialog titled "Choose an Heir".
 */
package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.client.ScrollScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;

import org.junit.jupiter.api.Test;

class WindowTest extends GameTest {

    @Test
    void heirOfferReachesAPlainClientAsADialogAndAModdedOneAsAScroll() {
        ServerPlayer ada = dieAndRespawn(join("Ada", true), EntityTypes.ZOMBIE);
        server.tick(19);
        assertNull(Minecraft.getInstance().gui.screen());

        server.tick(1);
        assertInstanceOf(ScrollScreen.class, Minecraft.getInstance().gui.screen());
        String drawn = ClientScreenTest.texts();
        // Each candidate of the lineage must appear in the drawn text as its name, a line break,
        // "Generation II" and another line break.
        lineage(ada).candidates.forEach(child -> assertTrue(drawn.contains(child.name() + "\nGeneration II\n"), drawn));
        assertTrue(drawn.endsWith("Close this to choose later in your chronicle."), drawn);
    }

    @Test
    void delayedWindowIsNeverShownToAPlayerWhoLeft() {
        ServerPlayer bob = dieAndRespawn(join("Bob"), EntityTypes.ZOMBIE);
        server.getPlayerList().remove(bob);
        server.tick(20);
        assertNull(bob.dialog);

        // The window comes 20 ticks after the rejoin, not 20 ticks after the death.
        ServerPlayer back = join("Bob");
        server.tick(19);
        assertNull(back.dialog);
        server.tick(1);
        assertEquals("Choose an Heir", back.dialog.value().common().title().getString());
    }
}
