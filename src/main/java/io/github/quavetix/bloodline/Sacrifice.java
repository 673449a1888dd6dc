/*
 * Lets a player end their own life for their house, in three steps. request checks the conditions
 * through check and graveNear, lists what is missing or else opens a timed confirmation. confirm
 * re-checks, marks the player in SACRIFICING and kills them. The death handling elsewhere calls
 * consume to learn whether the death was a sacrifice, then honour to grant renown, full
 * inheritance and possibly the blood-sworn legacy. The two static collections hold per-player
 * state between these calls. They are keyed by UUID and live only in memory.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.Ancestor;
import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.Lineage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;

/**
 * The sacrifice of self: a player may give up their current life for the house
 * once the act is fulfilled, it is night under a full moon in the overworld,
 * and they stand at a grave of the house (or, for a founder, at the steward's home).
 */
public final class Sacrifice {
    /** The renown granted for a sacrifice, and the sacrifices needed to be named blood-sworn. */
    public static int renown() { return BloodlineConfig.get().sacrifice.renown; }
    /**
     * The player must stand within this many blocks of a grave or the steward's home, measured
     * from the centre of the stored block position.
     */
    public static int forBloodSworn() { return BloodlineConfig.get().sacrifice.sacrificesForBloodSworn; }
    private static final int RITUAL_RADIUS = 6;
    /**
     * 30 seconds at 20 ticks per second gives 600 game ticks for the player to confirm.
     */
    private static final long CONFIRM_TICKS = 30L * 20L;

    /** Players asked to confirm, with the game time their confirmation expires. */
    private static final Map<UUID, Long> AWAITING_CONFIRMATION = new HashMap<>();
    /** Players whose pending death is a sacrifice (consumed on death). */
    private static final Set<UUID> SACRIFICING = new HashSet<>();

    /**
     * place carries the text naming where the ritual can happen; it is empty when no grave or seat
     * is near. founder and nightsUntilFullMoon only shape the messages for what is missing.
     */
    public record Conditions(boolean actDone, boolean night, boolean fullMoon,
                             Optional<Component> place, boolean atSeat,
                             boolean founder, int nightsUntilFullMoon) {
        /**
         * atSeat is not tested here because a seat already fills place, so place covers both kinds
         * of site.
         */
        public boolean met() { return actDone && night && fullMoon && place.isPresent(); }
    }

    public static Conditions check(ServerPlayer player, Lineage lineage) {
        ServerLevel level = player.level();
        boolean overworld = level.dimension() == Level.OVERWORLD;
        // Outside the overworld, night and full moon are both false, so the conditions can never
        // be met there.
        boolean night = overworld && level.isDarkOutside();
        boolean fullMoon = overworld && level.environmentAttributes()
                .getDimensionValue(EnvironmentAttributes.MOON_PHASE) == MoonPhase.FULL_MOON;
        // nightsUntil counts how far day has to go to the next multiple of the phase count. With a
        // count of 8 and day 10: 10 % 8 = 2, (8 - 2) % 8 = 6. On a full-moon day the result is 0.
        int day = Lineages.today(level.getServer()) - 1;
        int nightsUntil = (MoonPhase.COUNT - day % MoonPhase.COUNT) % MoonPhase.COUNT;

        Optional<Component> grave = graveNear(player, lineage).map(n -> Text.t("sacrifice.place.grave", n));
        // A house counts as founding when none of this player's ancestors has a recorded death
        // place, so it has no grave to stand at.
        boolean founder = lineage.ancestors.stream().noneMatch(a -> a.place().isPresent());
        // The steward's home is used only when no grave is near, so a grave's name wins when both
        // apply.
        boolean atSeat = grave.isEmpty() && founder && atStewardsHome(player, lineage);
        Optional<Component> place = atSeat ? Optional.of(Text.t("sacrifice.place.seat")) : grave;
        return new Conditions(lineage.fulfilledAct, night, fullMoon, place, atSeat, founder, nightsUntil);
    }

    private static boolean atStewardsHome(ServerPlayer player, Lineage lineage) {
        return lineage.house.steward.filter(s ->
                s.home.dimension() == player.level().dimension()
                && s.home.pos().closerToCenterThan(player.position(), RITUAL_RADIUS)).isPresent();
    }

    /** A grave is any place an ancestor died — found in any branch of the house. */
    private static Optional<Component> graveNear(ServerPlayer player, Lineage lineage) {
        // Searches every member's lineage, not just this player's, so a grave from any branch of
        // the house qualifies. The first ancestor found in range names the place.
        BloodlineState state = BloodlineState.get(player.level().getServer());
        for (UUID member : lineage.house.members) {
            Lineage l = state.get(member);
            // Members with no stored lineage are skipped.
            if (l == null) continue;
            for (Ancestor a : l.ancestors) {
                Optional<GlobalPos> gp = a.place();
                if (gp.isPresent() && gp.get().dimension() == player.level().dimension()
                        && gp.get().pos().closerToCenterThan(player.position(), RITUAL_RADIUS))
                    return Optional.of(a.fullName());
            }
        }
        return Optional.empty();
    }

