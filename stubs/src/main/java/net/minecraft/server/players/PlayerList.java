// Stand-in for Minecraft's PlayerList: online players, their stats and operators; join, leave and respawn.
package net.minecraft.server.players;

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
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class PlayerList {
    // Where players appear without a respawn point of their own.
    private static final BlockPos SPAWN = new BlockPos(0, 64, 0);

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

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
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter());
    }

    public void op(GameProfile profile) {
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
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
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
}
