// Stand-in for Minecraft's PlaceCommand: /place structure builds a one-piece start from a named template.
package net.minecraft.server.commands;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class PlaceCommand {
    private static final ArgumentType<Identifier> ID = PlaceCommand::readId;
    private static final ArgumentType<Rotation> ROTATION = reader -> {
        String name = reader.readUnquotedString().toUpperCase(Locale.ROOT);
        try {
            return Rotation.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Unknown rotation: " + name.toLowerCase(Locale.ROOT));
        }
    };

    private record Template(Identifier id, BlockPos size, Rotation rotation) {
    }

    // The template the command line named, for the placement under way (none: the default).
    private static Template template;

    // /place structure ID [X Y Z [TEMPLATE SX SY SZ [ROTATION]]]: the game reads the template from the structure's
    // data, which the stand-in lacks, so the line names it (default ID/start, 16x16x16, not turned).
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("place").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("structure").then(argument("structure", ID)
                        .executes(ctx -> place(ctx, BlockPos.containing(ctx.getSource().getPosition().x,
                                ctx.getSource().getPosition().y, ctx.getSource().getPosition().z), null))
                        .then(argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> place(ctx, BlockPosArgument.getBlockPos(ctx, "pos"), null))
                                .then(argument("template", ID).then(argument("size", BlockPosArgument.blockPos())
                                        .executes(ctx -> place(ctx, BlockPosArgument.getBlockPos(ctx, "pos"), Rotation.NONE))
                                        .then(argument("rotation", ROTATION).executes(ctx -> place(ctx,
                                                BlockPosArgument.getBlockPos(ctx, "pos"), ctx.getArgument("rotation", Rotation.class))))))))));
    }

    private static Identifier readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Everything up to the next space is taken as the ID, whereas the game's identifier
        // argument stops at the first character an identifier cannot hold.
        while (reader.canRead() && reader.peek() != ' ')
            reader.skip();
        try {
            return Identifier.parse(reader.getString().substring(start, reader.getCursor()));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(e.getMessage());
        }
    }

    private static int place(CommandContext<CommandSourceStack> ctx, BlockPos pos, Rotation rotation) throws CommandSyntaxException {
        Identifier id = ctx.getArgument("structure", Identifier.class);
        Holder.Reference<Structure> structure = RegistryAccess.SERVER.lookupOrThrow(Registries.STRUCTURE)
                .get(ResourceKey.create(Registries.STRUCTURE, id))
                .orElseThrow(() -> new CommandSyntaxException("There is no structure with type \"" + id + "\""));
        template = rotation == null ? null
                : new Template(ctx.getArgument("template", Identifier.class), BlockPosArgument.getBlockPos(ctx, "size"), rotation);
        return placeStructure(ctx.getSource(), structure, pos);
    }

    // Builds the start and places its pieces; like the game, it records nothing in the chunks.
    public static int placeStructure(CommandSourceStack source, Holder.Reference<Structure> structure, BlockPos pos)
            throws CommandSyntaxException {
        Identifier id = structure.key().identifier();
        Template spec = template != null ? template
                : new Template(Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "/start"), new BlockPos(16, 16, 16), Rotation.NONE);
        // The template is cleared as soon as it is read, so a call to placeStructure that did not
        // come through place gets the default template; the game keeps no such static state
        // between commands.
        template = null;
        StructureStart start = structure.value().generate(pos, spec.id(), spec.rotation(), spec.size());
        if (!start.isValid())
            throw new CommandSyntaxException("Failed to place structure");
        // The stand-in's templates hold no blocks, so placing the pieces changes no block.
        source.sendSuccess(() -> Component.translatableWithFallback("commands.place.structure.success",
                "Generated structure \"%s\" at %s, %s, %s", id.toString(), pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }
}