    public static void request(ServerPlayer player) {
        Lineage lineage = Lineages.get(player);
        // Dead players and lineages waiting for an heir cannot start the ritual.
        if (lineage == null || lineage.awaitingHeir || !player.isAlive()) return;

        Conditions c = check(player, lineage);
        if (!c.met()) {
            player.sendSystemMessage(Text.t("sacrifice.not_now").withStyle(ChatFormatting.RED));
            // Each unmet condition gets its own gray line beneath the red refusal, so the player
            // sees everything still missing at once.
            if (!c.actDone())
                player.sendSystemMessage(missing(Text.t("sacrifice.missing.act", lineage.current.name())));
            if (!c.night())
                player.sendSystemMessage(missing(Text.t("sacrifice.missing.night")));
            if (!c.fullMoon())
                player.sendSystemMessage(missing(Text.t("sacrifice.missing.moon", c.nightsUntilFullMoon())));
            if (c.place().isEmpty())
                player.sendSystemMessage(missing(Text.t(c.founder()
                        ? "sacrifice.missing.place_founder" : "sacrifice.missing.place")));
            return;
        }

        // Overwrites any earlier pending request, which restarts the 30-second window.
        AWAITING_CONFIRMATION.put(player.getUUID(), player.level().getGameTime() + CONFIRM_TICKS);
        player.sendSystemMessage(Text.t("sacrifice.kneel", c.place().get())
                .withStyle(ChatFormatting.GRAY).append(" ")
                .append(Text.t("sacrifice.ask", lineage.current.name(), lineage.house.name)
                        .withStyle(ChatFormatting.WHITE))
                .append(" ")
                .append(Text.t("button.give_life")
                        .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true)
                                .withClickEvent(new ClickEvent.RunCommand("/bloodline sacrifice confirm"))
                                .withHoverEvent(new HoverEvent.ShowText(
                                        Text.t("sacrifice.confirm_hover", lineage.current.name(), renown()))))));
        // The same offer also opens as a window. Its "not yet" button has no command, so choosing
        // it only closes the window.
        Screens.show(player, Screens.Window.of(new ItemStack(Items.WITHER_ROSE),
                Text.t("book.sacrifice.title"),
                List.of(
                    Text.t("sacrifice.kneel", c.place().get()),
                    Text.t("sacrifice.ask", lineage.current.name(), lineage.house.name),
                    Text.t("sacrifice.confirm_hover", lineage.current.name(), renown())
                            .withStyle(ChatFormatting.GRAY)),
                List.of(
                    new Screens.Button(Text.t("button.give_life").withStyle(ChatFormatting.DARK_RED), null,
                            "/bloodline sacrifice confirm"),
                    new Screens.Button(Text.t("button.not_yet"), null, null))));
    }

    private static Component missing(MutableComponent reason) {
        return Component.literal(" - ").append(reason).withStyle(ChatFormatting.GRAY);
    }

    public static void confirm(ServerPlayer player) {
        Lineage lineage = Lineages.get(player);
        // The pending entry is removed before any check, so each request allows at most one
        // confirm attempt, whether or not that attempt succeeds.
        Long until = AWAITING_CONFIRMATION.remove(player.getUUID());
        // The expiry test uses >, so a confirm on the very tick of expiry is still accepted.
        if (lineage == null || until == null || player.level().getGameTime() > until) {
            player.sendSystemMessage(Text.t("sacrifice.kneel_first").withStyle(ChatFormatting.RED));
            return;
        }
        // Re-verify at confirmation: a condition may have lapsed in the meantime.
        if (!check(player, lineage).met()) {
            player.sendSystemMessage(Text.t("sacrifice.passed").withStyle(ChatFormatting.RED));
            return;
        }
        ServerLevel level = player.level();
        level.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.4f, 1.6f);
        // The mark must be set before the kill so the death handling can find it through consume.
        SACRIFICING.add(player.getUUID());
        player.kill(level);
    }

    /** True if this death is a sacrifice; clears the mark. */
    public static boolean consume(ServerPlayer player) {
        // Set.remove returns true only if the mark was present, so a second call for the same
        // death returns false.
        return SACRIFICING.remove(player.getUUID());
    }

    public static void honour(ServerPlayer player, Lineage lineage, Ancestor named) {
        MinecraftServer server = player.level().getServer();
        // A sacrifice makes the next heir inherit everything, and the house's count rises by one.
        lineage.inheritAll = true;
        lineage.house.sacrifices++;

        server.getPlayerList().broadcastSystemMessage(
                Text.t("broadcast.sacrifice", named.name(), lineage.house.name)
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
                false);
        Renown.change(player, lineage, renown(),
                Text.t("renown.reason.sacrifice", named.name()));

        // The equality test grants the legacy only on the exact sacrifice that reaches the
        // threshold. The contains check also stops a duplicate entry if the count is ever reset.
        if (lineage.house.sacrifices == forBloodSworn()
                && !lineage.house.legacies.contains("blood_sworn")) {
            lineage.house.legacies.add("blood_sworn");
            Lineages.record(server, lineage, Text.t("chronicle.blood_sworn",
                    lineage.house.sacrifices, lineage.house.name));
            Lineages.tellHouse(server, lineage.house, Text.t("sacrifice.blood_sworn",
                    lineage.house.name, Traits.get("blood_sworn").displayName()).withStyle(ChatFormatting.GOLD));
            // Online members receive the new trait at once.
            Lineages.onlineMembers(server, lineage.house).forEach(member -> {
                // Members waiting for an heir have no living character, so they are left out.
                Lineage l = Lineages.get(member);
                if (l != null && !l.awaitingHeir)
                    Traits.apply(member, l.allTraits());
            });
        }
        // Marks the state as changed so the new count, legacy and inheritance flag are saved.
        Lineages.markDirty(server);
    }

    private Sacrifice() {}
}
