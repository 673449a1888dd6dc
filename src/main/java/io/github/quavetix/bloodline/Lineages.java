package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.Ancestor;
import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.ChronicleEntry;
import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Member;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Each player's lineage: looking it up, telling the house, and carrying it through joining,
 * death and succession.
 */
public final class Lineages {
    private static final int TICKS_PER_DAY = 24_000;

    private Lineages() {}

    /** The stored lineage of this player, its house linked; null when the player has none. */
    public static Lineage get(ServerPlayer player) {
        return BloodlineState.get(player.level().getServer()).get(player.getUUID());
    }

    public static void markDirty(MinecraftServer server) {
        BloodlineState.get(server).setDirty();
    }

    /** The in-game day, counted from 1. */
    public static int today(MinecraftServer server) {
        return (int) (server.overworld().getDayTime() / TICKS_PER_DAY) + 1;
    }

    /** Adds a dated entry to the house chronicle. Nobody is told. */
    public static void record(MinecraftServer server, Lineage lineage, Component text) {
        lineage.house.chronicle.add(new ChronicleEntry(today(server), text));
        markDirty(server);
    }

    public static List<ServerPlayer> onlineMembers(MinecraftServer server, House house) {
        return house.members.stream()
                .map(id -> server.getPlayerList().getPlayer(id))
                .filter(Objects::nonNull)
                .toList();
    }

    /** Tells every online member, the one acting included. */
    public static void tellHouse(MinecraftServer server, House house, Component text) {
        onlineMembers(server, house).forEach(member -> member.sendSystemMessage(text));
    }

    public static void tellOthers(ServerPlayer player, House house, Component text) {
        onlineMembers(player.level().getServer(), house).stream()
                .filter(member -> !member.getUUID().equals(player.getUUID()))
                .forEach(member -> member.sendSystemMessage(text));
    }

    /** The current names of the house's members; the head is marked with a crown. */
    public static MutableComponent memberNames(MinecraftServer server, House house) {
        BloodlineState state = BloodlineState.get(server);
        MutableComponent names = Component.empty();
        for (UUID id : house.members) {
            Lineage member = state.get(id);
            if (member == null) {
                continue;
            }
            if (!names.getSiblings().isEmpty()) {
                names.append(", ");
            }
            names.append(member.current.name() + (house.head.equals(id) ? " ♛" : ""));
        }
        return names;
    }

