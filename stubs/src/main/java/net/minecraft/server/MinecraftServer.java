// Stand-in for Minecraft's server: three dimensions on a world folder, players, commands, saved data and ticks.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage;
    private final Commands commands;
    private int tickCount;
    // Receives everything the game shows a player (a null player: the console); the console prints it.
    public BiConsumer<ServerPlayer, Object> display = (player, shown) -> {
    };

    private MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, "plains"));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, "nether_wastes"));
        levels.put(Level.END, new ServerLevel(this, Level.END, "the_end"));
        this.commands = new Commands(Commands.CommandSelection.DEDICATED);
    }

    // Starts a server on the world folder: the mods' main entrypoints run first (once per process), the commands
    // are built, the level time, blocks and players are read back, then SERVER_STARTING fires.
    public static MinecraftServer start(Path worldFolder) {
        FabricLoader.getInstance().invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        MinecraftServer server = new MinecraftServer(worldFolder);
        Path levelFile = worldFolder.resolve("level.json");
        try {
            if (Files.exists(levelFile)) {
                JsonObject data = JsonParser.parseString(Files.readString(levelFile)).getAsJsonObject();
                server.overworld().setGameTime(data.get("gameTime").getAsLong());
                server.overworld().setDayTime(data.get("dayTime").getAsLong());
                server.gameRules.set(GameRules.KEEP_INVENTORY, data.get("keepInventory").getAsBoolean());
                server.levels.forEach((key, level) -> level.load(data.getAsJsonObject("dimensions")
                        .getAsJsonObject(key.identifier().toString())));
                server.playerList.loadAll(data.getAsJsonObject("players"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        return server;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.SERVER;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getProfilePermissions(GameProfile profile) {
        // Every operator gets level 4 and everyone else gets 0; the game instead returns the level
        // recorded for that operator in its op list, which can be lower than 4.
        return playerList.isOp(profile) ? 4 : 0;
    }

    // The console: an operator whose feedback goes to the display.
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4, message -> display.accept(null, message));
    }

    public void runCommand(String command) {
        commands.performPrefixedCommand(createCommandSourceStack(), command);
    }

    // One tick: the count, the levels (time and entities), then END_SERVER_TICK; the local client ticks after.
    public void tickServer() {
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        // The local client ticks inside the server tick, on the same thread and in step with it,
        // whereas the game runs the client in its own loop.
        if (Minecraft.getInstance() != null)
            Minecraft.getInstance().tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++)
            tickServer();
    }

    // Writes the dirty saved data, the level time, the levels' blocks and structures and the players.
    public void saveAll() {
        dataStorage.saveAndJoin();
        JsonObject data = new JsonObject();
        data.addProperty("gameTime", overworld().getGameTime());
        data.addProperty("dayTime", overworld().getDayTime());
        data.addProperty("keepInventory", gameRules.get(GameRules.KEEP_INVENTORY));
        JsonObject dimensions = new JsonObject();
        levels.forEach((key, level) -> dimensions.add(key.identifier().toString(), level.save()));
        data.add("dimensions", dimensions);
        data.add("players", playerList.saveAll());
        try {
            Files.createDirectories(worldFolder);
            // The whole world goes into a single JSON file, whereas the game writes level.dat and
            // region files in NBT.
            Files.writeString(worldFolder.resolve("level.json"), data.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Players leave, then everything is saved.
    public void stopServer() {
        playerList.getPlayers().forEach(playerList::remove);
        saveAll();
    }
}
