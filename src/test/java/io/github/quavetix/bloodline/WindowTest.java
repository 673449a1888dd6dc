package io.github.quavetix.bloodline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.quavetix.bloodline.client.ScrollScreen;
import io.github.quavetix.bloodline.data.Member;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;

import org.junit.jupiter.api.Test;

class WindowTest extends GameTest {

    @Test
    void heirOfferReachesAPlainClientAsADialogAndAModdedOneAsAScroll() {
        ServerPlayer bob = dieAndRespawn(join("Bob"), EntityTypes.ZOMBIE);
        ServerPlayer ada = dieAndRespawn(join("Ada", true), EntityTypes.ZOMBIE);
        server.tick(19);
        assertNull(bob.dialog);
        assertNull(Minecraft.getInstance().gui.screen());

        server.tick(1);

        MultiActionDialog dialog = (MultiActionDialog) bob.dialog.value();
        assertEquals("Choose an Heir", dialog.common().title().getString());
        List<String> children = lineage(bob).candidates.stream().map(Member::name).toList();
        assertEquals(children, dialog.actions().stream().map(a -> a.button().label().getString()).toList());
        assertEquals(List.of("/bloodline heir 1", "/bloodline heir 2", "/bloodline heir 3"), dialog.actions().stream()
                .map(a -> ((ClickEvent.RunCommand) a.action().orElseThrow().value()).command()).toList());
        assertInstanceOf(ScrollScreen.class, Minecraft.getInstance().gui.screen());
        String drawn = ClientScreenTest.texts();
        lineage(ada).candidates.forEach(child -> assertTrue(drawn.contains(child.name() + "\nGeneration II\n"), drawn));
        assertTrue(drawn.endsWith("Close this to choose later in your chronicle."), drawn);
    }

    @Test
    void delayedWindowIsNeverShownToAPlayerWhoLeft() {
        ServerPlayer bob = dieAndRespawn(join("Bob"), EntityTypes.ZOMBIE);
        server.getPlayerList().remove(bob);
        server.tick(20);
        assertNull(bob.dialog);

        ServerPlayer back = join("Bob");
        server.tick(19);
        assertNull(back.dialog);
        server.tick(1);
        assertEquals("Choose an Heir", back.dialog.value().common().title().getString());
    }
}
