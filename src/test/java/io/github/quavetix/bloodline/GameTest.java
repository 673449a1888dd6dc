package io.github.quavetix.bloodline;

import static java.util.stream.Collectors.joining;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.Lineage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server on a fresh world, with the mod loaded from fabric.mod.json as the game
 * loads it, and drives players through the host's own actions.
 */
abstract class GameTest {
    private static int serial;

    @TempDir
    Path dir;
    MinecraftServer server;
    private final Map<String, String> names = new HashMap<>();

    @BeforeEach
    void startServer() {
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        server = MinecraftServer.start(dir.resolve("world"));
    }

    @AfterEach
    void stopServer() {
        server.stopServer();
    }

    /** Stops the server and starts a new one on the same world. */
    void restart() {
        server.stopServer();
        server = MinecraftServer.start(dir.resolve("world"));
    }

    /**
     * Sets entries of one section of config/bloodline.json, as a server owner edits the file, and
     * restarts so the server reads them.
     */
    void configure(String section, String entries) throws IOException {
        Path file = dir.resolve("config/bloodline.json");
        JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonParser.parseString(entries).getAsJsonObject().entrySet()
                .forEach(e -> config.getAsJsonObject(section).add(e.getKey(), e.getValue()));
        Files.writeString(file, config.toString());
        restart();
    }

    ServerPlayer join(String name) {
        return join(name, false);
    }

    /**
     * The mod keeps some per-player state in memory for the whole process, so each test's players
     * get names (and ids) of their own; the same name within one test is the same player.
     */
    ServerPlayer join(String name, boolean modded) {
        return server.getPlayerList().join(names.computeIfAbsent(name, n -> n + ++serial), modded);
    }

    /** A player joins and is made an operator; what they were told so far is cleared. */
    ServerPlayer operator(String name) {
        ServerPlayer player = join(name);
        server.runCommand("/op " + player.getGameProfile().name());
        chat(player);
        return player;
    }

    /** The member accepts the head's invitation, keeping their line. */
    static void joinHouse(ServerPlayer head, ServerPlayer member) {
        head.runCommand("/bloodline invite " + member.getGameProfile().name());
        member.runCommand("/bloodline accept keep");
    }

    /** What the player was told since the last call, one message a line. */
    static String chat(ServerPlayer player) {
        String text = player.messages.stream().map(Component::getString).collect(joining("\n"));
        player.messages.clear();
        return text;
    }

    static Lineage lineage(ServerPlayer player) {
        return BloodlineState.get(player.level().getServer()).get(player.getUUID());
    }

    /** The player is killed by a new mob of that type, then respawns as a new player object. */
    static ServerPlayer dieAndRespawn(ServerPlayer player, EntityType<?> killer) {
        LivingEntity mob = (LivingEntity) killer.create(player.level(), EntitySpawnReason.EVENT);
        mob.snapTo(player.getX() + 1, player.getY(), player.getZ());
        player.die(DamageSource.attack(mob));
        return player.respawn();
    }
}