    /**
     * The traits' names, comma-separated. With a parent, traits the parent lacked are tagged as
     * new.
     */
    public static Component traitList(List<String> traits, Ancestor parent) {
        MutableComponent list = Component.empty();
        for (String id : traits) {
            Trait trait = Traits.get(id);
            if (trait == null) {
                continue;
            }
            if (!list.getSiblings().isEmpty()) {
                list.append(", ");
            }
            list.append(trait.displayName());
            if (parent != null && !parent.traits().contains(id)) {
                list.append(" ").append(Text.t("trait.new").withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        return list.getSiblings().isEmpty() ? Text.t("trait.none").withStyle(ChatFormatting.GRAY) : list;
    }

    /** Records a milestone once per house, with the current member's name. */
    public static void milestone(ServerPlayer player, String id, String key) {
        Lineage lineage = get(player);
        if (lineage == null || !lineage.house.milestones.add(id)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        Component text = Text.t(key, lineage.current.name());
        record(server, lineage, text);
        tellHouse(server, lineage.house, text.copy().withStyle(ChatFormatting.GOLD));
    }

    /** The family name for the tab list; null without a lineage. {@code known} may be null. */
    public static Component displayName(ServerPlayer player, Lineage known) {
        Lineage lineage = known != null ? known : get(player);
        return lineage == null ? null : Component.literal(lineage.fullName());
    }

    /** Sends this player's tab-list name to every player again. */
    public static void refreshName(ServerPlayer player) {
        player.level().getServer().getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player));
    }

    /** A player without a lineage founds a house; every join brings the player up to date. */
    public static void onJoin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        BloodlineState state = BloodlineState.get(server);
        Lineage lineage = state.get(player.getUUID());
        if (lineage == null) {
            House house = House.found(Names.house(player.getRandom()), player.getUUID());
            state.addHouse(house);
            Member founder = new Member(Names.given(player.getRandom(), ""), 1,
                    Traits.rollFounder(player.getRandom()), today(server), Epithets.snapshot(player));
            lineage = new Lineage(house, founder);
            state.put(player.getUUID(), lineage);
            record(server, lineage, Text.t("chronicle.founded", founder.name(), house.name));
            Quests.addFounding(player, lineage);
            Chronicle.ensure(player);
            player.sendSystemMessage(Text.t("house.you_are",
                    Component.literal(lineage.fullName()).withStyle(ChatFormatting.GOLD), house.name));
        }
        // A player awaiting an heir carries no traits until one is chosen.
        if (!lineage.awaitingHeir) {
            Traits.apply(player, lineage.allTraits());
        }
        refreshName(player);
        Quests.remind(player, lineage);
        // Offering again restarts the deadline, so an offer left from before the logout is not
        // auto-chosen at once.
        if (lineage.awaitingHeir && player.isAlive()) {
            Heirs.offer(player, lineage);
        }
    }

    /** The member dies: an ancestor is written and the lineage waits for an heir. */
    public static void onDeath(ServerPlayer player, DamageSource source) {
        Lineage lineage = get(player);
        if (lineage == null) {
            return;
        }
        // Consumed on every death, so the mark never outlives the death it was set for.
        boolean sacrificed = Sacrifice.consume(player);
        if (lineage.awaitingHeir) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        Member member = lineage.current;
        String epithet = sacrificed ? Epithets.DEVOTED
                : Epithets.choose(member.statsAtBirth(), Epithets.snapshot(player), player.getRandom());
        Ancestor ancestor = new Ancestor(member.name(), epithet, member.generation(), member.traits(),
                member.bornDay(), today(server), source.getLocalizedDeathMessage(player),
                Optional.of(GlobalPos.of(player.level().dimension(), player.blockPosition())));
        lineage.ancestors.add(ancestor);
        lineage.awaitingHeir = true;
        lineage.candidates.clear();
        // Honour sets inheritAll, so it comes before the heirs are rolled.
        if (sacrificed) {
            Sacrifice.honour(player, lineage, ancestor);
        }
        Quests.onDeath(player, lineage, ancestor, source, sacrificed);
        Component text = Text.t("chronicle.died", ancestor.fullName(), ancestor.deathMessage());
        record(server, lineage, text);
        tellHouse(server, lineage.house, text.copy().withStyle(ChatFormatting.GRAY));
    }

    /** After a respawn: the heir offer while one is awaited, otherwise the traits. */
    public static void onRespawn(ServerPlayer player, boolean alive) {
        Lineage lineage = get(player);
        if (lineage == null) {
            return;
        }
        if (lineage.awaitingHeir) {
            Heirs.offer(player, lineage);
        } else {
            Traits.apply(player, lineage.allTraits());
        }
        refreshName(player);
    }

    /** The chosen child takes up the line, born today. */
    public static void succeed(ServerPlayer player, Lineage lineage, Member chosen) {
        MinecraftServer server = player.level().getServer();
        lineage.current = new Member(chosen.name(), chosen.generation(), chosen.traits(),
                today(server), Epithets.snapshot(player));
        lineage.awaitingHeir = false;
        lineage.candidates.clear();
        lineage.inheritAll = false;
        // An act is fulfilled once per member, and the next act waits for this new generation.
        lineage.fulfilledAct = false;
        lineage.house.actPending = false;
        Traits.apply(player, lineage.allTraits());
        refreshName(player);
        Component text = Text.t("chronicle.succeeded", lineage.fullName(), Names.numeral(chosen.generation()));
        record(server, lineage, text);
        tellHouse(server, lineage.house, text.copy().withStyle(ChatFormatting.GOLD));
        Questlines.resume(player, lineage);
        Questlines.nudgeOath(player, lineage);
        Quests.remind(player, lineage);
        Chronicle.ensure(player);
    }
}
