// Stand-in for Minecraft's Commands: the server's dispatcher (game commands + CommandRegistrationCallback); runs lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Registers only the place, op, spawnpoint and gamemode commands before the Fabric callback, where
 * the game registers its full command set.
 */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection) {
        PlaceCommand.register(dispatcher);
        // /op PLAYER: the player may use operator commands.
        dispatcher.register(literal("op").requires(hasPermission(LEVEL_ADMINS))
                .then(argument("targets", EntityArgument.player()).executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "targets");
                    ctx.getSource().getServer().getPlayerList().op(target.getGameProfile());
                    ctx.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.op.success",
                            "Made %s a server operator", target.getGameProfile().name()), true);
                    return 1;
                })));
        // /spawnpoint PLAYER X Y Z: where the player respawns.
        dispatcher.register(literal("spawnpoint").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("targets", EntityArgument.player()).then(argument("pos", BlockPosArgument.blockPos()).executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "targets");
                    BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
                    target.setRespawnPosition(new ServerPlayer.RespawnConfig(new ServerPlayer.RespawnData(
                            GlobalPos.of(target.level().dimension(), pos))), false);
                    ctx.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.spawnpoint.success.single",
                            "Set spawn point to %s, %s, %s in %s for %s", pos.getX(), pos.getY(), pos.getZ(),
                            target.level().dimension().identifier().toString(), target.getGameProfile().name()), true);
                    return 1;
                }))));
        // /gamemode MODE [PLAYER]: creative players break anything; spectators only watch.
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(hasPermission(LEVEL_GAMEMASTERS));
        for (GameType mode : GameType.values())
            gamemode.then(literal(mode.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> setGameMode(ctx.getSource(), ctx.getSource().getPlayerOrException(), mode))
                    .then(argument("target", EntityArgument.player())
                            .executes(ctx -> setGameMode(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), mode))));
        dispatcher.register(gamemode);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {
        }, selection);
    }

    /**
     * Always sends the other-player message, even when the target is the source's own player,
     * where the game sends a separate message for oneself.
     */
    private static int setGameMode(CommandSourceStack source, ServerPlayer player, GameType mode) {
        player.setGameMode(mode);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.gamemode.success.other", "Set %s's game mode to %s",
                player.getGameProfile().name(), mode.name().toLowerCase(Locale.ROOT)), true);
        return 1;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    // Runs a command line (a leading slash is dropped); a syntax error or a failure is told to the source.
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.translatableWithFallback("command.failed",
                    "An unexpected error occurred trying to execute that command"));
        }
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
