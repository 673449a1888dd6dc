/*
 * Builds the Brigadier tree for /bloodline and routes each subcommand to static calls on the
 * family, house, event, quest and chronicle classes. Most handlers take the calling player from
 * the source, look up the lineage through lineageOf, and return 0 when that lookup or a check
 * fails and 1 otherwise. The admin and debug branches need gamemaster permission, while info, tree
 * and renameHouse are helpers kept here. info and tree only read the lineage; renameHouse and
 * several debug handlers change shared lineage or house state, then record it, refresh names or
 * mark the data dirty.
 */
package io.github.quavetix.bloodline;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.quavetix.bloodline.data.Ancestor;
import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Member;
import io.github.quavetix.bloodline.data.Quest;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the {@code /bloodline} command tree.
 */
final class BloodlineCommands {

    /**
     * Upper bound on a house name's length after trimming and after the leading "House " is
     * stripped; it is also passed into the invalid-name message so the player sees the limit.
     */
    private static final int MAX_HOUSE_LENGTH = 20;

    private BloodlineCommands() {}

    /**
     * Must be called with the server's dispatcher; every handler that uses getPlayerOrException
     * throws CommandSyntaxException for non-player sources such as the console, and Brigadier
     * reports that as a command error.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Running bare /bloodline shows the caller's own info. The info literal itself has no
        // executes, so it needs a player argument, whereas tree works both with and without one.
        d.register(literal("bloodline")
                .executes(ctx -> info(ctx.getSource(), ctx.getSource().getPlayerOrException()))

                .then(literal("info").then(argument("player", EntityArgument.player())
                        .executes(ctx -> info(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(literal("tree")
                        .executes(ctx -> tree(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(argument("player", EntityArgument.player())
                                .executes(ctx -> tree(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(literal("invite").then(argument("player", EntityArgument.player()).executes(ctx -> {
                    // These pass-through handlers return 1 whatever Houses does; any success or
                    // failure message has to come from Houses itself.
                    Houses.invite(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"));
                    return 1;
                })))
                .then(literal("accept")
                        .then(literal("keep").executes(ctx -> {
                            Houses.accept(ctx.getSource().getPlayerOrException(), true);
                            return 1;
                        }))
                        .then(literal("fresh").executes(ctx -> {
                            Houses.accept(ctx.getSource().getPlayerOrException(), false);
                            return 1;
                        })))
                .then(literal("decline").executes(ctx -> {
                    Houses.decline(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(literal("leave").executes(ctx -> {
                    Houses.leave(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(literal("remove").then(argument("player", EntityArgument.player()).executes(ctx -> {
                    Houses.remove(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"));
                    return 1;
                })))
                .then(literal("head").then(argument("player", EntityArgument.player()).executes(ctx -> {
                    Houses.makeHead(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"));
                    return 1;
                })))
                .then(literal("heir").then(argument("child", IntegerArgumentType.integer(1, Heirs.MAX_CHOICES))
                        .executes(ctx -> {
                            Heirs.choose(ctx.getSource().getPlayerOrException(),
                                    IntegerArgumentType.getInteger(ctx, "child"));
                            return 1;
                        })))
                .then(literal("event")
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // Passes the lineage straight from Lineages.get without the lineageOf
                            // check, so no no-family message is sent here and show receives
                            // whatever get returns, null included.
                            FamilyEvents.show(player, Lineages.get(player));
                            return 1;
                        })
                        .then(literal("accept").executes(ctx -> {
                            FamilyEvents.answer(ctx.getSource().getPlayerOrException(), true);
                            return 1;
                        }))
                        .then(literal("decline").executes(ctx -> {
                            FamilyEvents.answer(ctx.getSource().getPlayerOrException(), false);
                            return 1;
                        })))
                .then(literal("sacrifice")
                        .executes(ctx -> {
                            Sacrifice.request(ctx.getSource().getPlayerOrException());
                            return 1;
                        })
                        .then(literal("confirm").executes(ctx -> {
                            Sacrifice.confirm(ctx.getSource().getPlayerOrException());
                            return 1;
                        })))
                .then(literal("quests").executes(ctx -> {
                    var player = ctx.getSource().getPlayerOrException();
                    Lineage lineage = lineageOf(ctx.getSource(), player);
                    if (lineage == null) return 0;
                    Quests.show(player, lineage);
                    return 1;
                }))
                .then(literal("oath")
                        .executes(ctx -> {
                            // With no argument, heads of houses that can still swear get the oath
                            // offer, and everyone else gets the current oath summary in gold.
                            var player = ctx.getSource().getPlayerOrException();
                            Lineage lineage = lineageOf(ctx.getSource(), player);
                            if (lineage == null) return 0;
                            if (Questlines.canSwear(lineage.house)) {
                                Questlines.offerOath(player, lineage);
                            } else {
                                ctx.getSource().sendSuccess(
                                        () -> Questlines.oathSummary(lineage).withStyle(ChatFormatting.GOLD), false);
                            }
                            return 1;
                        })
                        .then(argument("oath", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // These are only tab-completion hints; StringArgumentType.word
                                    // accepts any single word, and Questlines.swear alone decides
                                    // whether it is valid.
                                    for (String id : new String[] {"sword", "deep", "hearth"}) b.suggest(id);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    var player = ctx.getSource().getPlayerOrException();
                                    Lineage lineage = lineageOf(ctx.getSource(), player);
                                    if (lineage == null) return 0;
                                    // The checks run in order: the house can still swear, the
                                    // caller is its head, and swear accepts the id. The first one
                                    // that fails sends its message and returns 0, so the chronicle
                                    // is only reopened after a successful oath.
                                    if (!Questlines.canSwear(lineage.house)) {
                                        ctx.getSource().sendFailure(Text.t("command.oath.already",
                                                lineage.house.name));
                                        return 0;
                                    }
                                    if (!lineage.isHead(player.getUUID())) {
                                        ctx.getSource().sendFailure(Text.t("command.oath.head_only",
                                                lineage.house.name));
                                        return 0;
                                    }
                                    if (!Questlines.swear(player, lineage,
                                            StringArgumentType.getString(ctx, "oath"))) {
                                        ctx.getSource().sendFailure(Text.t("command.oath.not_available",
                                                lineage.house.name));
                                        return 0;
                                    }
                                    Chronicle.reopen(player);
                                    return 1;
                                })))
                .then(literal("admin").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(literal("reset")
                                .then(argument("player", EntityArgument.player()).executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    // Unlike lineageOf, this returns 0 without a message when the
                                    // target has no family.
                                    Lineage lineage = Lineages.get(target);
                                    if (lineage == null) return 0;
                                    var server = target.level().getServer();
                                    // Detaching has to happen while the lineage is still loaded,
                                    // because it needs the house and the current member's name.
                                    // Only then is the stored entry removed and the join path run
                                    // again against a player who no longer has one.
                                    Houses.detach(server, lineage.house, target.getUUID(), lineage.current.name());
                                    BloodlineState.get(server).remove(target.getUUID());
                                    Lineages.onJoin(target);
                                    ctx.getSource().sendSuccess(
                                            () -> Text.t("command.reset", target.getGameProfile().name()), true);
                                    return 1;
                                }))))
                // ── Debug: operator tooling for testing. ──────
                .then(literal("debug").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(literal("crypt")
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // describe gives an empty Optional when the caller has no crypt, and
                            // reset below gives false in the same case, so both report the same
                            // no-crypt message.
                            Optional<Component> description = Crypts.describe(player);
                            if (description.isEmpty()) {
                                ctx.getSource().sendFailure(Text.t("command.crypt.none"));
                                return 0;
                            }
                            ctx.getSource().sendSuccess(description::get, false);
                            return 1;
                        })
                        .then(literal("reset").executes(ctx -> {
                            if (!Crypts.reset(ctx.getSource().getPlayerOrException())) {
                                ctx.getSource().sendFailure(Text.t("command.crypt.none"));
                                return 0;
                            }
                            ctx.getSource().sendSuccess(() -> Text.t("command.crypt.reset"), true);
                            return 1;
                        })))
                .then(literal("age").executes(ctx -> {
                    var player = ctx.getSource().getPlayerOrException();
                    Lineage lineage = lineageOf(ctx.getSource(), player);
                    if (lineage == null) return 0;
                    Member current = lineage.current;
                    // Backdates the birth snapshot so the played time since
                    // birth exceeds the brief life.
                    HashMap<String, Integer> aged =
                            new HashMap<>(current.statsAtBirth());
                    // briefLifeMinutes is turned into ticks at 1200 per minute, plus one so the
                    // gap is strictly greater. For example, with 10 minutes, lived is 12001; with
                    // current play_time 50000 the stored birth value becomes 37999, and 50000
                    // minus 37999 is 12001, above the 12000-tick brief life.
                    int lived = BloodlineConfig.get().families.briefLifeMinutes
                            * 1200 + 1;
                    aged.put("play_time", Epithets.snapshot(player)
                            .getOrDefault("play_time", 0) - lived);
                    // The current member is rebuilt with the same name, generation, traits and
                    // born day but the altered snapshot. markDirty then has the change saved.
                    lineage.current = new Member(current.name(), current.generation(),
                            current.traits(), current.bornDay(), aged);
                    Lineages.markDirty(player.level().getServer());
                    ctx.getSource().sendSuccess(
                            () -> Text.t("command.aged", current.name()), false);
                    return 1;
                }))
                .then(literal("complete").executes(ctx -> {
                    var player = ctx.getSource().getPlayerOrException();
                    Lineage lineage = lineageOf(ctx.getSource(), player);
                    // Also returns 0 silently when the lineage exists but has no quests at all,
                    // since lineageOf only reports a missing lineage.
                    if (lineage == null || lineage.allQuests().isEmpty()) return 0;
                    // Only the last quest in allQuests is completed, by setting its progress equal
                    // to its required amount; nothing else is updated or announced here.
                    Quest last = lineage.allQuests().getLast();
                    last.progress = last.required;
                    return 1;
                }))
                .then(literal("renown").then(argument("amount",
                        IntegerArgumentType.integer(-1000, 1000)).executes(ctx -> {
                    var player = ctx.getSource().getPlayerOrException();
                    Lineage lineage = lineageOf(ctx.getSource(), player);
                    if (lineage == null) return 0;
                    Renown.change(player, lineage,
                            IntegerArgumentType.getInteger(ctx, "amount"),
                            Text.t("renown.reason.debug"));
                    return 1;
                })))
                .then(literal("event").then(argument("type", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            for (String t : new String[] {"sickness", "restless",
                                    "feud", "wedding", "cousin"}) b.suggest(t);
                            return b.buildFuture();
                        }).executes(ctx -> {
                    var player = ctx.getSource().getPlayerOrException();
                    Lineage lineage = lineageOf(ctx.getSource(), player);
                    String type = StringArgumentType.getString(ctx, "type");
                    // An unknown type or a refused start returns 0 without any message from this
                    // handler; the suggestions above are hints only.
                    if (lineage == null || !FamilyEvents.debugStart(player, lineage, type)) {
                        return 0;
                    }
                    ctx.getSource().sendSuccess(
                            () -> Text.t("command.event_started", type), false);
                    return 1;
                })))
                .then(literal("champion").executes(ctx -> {
                    var player = ctx.getSource().getPlayerOrException();
                    // Spawns the fortress captain champion at the caller, with the literal "debug"
                    // and empty optional and list arguments.
                    Champions.spawn(player, Champions.FORTRESS_CAPTAIN,
                            "debug", Optional.empty(), List.of());
                    return 1;
                })))
                .then(literal("chronicle").executes(ctx -> {
                    // Hangs off the root, so any player can get a chronicle this way.
                    Chronicle.give(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(literal("house").then(argument("name", StringArgumentType.greedyString())
                        .executes(BloodlineCommands::renameHouse))));
    }

    /** Resolves the player's lineage, or reports the failure and returns {@code null}. */
    private static Lineage lineageOf(CommandSourceStack source, ServerPlayer player) {
        Lineage lineage = Lineages.get(player);
        if (lineage == null) {
            source.sendFailure(Text.t("command.no_family", player.getGameProfile().name()));
        }
        return lineage;
    }

