// Stand-in for Fabric API's ServerEntityEvents: an entity added to or removed from a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(ls -> (e, w) -> ls.forEach(l -> l.onLoad(e, w)));
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(ls -> (e, w) -> ls.forEach(l -> l.onUnload(e, w)));

    public interface Load {
        void onLoad(Entity entity, ServerLevel world);
    }

    public interface Unload {
        void onUnload(Entity entity, ServerLevel world);
    }

    private ServerEntityEvents() {
    }
}
