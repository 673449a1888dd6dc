/*
 * Runs the random family events of a lineage's house: sickness, feud, wedding, cousin and
 * restless-grave trials. tick is called per player and keeps House.nextEventDay, lapses an overdue
 * House.pendingEvent and calls start, which picks one event at random. Proposals go through
 * propose and show, which post chat buttons and a panel that run the accept and decline commands.
 * Those commands reach answer, which charges emeralds and turns the outcome into chronicle lines,
 * renown, gifts or a feud quest. Event quests carry an "event:type:detail" line, which
 * onQuestComplete reads back when the quest is done.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.Ancestor;
import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.PendingEvent;
import io.github.quavetix.bloodline.data.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Family events for a lineage's house. Proposals (feud, wedding, cousin) wait in
 * {@link House#pendingEvent} for an answer; sickness and restless graves start as quests at once.
 * Only one event runs at a time, and none while an heir is awaited.
 */
public final class FamilyEvents {
    private FamilyEvents() {
    }

    /**
     * Quest lines are built as this prefix, a type key, a colon and a detail; onQuestComplete
     * strips the prefix and splits on the first colon only, so a detail may itself contain colons.
     */
    static final String LINE_PREFIX = "event:";
    /**
     * These keys are compared against PendingEvent.type and the second field of quest lines, so
     * renaming one stops matching entries already created under the old key.
     */
    private static final String SICKNESS = "sickness";
    private static final String FEUD = "feud";
    private static final String WEDDING = "wedding";
    private static final String COUSIN = "cousin";
    private static final String RESTLESS = "restless";
    private static final int TRIBUTE = 8; // emeralds to avoid a feud
    private static final int DOWRY = 5; // emeralds for a blessed match
    private static final int ANSWER_DAYS = 2; // how long a proposal waits before lapsing
    /**
     * At 20 ticks per second this is 15 seconds, but tick adds it again every tick, so the effects
     * last exactly as long as lineage.sick stays true.
     */
    private static final int SICK_EFFECT_TICKS = 300; // refreshed each tick while sick