    /**
     * Sends the house header, the character's name, generation and birth day, and then traits in
     * that order. Legacies, the oath summary and the parent line appear only when the house has
     * legacies, an oath or a recorded parent, while the members and renown lines are always sent.
     */
    private static int info(CommandSourceStack source, ServerPlayer player) {
        Lineage lineage = lineageOf(source, player);
        if (lineage == null) return 0;
        Ancestor parent = lineage.parent();

        source.sendSuccess(() -> Text.t("book.cover.house", lineage.house.name)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        source.sendSuccess(() -> Text.t("info.character",
                Component.literal(lineage.fullName()).withStyle(ChatFormatting.WHITE),
                Names.numeral(lineage.current.generation()), lineage.current.bornDay())
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Text.t("info.traits",
                Lineages.traitList(lineage.current.traits(), parent))
                .withStyle(ChatFormatting.GRAY), false);
        if (!lineage.house.legacies.isEmpty()) {
            source.sendSuccess(() -> Text.t("info.legacy",
                    Lineages.traitList(lineage.house.legacies, null))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        if (lineage.house.oath.isPresent()) {
            source.sendSuccess(() -> Questlines.oathSummary(lineage)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Text.t("info.members",
                Lineages.memberNames(player.level().getServer(), lineage.house)
                        .withStyle(ChatFormatting.WHITE))
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Text.t("duties.renown",
                Component.literal(String.valueOf(lineage.house.renown))
                        .withStyle(ChatFormatting.YELLOW))
                .withStyle(ChatFormatting.GRAY), false);
        if (parent != null) {
            // The parent's name carries a hover tooltip with its death message, so the chat line
            // stays short.
            source.sendSuccess(() -> Text.t("info.parent",
                    parent.fullName().withStyle(s -> s.withColor(ChatFormatting.WHITE)
                            .withHoverEvent(new HoverEvent.ShowText(parent.deathMessage()))))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Lists the ancestors in the order held in lineage.ancestors, each line giving a generation
     * numeral, name with a death-message tooltip, born and died days, and traits. It ends with the
     * living member in gold, marked as living instead of with days.
     */
    private static int tree(CommandSourceStack source, ServerPlayer player) {
        Lineage lineage = lineageOf(source, player);
        if (lineage == null) return 0;
        source.sendSuccess(() -> Text.t("info.tree", lineage.house.name)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        for (Ancestor a : lineage.ancestors) {
            source.sendSuccess(() -> Component.literal(Names.numeral(a.generation()) + ". ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(a.fullName().withStyle(s -> s.withColor(ChatFormatting.WHITE)
                            .withHoverEvent(new HoverEvent.ShowText(a.deathMessage()))))
                    .append(" (").append(Text.t("book.tree.days", a.bornDay(), a.diedDay())).append(") ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Lineages.traitList(a.traits(), null)), false);
        }
        source.sendSuccess(() -> Component.literal(Names.numeral(lineage.current.generation()) + ". ")
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(lineage.current.name() + " (").append(Text.t("book.tree.living"))
                        .append(") ").withStyle(ChatFormatting.GOLD))
                .append(Lineages.traitList(lineage.current.traits(), null)), false);
        return 1;
    }

    /** Renames the family's house. Head only. */
    private static int renameHouse(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        Lineage lineage = lineageOf(ctx.getSource(), player);
        if (lineage == null) return 0;
        if (!lineage.isHead(player.getUUID())) {
            ctx.getSource().sendFailure(Text.t("command.rename.head_only"));
            return 0;
        }

        String name = StringArgumentType.getString(ctx, "name").trim();
        // Strips one leading "House " and trims again, so "  House O'Neil-Ross " becomes
        // "O'Neil-Ross". "House" on its own has no trailing space and is kept as the name.
        if (name.startsWith("House ")) name = name.substring("House ".length()).trim();
        // The length check runs after stripping, so "House " plus 20 letters is accepted. The
        // pattern allows letters from any script, apostrophes, spaces and hyphens, so "House 42"
        // fails because of its digits.
        if (name.isEmpty() || name.length() > MAX_HOUSE_LENGTH || !name.matches("[\\p{L}' -]+")) {
            ctx.getSource().sendFailure(Text.t("command.rename.invalid", MAX_HOUSE_LENGTH));
            return 0;
        }

        // The old name is kept for the chronicle entry, which records both names.
        String old = lineage.house.name;
        lineage.house.name = name;
        Lineages.record(player.level().getServer(), lineage, Text.t("chronicle.renamed", old, name));
        // Each online member's displayed name is refreshed so the new house name shows at once;
        // offline members are not touched here.
        Lineages.onlineMembers(player.level().getServer(), lineage.house).forEach(Lineages::refreshName);
        var server = player.level().getServer();
        Lineages.tellHouse(server, lineage.house, Text.t("command.renamed", lineage.house.name)
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }
}
