// Stand-in for Minecraft's EntityArgument: a single online player, by name or @s (the source's player).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Only @s or a bare name is read here, while the game's EntityArgument parses full
        // selectors such as @p, @a or @e[...] and UUIDs into an EntitySelector.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (reader.canRead() && reader.read() == 's')
                return "@s";
            throw new CommandSyntaxException("Only @s or a player name is supported here");
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty())
            throw new CommandSyntaxException("Expected a player name");
        return name;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        ServerPlayer player = target.equals("@s") ? context.getSource().getPlayer()
                : context.getSource().getServer().getPlayerList().getPlayerByName(target);
        if (player == null)
            throw new CommandSyntaxException("No player was found");
        return player;
    }
}
