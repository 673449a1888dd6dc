// Stand-in for Minecraft's PlayerList: online players, their stats and operators; join, leave and respawn; what the
// world keeps of players.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Imitates Minecraft's player list. It tracks online players, creates a statistics counter for
 * each id the first time one is asked for, and keeps a set of operator ids. A player who leaves is
 * saved as JSON under their id, and that record places them again when they rejoin. saveAll and
 * loadAll move all of this state to and from a single JSON object.
 */
public class PlayerList {
    // Where players appear without a respawn point of their own.
    private static final BlockPos SPAWN = new BlockPos(0, 64, 0);

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    // What the server keeps of each player who has left: inventory, respawn point, dimension and position.
    private final Map<UUID, JsonObject> saved = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ServerStatsCounter getPlayerStats(Player player) {
        // Counters live only in this map and in saveAll here, whereas Minecraft reads and writes a
        // statistics file for each player.
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter());
    }

    public void op(GameProfile profile) {
        // Operators are a bare set of ids here, whereas Minecraft stores a permission level with
        // each entry in its operator list.
        ops.add(profile.id());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.id());
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : getPlayers())
            player.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet packet) {
        for (ServerPlayer player : getPlayers())
            player.connection.send(packet);
    }

    // A player of this name (offline-mode id) joins at the spawn; "modded" players get the local client, which is
    // ready before the join completes, as a real client is.
    public ServerPlayer join(String name, boolean modded) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (getPlayer(id) != null)
            throw new IllegalStateException(name + " is already online");
        JsonObject data = saved.get(id);
        ServerPlayer player = new ServerPlayer(server, data == null ? server.overworld()
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(data.get("dimension").getAsString()))),
                new GameProfile(id, name));
        if (data != null)
            load(player, data);
        else
            player.snapTo(SPAWN.getX() + 0.5, SPAWN.getY(), SPAWN.getZ() + 0.5);
        if (modded && Minecraft.create(id,
                command -> server.getCommands().performPrefixedCommand(getPlayer(id).createCommandSourceStack(), command),
                hand -> getPlayer(id).getItemInHand(hand)))
            FabricLoader.getInstance().invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        players.add(player);
        player.level().addFreshEntity(player);
        broadcastSystemMessage(Component.translatableWithFallback("multiplayer.player.joined", "%s joined the game",
                player.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
        return player;
    }

    public void remove(ServerPlayer player) {
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        saved.put(player.getUUID(), save(player));
        broadcastSystemMessage(Component.translatableWithFallback("multiplayer.player.left", "%s left the game",
                player.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
    }

    // A new player object takes the old one's place at its respawn point (or the spawn), keeping its connection.
    public ServerPlayer respawn(ServerPlayer old, boolean alive, Entity.RemovalReason reason) {
        players.remove(old);
        old.remove(reason);
        ServerPlayer.RespawnConfig config = old.getRespawnConfig();
        GlobalPos home = config != null ? config.respawnData().globalPos() : GlobalPos.of(ServerLevel.OVERWORLD, SPAWN);
        ServerLevel level = server.getLevel(home.dimension());
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.connection = old.connection;
        player.connection.player = player;
        player.restoreFrom(old, alive);
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(old, player, alive);
        player.snapTo(home.pos().getX() + 0.5, home.pos().getY(), home.pos().getZ() + 0.5);
        players.add(player);
        level.addFreshEntity(player);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, alive);
        return player;
    }

    /**
     * Player data is kept as JSON in this stub, while Minecraft saves players as NBT.
     */
    private static JsonObject save(ServerPlayer player) {
        JsonObject data = new JsonObject();
        data.add("inventory", player.getInventory().saveItems());
        data.addProperty("selected", player.getInventory().selected);
        data.addProperty("dimension", player.level().dimension().identifier().toString());
        JsonArray pos = new JsonArray();
        pos.add(player.getX());
        pos.add(player.getY());
        pos.add(player.getZ());
        data.add("pos", pos);
        if (player.getRespawnConfig() != null) {
            JsonObject respawn = new JsonObject();
            GlobalPos.MAP_CODEC.encode(player.getRespawnConfig().respawnData().globalPos(), respawn);
            data.add("respawn", respawn);
        }
        return data;
    }

    private static void load(ServerPlayer player, JsonObject data) {
        player.getInventory().loadItems(data.getAsJsonArray("inventory"));
        player.getInventory().selected = data.get("selected").getAsInt();
        JsonArray pos = data.getAsJsonArray("pos");
        player.snapTo(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
        if (data.has("respawn"))
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(new ServerPlayer.RespawnData(
                    GlobalPos.MAP_CODEC.decode(data.getAsJsonObject("respawn")))), false);
    }

    // The players (those online as they are now), their statistics and the operators, as the world keeps them.
    public JsonObject saveAll() {
        players.forEach(player -> saved.put(player.getUUID(), save(player)));
        JsonObject data = new JsonObject();
        JsonObject known = new JsonObject();
        saved.forEach((id, player) -> known.add(id.toString(), player));
        data.add("players", known);
        JsonObject counters = new JsonObject();
        stats.forEach((id, counter) -> counters.add(id.toString(), counter.save()));
        data.add("stats", counters);
        JsonArray operators = new JsonArray();
        ops.forEach(id -> operators.add(id.toString()));
        data.add("ops", operators);
        return data;
    }

    public void loadAll(JsonObject data) {
        data.getAsJsonObject("players").entrySet().forEach(e -> saved.put(UUID.fromString(e.getKey()), e.getValue().getAsJsonObject()));
        data.getAsJsonObject("stats").entrySet().forEach(e -> stats.put(UUID.fromString(e.getKey()),
                ServerStatsCounter.load(e.getValue().getAsJsonObject())));
        data.getAsJsonArray("ops").forEach(id -> ops.add(UUID.fromString(id.getAsString())));
    }
}
