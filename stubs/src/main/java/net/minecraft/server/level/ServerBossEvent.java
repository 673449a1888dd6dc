// Stand-in for Minecraft's ServerBossEvent: a boss bar and the players who see it, shown as they come and go.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    /**
     * Calls show for each newly added player whatever the bar's visibility; the game's
     * ServerBossEvent sends its add packet only while the bar is visible.
     */
    public void addPlayer(ServerPlayer player) {
        if (players.add(player))
            player.show(this);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player))
            player.show(this);
    }

    public void removeAllPlayers() {
        List.copyOf(players).forEach(this::removePlayer);
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