    /** Applies sickness effects and starts a new event once enough days pass. */
    public static void tick(ServerPlayer player, Lineage lineage) {
        if (lineage.sick) {
            // Amplifier 0 is effect level I; the booleans mark it ambient, hide particles and keep
            // the HUD icon.
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, SICK_EFFECT_TICKS, 0, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.HUNGER, SICK_EFFECT_TICKS, 0, true, false, true));
        }
        BloodlineConfig.Events config = BloodlineConfig.get().events;
        // Sickness effects are applied above this check, so they keep running while events are
        // disabled or an heir is awaited; only scheduling and new events stop.
        if (!config.enabled || lineage.awaitingHeir) {
            return;
        }
        House house = lineage.house;
        MinecraftServer server = player.level().getServer();
        int today = Lineages.today(server);
        // Zero marks an unscheduled house; with today 10 and intervalDays 5 the first event is due
        // on day 15 and nothing fires for days already passed.
        if (house.nextEventDay == 0) {
            // First sight of the house: schedule, never retro-fire.
            house.nextEventDay = today + config.intervalDays;
            Lineages.markDirty(server);
            return;
        }
        if (house.pendingEvent.isPresent()) {
            PendingEvent waiting = house.pendingEvent.get();
            // The test is strict, so a proposal made on day 10 expires on day 12 and is lapsed by
            // the first tick on day 13.
            if (waiting.expiresDay() < today) {
                house.pendingEvent = Optional.empty();
                if (waiting.type().equals(FEUD)) {
                    Lineages.tellHouse(server, house, Text.t("event.feud.unanswered", waiting.detail()).withStyle(ChatFormatting.RED));
                    // An unanswered feud is not dropped: the rival's challenge becomes a feud
                    // quest just as if it had been accepted.
                    acceptFeud(player, lineage, waiting.detail());
                } else {
                    Lineages.tellHouse(server, house, Text.t("event.expired").withStyle(ChatFormatting.GRAY));
                }
                Lineages.markDirty(server);
            }
            // Returning here also covers the tick that lapsed the proposal, so the next event can
            // start no earlier than the following tick.
            return;
        }
        // Any open EVENT quest holds back new events until it is completed.
        if (house.quests.stream().anyMatch(q -> q.type == Quest.Type.EVENT)) {
            return; // a trial is underway; let it be resolved first
        }
        if (today < house.nextEventDay) {
            return;
        }
        // The next date is set before start runs; with today 20 and intervalDays 5 it lands on day
        // 25, 26 or 27.
        house.nextEventDay = today + config.intervalDays + player.getRandom().nextInt(3);
        start(player, lineage);
        Lineages.markDirty(server);
    }

    private static void start(ServerPlayer player, Lineage lineage) {
        RandomSource random = player.getRandom();
        // Candidates are equally likely; wedding and cousin are always present, and sickness is
        // left out while the lineage is already sick.
        List<String> possible = new ArrayList<>(List.of(WEDDING, COUSIN));
        if (!lineage.sick) {
            possible.add(SICKNESS);
        }
        // The house's founding day is taken from its first chronicle entry, or 0 for an empty
        // chronicle; with founding day 4 and graceDays 10, feuds and hauntings become possible
        // from day 14.
        int founded = lineage.house.chronicle.isEmpty() ? 0 : lineage.house.chronicle.getFirst().day();
        boolean settled = Lineages.today(player.level().getServer()) >= founded + BloodlineConfig.get().events.graceDays;
        if (settled) {
            possible.add(FEUD);
        }
        if (settled && graveToHaunt(player, lineage, random).isPresent()) {
            possible.add(RESTLESS);
        }
        // The switch draws a grave again for RESTLESS, so the haunted ancestor may differ from the
        // one found by the check above; both come from the same list.
        switch (possible.get(random.nextInt(possible.size()))) {
            case SICKNESS -> sickness(player, lineage);
            case RESTLESS -> restless(player, lineage, graveToHaunt(player, lineage, random).get());
            case FEUD -> propose(player, lineage, FEUD, Names.house(random));
            case WEDDING -> propose(player, lineage, WEDDING, "");
            // The default branch is reached only by COUSIN, the one remaining candidate.
            default -> propose(player, lineage, COUSIN, Names.given(random, lineage.current.name()));
        }
    }

    /** Forces a specific event type onto this lineage; false for an unknown type or when no grave fits. */
    public static boolean debugStart(ServerPlayer player, Lineage lineage, String type) {
        // Any waiting proposal is cleared first so a forced proposal replaces it; unlike tick,
        // nothing here checks the config, awaitingHeir or open event quests.
        lineage.house.pendingEvent = Optional.empty();
        RandomSource random = player.getRandom();
        switch (type) {
            case SICKNESS -> sickness(player, lineage);
            case RESTLESS -> {
                Optional<Ancestor> grave = graveToHaunt(player, lineage, random);
                if (grave.isEmpty()) {
                    return false;
                }
                restless(player, lineage, grave.get());
            }
            case FEUD -> propose(player, lineage, FEUD, Names.house(random));
            case WEDDING -> propose(player, lineage, WEDDING, "");
            case COUSIN -> propose(player, lineage, COUSIN, Names.given(random, lineage.current.name()));
            default -> {
                return false;
            }
        }
        Lineages.markDirty(player.level().getServer());
        return true;
    }

    private static void sickness(ServerPlayer player, Lineage lineage) {
        MinecraftServer server = player.level().getServer();
        // The flag drives the effects in tick and keeps sickness out of start's candidates until
        // onQuestComplete clears it.
        lineage.sick = true;
        String name = lineage.current.name();
        Lineages.tellHouse(server, lineage.house, Text.t("event.sickness.announce", name).withStyle(ChatFormatting.DARK_GREEN));
        Lineages.record(server, lineage, Text.t("chronicle.sickness", name));
        Quest cure = Quest.of(Quest.Type.EVENT, Text.t("event.sickness.title", name),
                Text.t("event.sickness.task"), Quest.Goal.USE,
                List.of("golden_apple", "enchanted_golden_apple"), 1, Quest.Reward.none());
        // The sick player's UUID is the quest detail, so completing the quest cures that player's
        // lineage, looked up by UUID in BloodlineState.
        cure.line = Optional.of(LINE_PREFIX + SICKNESS + ":" + player.getUUID());
        Quests.add(player, lineage, cure);
        announceDuty(server, lineage, cure);
    }

    /** A random overworld grave of one of the lineage's ancestors, if any. */
    private static Optional<Ancestor> graveToHaunt(ServerPlayer player, Lineage lineage, RandomSource random) {
        // Only ancestors with a recorded place in the overworld qualify; those without a place or
        // buried in another dimension are skipped.
        List<Ancestor> graves = lineage.ancestors.stream()
                .filter(a -> a.place().filter(p -> p.dimension() == Level.OVERWORLD).isPresent())
                .toList();
        return graves.isEmpty() ? Optional.empty() : Optional.of(graves.get(random.nextInt(graves.size())));
    }

    private static void restless(ServerPlayer player, Lineage lineage, Ancestor ancestor) {
        MinecraftServer server = player.level().getServer();
        // Callers pass ancestors from graveToHaunt, which all have a place, so this does not throw
        // on those paths.
        GlobalPos grave = ancestor.place().orElseThrow();
        Lineages.tellHouse(server, lineage.house, Text.t("event.restless.announce", ancestor.fullName())
                .withStyle(ChatFormatting.DARK_AQUA));
        String where = grave.pos().getX() + ", " + grave.pos().getY() + ", " + grave.pos().getZ();
        Quest quest = Quest.of(Quest.Type.EVENT, Text.t("event.restless.title", ancestor.name()),
                Text.t("event.restless.task", ancestor.name(), where),
                Quest.Goal.KILL_CHAMPION,
                List.of("shade_" + UUID.randomUUID().toString().substring(0, 8), Champions.SHADE.id(),
                        grave.dimension().identifier().toString(), "night"),
                1, Quest.Reward.levels(5)).at(grave, 12);
        // The ancestor's short name becomes the detail that onQuestComplete writes into the
        // chronicle.
        quest.line = Optional.of(LINE_PREFIX + RESTLESS + ":" + ancestor.name());
        Quests.add(player, lineage, quest);
        announceDuty(server, lineage, quest);
    }

    private static void announceDuty(MinecraftServer server, Lineage lineage, Quest quest) {
        Lineages.tellHouse(server, lineage.house, Text.t("quest.new_objective").withStyle(ChatFormatting.GRAY)
                .append(" ").append(Quests.line(quest, true)));
    }

    private static void propose(ServerPlayer player, Lineage lineage, String type, String detail) {
        MinecraftServer server = player.level().getServer();
        House house = lineage.house;
        // The proposer's UUID is kept as the event's member; the wedding text names that member,
        // and answer gives them the blessed match. With today 10, ANSWER_DAYS makes the proposal
        // expire on day 12.
        house.pendingEvent = Optional.of(new PendingEvent(type, detail, player.getUUID(),
                Lineages.today(server) + ANSWER_DAYS));
        // Every online member of the house sees the proposal at once; members who are offline can
        // see it later through show.
        for (ServerPlayer member : Lineages.onlineMembers(server, house)) {
            show(member, Lineages.get(member));
        }
        // A null player argument makes the bell audible to everyone nearby, including the
        // proposer.
        player.level().playSound(null, player.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 0.8f, 0.9f);
    }

    /** Shows a house's pending proposal to one player, if any. */
    public static void show(ServerPlayer player, Lineage lineage) {
        // A player without a lineage or a house without a proposal gets the "none" notice instead.
        if (lineage == null || lineage.house.pendingEvent.isEmpty()) {
            player.sendSystemMessage(Text.t("event.none").withStyle(ChatFormatting.GRAY));
            return;
        }
        PendingEvent event = lineage.house.pendingEvent.get();
        // Any type other than feud or wedding is shown as a cousin proposal.
        var prose = switch (event.type()) {
            case FEUD -> Text.t("event.feud.announce", event.detail(), lineage.house.name)
                    .withStyle(ChatFormatting.RED)
                    .append(" ").append(Text.t("event.feud.ask").withStyle(ChatFormatting.GRAY))
                    .append(" ").append(button(Text.t("button.accept_challenge"), "accept", ChatFormatting.RED, Text.t("event.feud.accept_hover")))
                    .append(" ").append(button(Text.t("button.pay_tribute", TRIBUTE), "decline", ChatFormatting.GRAY, Text.t("event.feud.tribute_hover")));
            case WEDDING -> Text.t("event.wedding.announce", nameOf(player, event.member()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(" ").append(Text.t("event.wedding.ask").withStyle(ChatFormatting.GRAY))
                    .append(" ").append(button(Text.t("button.accept_match", DOWRY), "accept", ChatFormatting.LIGHT_PURPLE, Text.t("event.wedding.accept_hover")))
                    .append(" ").append(button(Text.t("button.decline"), "decline", ChatFormatting.GRAY, Text.t("event.wedding.decline_hover")));
            default -> Text.t("event.cousin.announce", event.detail())
                    .withStyle(ChatFormatting.GOLD)
                    .append(" ").append(button(Text.t("button.welcome"), "accept", ChatFormatting.GREEN, Text.t("event.cousin.accept_hover")))
                    .append(" ").append(button(Text.t("button.send_away"), "decline", ChatFormatting.GRAY, Text.t("event.cousin.decline_hover")));
        };
        player.sendSystemMessage(prose);
        // Panel form of the same proposal, with the same two choices as the chat buttons.
        String accept = "/bloodline event accept";
        String decline = "/bloodline event decline";
        switch (event.type()) {
            case FEUD -> Screens.show(player, Screens.Window.of(new ItemStack(Items.IRON_SWORD),
                    Text.t("event.feud.window"),
                    List.of(Text.t("event.feud.announce", event.detail(), lineage.house.name), Text.t("event.feud.ask")),
                    List.of(
                            new Screens.Button(Text.t("button.accept_challenge"), Text.t("event.feud.accept_hover"), accept),
                            new Screens.Button(Text.t("button.pay_tribute", TRIBUTE), Text.t("event.feud.tribute_hover"), decline))));
            case WEDDING -> Screens.show(player, Screens.Window.of(new ItemStack(Items.POPPY),
                    Text.t("event.wedding.window"),
                    List.of(Text.t("event.wedding.announce", nameOf(player, event.member())), Text.t("event.wedding.ask")),
                    List.of(
                            new Screens.Button(Text.t("button.accept_match", DOWRY), Text.t("event.wedding.accept_hover"), accept),
                            new Screens.Button(Text.t("button.decline"), Text.t("event.wedding.decline_hover"), decline))));
            default -> Screens.show(player, Screens.Window.of(new ItemStack(Items.LANTERN),
                    Text.t("event.cousin.window"),
                    List.of(Text.t("event.cousin.announce", event.detail())),
                    List.of(
                            new Screens.Button(Text.t("button.welcome"), Text.t("event.cousin.accept_hover"), accept),
                            new Screens.Button(Text.t("button.send_away"), Text.t("event.cousin.decline_hover"), decline))));
        }
    }

    private static String nameOf(ServerPlayer viewer, UUID member) {
        Lineage lineage = BloodlineState.get(viewer.level().getServer()).get(member);
        // A member with no lineage in BloodlineState is shown as "?".
        return lineage == null ? "?" : lineage.current.name();
    }

    private static Component button(Component label, String choice, ChatFormatting color, Component hover) {
        // Clicking runs "/bloodline event accept" or "/bloodline event decline", depending on the
        // choice.
        return Component.empty().append(label).withStyle(s -> s.withColor(color)
                .withClickEvent(new ClickEvent.RunCommand("/bloodline event " + choice))
                .withHoverEvent(new HoverEvent.ShowText(hover)));
    }

    /** Resolves the current proposal of the player's house. */
    public static void answer(ServerPlayer player, boolean accept) {
        Lineage lineage = Lineages.get(player);
        // Answers are refused while an heir is awaited, matching tick's pause on events.
        if (lineage == null || lineage.awaitingHeir || lineage.house.pendingEvent.isEmpty()) {
            player.sendSystemMessage(Text.t("event.none").withStyle(ChatFormatting.GRAY));
            return;
        }
        MinecraftServer server = player.level().getServer();
        PendingEvent event = lineage.house.pendingEvent.get();
        // Only two answers cost anything: refusing a feud costs the 8-emerald tribute and
        // accepting a wedding costs the 5-emerald dowry; the rest cost 0.
        int cost = switch (event.type()) {
            case FEUD -> accept ? 0 : TRIBUTE;
            case WEDDING -> accept ? DOWRY : 0;
            default -> 0;
        };
        // With 6 emeralds, refusing a feud (cost 8) fails the check, and the house is pushed into
        // the feud; a wedding that can't be paid stays pending so it can be declined or paid
        // later.
        if (Inns.count(player, Items.EMERALD) < cost) {
            if (event.type().equals(FEUD)) {
                lineage.house.pendingEvent = Optional.empty();
                Lineages.tellHouse(server, lineage.house, Text.t("event.feud.cannot_pay", cost, event.detail()).withStyle(ChatFormatting.RED));
                acceptFeud(player, lineage, event.detail());
                Lineages.markDirty(server);
            } else {
                player.sendSystemMessage(Text.t("event.too_poor", cost).withStyle(ChatFormatting.RED));
            }
            return;
        }
        // Emeralds are taken only after the check passes; a zero cost takes nothing.
        Inns.take(player, Items.EMERALD, cost);
        // The proposal is cleared before its outcome is applied, so a second click on an old
        // button finds nothing and gets the "none" notice.
        lineage.house.pendingEvent = Optional.empty();
        String who = lineage.current.name();
        switch (event.type()) {
            case FEUD -> {
                if (accept) {
                    acceptFeud(player, lineage, event.detail());
                } else {
                    Lineages.record(server, lineage, Text.t("chronicle.tribute", lineage.house.name, event.detail()));
                    Renown.change(player, lineage, -3,
                            Text.t("renown.reason.tribute", event.detail()));
                }
            }
            case WEDDING -> {
                if (accept) {
                    // The blessing goes to the proposer when they are still in this house, and
                    // otherwise to the answering player's own lineage.
                    Lineage bride = BloodlineState.get(server).get(event.member());
                    (bride != null && bride.house == lineage.house ? bride : lineage).blessedMatch = true;
                    String spouse = nameOf(player, event.member());
                    Lineages.record(server, lineage, Text.t("chronicle.wedding", spouse));
                    Lineages.tellHouse(server, lineage.house, Text.t("event.wedding.accepted", spouse).withStyle(ChatFormatting.LIGHT_PURPLE));
                    player.level().playSound(null, player.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1f, 1.4f);
                } else {
                    Lineages.tellHouse(server, lineage.house, Text.t("event.wedding.declined").withStyle(ChatFormatting.GRAY));
                }
            }
            default -> {
                if (accept) {
                    // One of five gift bases is picked with equal odds, and Heirlooms.cousinGift
                    // builds the actual gift from it.
                    Item[] gifts = {Items.IRON_SWORD, Items.IRON_AXE, Items.IRON_PICKAXE, Items.BOW, Items.IRON_CHESTPLATE};
                    ItemStack gift = Heirlooms.cousinGift(player, lineage,
                            gifts[player.getRandom().nextInt(gifts.length)], event.detail());
                    // The name is read before the stack goes into the inventory, because a
                    // successful Inventory.add can use up the stack and leave it empty.
                    Component giftName = gift.getHoverName();
                    // When the inventory has no room, the gift is dropped at the player's position
                    // instead of being lost.
                    if (!player.getInventory().add(gift)) {
                        player.spawnAtLocation(player.level(), gift);
                    }
                    Lineages.record(server, lineage, Text.t("chronicle.cousin", who, event.detail(), giftName));
                    Lineages.tellHouse(server, lineage.house, Text.t("event.cousin.welcomed", who, event.detail(), giftName).withStyle(ChatFormatting.GOLD));
                } else {
                    Lineages.record(server, lineage, Text.t("chronicle.cousin_away", who, event.detail()));
                    Lineages.tellHouse(server, lineage.house, Text.t("event.cousin.sent_away", event.detail()).withStyle(ChatFormatting.GRAY));
                }
            }
        }
        Lineages.markDirty(server);
    }

    private static void acceptFeud(ServerPlayer player, Lineage lineage, String rival) {
        MinecraftServer server = player.level().getServer();
        // The rival champion gets its own "rival_" tag from a random UUID and is placed in the
        // overworld at night, much like the restless shade.
        Quest quest = Quest.of(Quest.Type.EVENT, Text.t("event.feud.title", rival),
                Text.t("event.feud.task", rival), Quest.Goal.KILL_CHAMPION,
                List.of("rival_" + UUID.randomUUID().toString().substring(0, 8), Champions.RIVAL.id(),
                        Level.OVERWORLD.identifier().toString(), "night"),
                1, Quest.Reward.item(4, "emerald", 8));
        // The rival house name becomes the detail that onQuestComplete writes into the chronicle
        // as the defeated foe.
        quest.line = Optional.of(LINE_PREFIX + FEUD + ":" + rival);
        Quests.add(player, lineage, quest);
        Lineages.record(server, lineage, Text.t("chronicle.feud", rival, lineage.house.name, lineage.current.name()));
        announceDuty(server, lineage, quest);
    }

    /** Feeds a completed event quest back into the house it concerned. */
    static void onQuestComplete(ServerPlayer player, Lineage lineage, String line) {
        MinecraftServer server = player.level().getServer();
        // The line must start with LINE_PREFIX; for example, "event:feud:Ashford" splits into
        // "feud" and "Ashford", and a line with no second colon gets an empty detail.
        String[] parts = line.substring(LINE_PREFIX.length()).split(":", 2);
        String detail = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case SICKNESS -> {
                // The detail must be a UUID string; the cured lineage is the one named there,
                // while the chronicle entry goes to the lineage that completed the quest.
                Lineage sick = BloodlineState.get(server).get(UUID.fromString(detail));
                if (sick != null) {
                    sick.sick = false;
                    Lineages.record(server, lineage, Text.t("chronicle.sickness_cured", sick.current.name()));
                    Lineages.tellHouse(server, lineage.house,
                            Text.t("event.sickness.cured", sick.current.name()).withStyle(ChatFormatting.GREEN));
                }
            }
            case FEUD -> Lineages.record(server, lineage, Text.t("chronicle.feud_won", lineage.current.name(), detail));
            case RESTLESS -> Lineages.record(server, lineage, Text.t("chronicle.restless", lineage.current.name(), detail));
            // Unknown types are ignored, so a quest line from an unrecognised event completes
            // without any house effect.
            default -> {
            }
        }
    }
}
