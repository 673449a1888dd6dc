// Stand-in for Fabric API's ServerPlayerEvents: a player joined, or a respawned player was copied and placed.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    public static final Event<Join> JOIN = new Event<>(ls -> p -> ls.forEach(l -> l.onJoin(p)));
    public static final Event<CopyFrom> COPY_FROM = new Event<>(ls -> (o, n, a) -> ls.forEach(l -> l.copyFromPlayer(o, n, a)));
    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(ls -> (o, n, a) -> ls.forEach(l -> l.afterRespawn(o, n, a)));

    public interface Join {
        void onJoin(ServerPlayer player);
    }

    public interface CopyFrom {
        void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }

    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }

    private ServerPlayerEvents() {
    }
}
