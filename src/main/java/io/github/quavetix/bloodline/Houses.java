/*
 * Manages house membership for each player's lineage: sending and answering invitations, joining,
 * leaving, removal by the head and handing over the headship. A pending invite is kept per invitee
 * in an in-memory map, and accept and decline take it out of that map. Every path that takes a
 * player out of a house goes through detach, which dissolves a house left empty or passes on the
 * headship. Every path that puts a player into a house ends with settle. split pairs detach with
 * founding a new house and is shared by leave and remove.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Member;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * House management: inviting, joining, leaving, removing members and passing on the headship.
 *
 * <p>Joining either keeps the newcomer's current member and ancestors, or starts them fresh as a
 * first-generation founder.
 *
 * <p>Invitations live for five minutes and are held in memory only, so a server restart drops
 * them.
 */
public final class Houses {

    /**
     * house is the inviting house's id, looked up again in the state when the invite is accepted;
     * from is the inviter's UUID, used to tell them about a decline; expires is an absolute game
     * time compared with the level's game time.
     */
    private record Invite(UUID house, UUID from, long expires) {}

    /**
     * Keyed by the invitee's UUID, so a player holds at most one pending invite and a newer one
     * from any house replaces the older. Expired entries stay here until accept or decline removes
     * them.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    /** How long an invitation remains valid — 5 minutes. */
    private static final long INVITE_TICKS = 6_000L;

    private Houses() {}

    /**
     * Colours a refusal message red and returns it for sending.
     */
    private static Component fail(MutableComponent message) {
        return message.withStyle(ChatFormatting.RED);
    }

    /**
     * Sends {@code target} an invitation to join {@code head}'s house. Only the head may invite;
     * the invitation expires within five minutes.
     */
    public static void invite(ServerPlayer head, ServerPlayer target) {
        Lineage lineage = Lineages.get(head);
        Lineage theirs = Lineages.get(target);
        // If either player has no lineage the call returns without telling the head anything.
        if (lineage == null || theirs == null) {
            return;
        }
        if (!lineage.isHead(head.getUUID())) {
            head.sendSystemMessage(fail(Text.t("house.invite.head_only", lineage.house.name)));
            return;
        }
        // Houses are compared by reference, so this matches only when both lineages point at the
        // same House object.
        if (theirs.house == lineage.house) {
            head.sendSystemMessage(fail(Text.t("house.invite.already", theirs.fullName(), lineage.house.name)));
            return;
        }
        // The member cap is checked when an invitation is sent, and again when it is accepted.
        if (lineage.house.members.size() >= BloodlineConfig.get().houses.maxMembers) {
            // With a cap of 4 and a house of 4 members, 4 >= 4 blocks the invite.
            head.sendSystemMessage(
                    fail(Text.t("house.invite.full", lineage.house.name, BloodlineConfig.get().houses.maxMembers)));
            return;
        }

        // Stored before the invitee is told, so the buttons already have an entry to act on;
        // inviting the same player again replaces the entry and restarts the five minutes.
        INVITES.put(
                target.getUUID(),
                new Invite(
                        lineage.house.id, head.getUUID(), head.level().getGameTime() + INVITE_TICKS));
        head.sendSystemMessage(
                Text.t("house.invite.sent", theirs.fullName(), lineage.house.name).withStyle(ChatFormatting.GRAY));

        String oldHouse = theirs.house.name;
        // A member count of 1 means the invitee is alone in their house, which detach would
        // dissolve on joining, so the warning says the old house ends rather than continues.
        boolean last = theirs.house.members.size() == 1;
        Component leftBehind = last
                ? Text.t("house.invite.old_ends", oldHouse)
                : Text.t("house.invite.old_continues", oldHouse);
        // The three choices are offered both as clickable chat buttons here and as screen buttons
        // below, so the player can answer from either.
        var message = Text.t("house.invite.received", lineage.fullName(), lineage.house.name)
                .withStyle(ChatFormatting.GOLD)
                .append(" ")
                // Hover spells out what happens to the invitee's own house.
                .append(button(
                        Text.t("button.join_keep"),
                        "/bloodline accept keep",
                        ChatFormatting.GREEN,
                        Text.t(
                                        "house.invite.keep_hover",
                                        theirs.current.name(),
                                        lineage.house.name)
                                .append("\n")
                                .append(leftBehind)))
                .append(" ")
                .append(button(
                        Text.t("button.join_fresh"),
                        "/bloodline accept fresh",
                        ChatFormatting.AQUA,
                        Text.t("house.invite.fresh_hover", lineage.house.name)
                                .append("\n")
                                .append(leftBehind)))
                .append(" ")
                .append(button(
                        Text.t("button.decline"),
                        "/bloodline decline",
                        ChatFormatting.GRAY,
                        Text.t("house.invite.decline_hover", oldHouse)));
        target.sendSystemMessage(message);
        // In the window the leftBehind warning goes into the body instead of each button's hover
        // text.
        Screens.show(
                target,
                Screens.Window.of(
                        new ItemStack(Items.SHIELD),
                        Text.t("house.invite.window"),
                        List.of(
                                Text.t("house.invite.received", lineage.fullName(), lineage.house.name),
                                leftBehind),
                        List.of(
                                new Screens.Button(
                                        Text.t("button.join_keep"),
                                        Text.t(
                                                "house.invite.keep_hover",
                                                theirs.current.name(),
                                                lineage.house.name),
                                        "/bloodline accept keep"),
                                new Screens.Button(
                                        Text.t("button.join_fresh"),
                                        Text.t("house.invite.fresh_hover", lineage.house.name),
                                        "/bloodline accept fresh"),
                                new Screens.Button(
                                        Text.t("button.decline"),
                                        Text.t("house.invite.decline_hover", oldHouse),
                                        "/bloodline decline"))));
    }

    /**
     * The style is set on a new empty parent, so the label passed in is not restyled and its
     * children inherit colour, click and hover.
     */
    private static Component button(Component label, String command, ChatFormatting color, Component hover) {
        return Component.empty()
                .append(label)
                .withStyle(s -> s.withColor(color)
                        .withClickEvent(new ClickEvent.RunCommand(command))
                        .withHoverEvent(new HoverEvent.ShowText(hover)));
    }

    /** Declines a pending invitation. */
    public static void decline(ServerPlayer player) {
        // Removing first means a repeated decline, or one with nothing pending, returns silently;
        // expiry isn't checked, so a stale invite can still be declined and its sender told.
        Invite invite = INVITES.remove(player.getUUID());
        if (invite == null) {
            return;
        }
        player.sendSystemMessage(Text.t("house.invite.declined").withStyle(ChatFormatting.GRAY));
        // The inviter is looked up among online players; if they are offline no notice is sent.
        ServerPlayer from = player.level().getServer().getPlayerList().getPlayer(invite.from());
        Lineage theirs = Lineages.get(player);
        if (from != null && theirs != null) {
            from.sendSystemMessage(
                    Text.t("house.invite.declined_by", theirs.fullName()).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Accepts a pending invitation and joins. {@code keep} decides what comes along:
     * <ul>
     *   <li>{@code true} — your current member and ancestors are kept.
     *   <li>{@code false} — you begin fresh as a first-generation founder with new traits; your
     *       ancestors, own quests and completions are forgotten.
     * </ul>
     */
    public static void accept(ServerPlayer player, boolean keep) {
        MinecraftServer server = player.level().getServer();
        BloodlineState state = BloodlineState.get(server);
        // The invite is taken out before any check, so every outcome, including a refusal for a
        // full house or a dead player, uses it up.
        Invite invite = INVITES.remove(player.getUUID());
        House target = invite == null ? null : state.house(invite.house());
        // target is null whenever invite is null, so the expiry read after || only runs with an
        // invite present. A missing invite and an unresolved house give the same refusal.
        if (target == null || player.level().getGameTime() > invite.expires()) {
            player.sendSystemMessage(fail(Text.t("house.invite.none")));
            return;
        }
        // The cap is checked again because the house may have filled after the invite was sent.
        if (target.members.size() >= BloodlineConfig.get().houses.maxMembers) {
            player.sendSystemMessage(
                    fail(Text.t("house.invite.full", target.name, BloodlineConfig.get().houses.maxMembers)));
            return;
        }
        Lineage lineage = Lineages.get(player);
        // Refused mid-succession or while dead, so a lineage that is between members is not moved
        // to another house.
        if (lineage == null || lineage.awaitingHeir || !player.isAlive()) {
            player.sendSystemMessage(fail(Text.t("house.invite.not_now")));
            return;
        }

        // Captured first because lineage.house is replaced below and the keep chronicle entry
        // names the old house.
        String oldName = lineage.house.name;
        // The current member's name is passed before a fresh join replaces it, so an
        // inherited-headship notice names the member who actually left.
        detach(server, lineage.house, player.getUUID(), lineage.current.name());
        if (!keep) {
            // Fresh character: a new first-generation founder; ancestors, own quests and
            // completions are cleared.
            Member newcomer = new Member(
                    Names.given(player.getRandom(), lineage.current.name()),
                    1,
                    Traits.rollFounder(player.getRandom()),
                    Lineages.today(server),
                    Epithets.snapshot(player));
            lineage.current = newcomer;
            lineage.ancestors.clear();
            lineage.ownQuests.clear();
            lineage.completed.clear();
        }
        // The house pointer and the member list are set together, then the updated lineage is put
        // back into the state under the player's UUID.
        lineage.house = target;
        target.members.add(player.getUUID());
        state.put(player.getUUID(), lineage);

        Lineages.record(
                server,
                lineage,
                keep
                        ? Text.t(
                                "chronicle.joined_keep",
                                lineage.current.name(),
                                target.name,
                                oldName)
                        : Text.t("chronicle.joined", lineage.current.name(), target.name));
        // Announced after the newcomer is already in the target's member list.
        Lineages.tellHouse(
                server,
                target,
                Text.t("house.joined", lineage.fullName(), target.name).withStyle(ChatFormatting.GOLD));
        // Runs last, once the lineage holds its final member and house.
        settle(player, lineage);
    }

    /**
     * Leaves your house and founds a new one of your own; not possible when you are its only
     * member.
     */
    public static void leave(ServerPlayer player) {
        Lineage lineage = Lineages.get(player);
        if (lineage == null) {
            return;
        }
        // A sole member can't leave, since split would dissolve the old house and found another
        // with the same single member.
        if (lineage.house.members.size() == 1) {
            player.sendSystemMessage(fail(Text.t("house.leave.only", lineage.house.name)));
            return;
        }
        split(player, lineage, "left");
    }

    /**
     * Removes another member: they found a house of their own and keep their bloodline. Only the
     * head may do this, and not on themselves.
     */
    public static void remove(ServerPlayer head, ServerPlayer target) {
        Lineage lineage = Lineages.get(head);
        Lineage theirs = Lineages.get(target);
        if (lineage == null || theirs == null) {
            return;
        }
        if (!lineage.isHead(head.getUUID())) {
            head.sendSystemMessage(fail(Text.t("house.remove.head_only")));
            return;
        }
        // target == head compares player objects, so the head can't remove themselves through this
        // call.
        if (theirs.house != lineage.house || target == head) {
            head.sendSystemMessage(fail(Text.t("house.remove.not_member", theirs.fullName())));
            return;
        }
        // split runs for the target, so the removed player founds the new house and gets the
        // messages, while the head's lineage is untouched.
        split(target, theirs, "removed");
    }

    /** Makes another member the head of the house. */
    public static void makeHead(ServerPlayer head, ServerPlayer target) {
        Lineage lineage = Lineages.get(head);
        Lineage theirs = Lineages.get(target);
        if (lineage == null || theirs == null) {
            return;
        }
        if (!lineage.isHead(head.getUUID())) {
            head.sendSystemMessage(fail(Text.t("house.head.head_only")));
            return;
        }
        if (theirs.house != lineage.house) {
            head.sendSystemMessage(fail(Text.t("house.head.not_member", theirs.fullName())));
            return;
        }
        // The headship is one UUID on the house and the old head stays a member; naming yourself
        // passes every check and only records and announces again.
        lineage.house.head = target.getUUID();
        Lineages.record(
                head.level().getServer(),
                lineage,
                Text.t("chronicle.new_head", theirs.current.name(), lineage.house.name));
        Lineages.tellHouse(
                head.level().getServer(),
                lineage.house,
                Text.t("house.head.new", theirs.fullName(), lineage.house.name).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Lets a player step out of their old house with their bloodline into a brand-new one of
     * their own.
     */
    private static void split(ServerPlayer player, Lineage lineage, String how) {
        MinecraftServer server = player.level().getServer();
        BloodlineState state = BloodlineState.get(server);
        House old = lineage.house;
        // how is "left" or "removed" and picks the chronicle.*, chronicle.*_founded and
        // house.*.you keys. This entry is recorded before detaching, while lineage.house still
        // refers to the old house.
        Lineages.record(server, lineage, Text.t("chronicle." + how, lineage.current.name(), old.name));
        detach(server, old, player.getUUID(), lineage.current.name());

        // The player is passed to House.found alongside a random house name.
        House founded = House.found(Names.house(player.getRandom()), player.getUUID());
        state.addHouse(founded);
        lineage.house = founded;
        state.put(player.getUUID(), lineage);

        Lineages.record(
                server,
                lineage,
                Text.t(
                        "chronicle." + how + "_founded",
                        lineage.current.name(),
                        old.name,
                        founded.name));
        // Both callers ensure at least one other member remains, so detach never dissolves old
        // here and there is still someone to tell.
        Lineages.tellHouse(
                server,
                old,
                Text.t("chronicle." + how, lineage.current.name(), old.name).withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Text.t("house." + how + ".you", old.name, founded.name)
                .withStyle(ChatFormatting.GOLD)
                .append(" ")
                .append(Text.t("house.rename_hint").withStyle(ChatFormatting.GRAY)));
        settle(player, lineage);
    }

    /**
     * Removes {@code player} from {@code house}. An empty house dissolves; if the leaving player
     * was head, the headship passes to the first remaining member.
     */
    static void detach(MinecraftServer server, House house, UUID player, String name) {
        // Example: members [A, B] with head A; removing A leaves [B], which is not empty, so the
        // headship moves to B.
        house.members.remove(player);
        // An emptied house is removed from the state and the method returns early, with no head
        // handoff or markDirty.
        if (house.members.isEmpty()) {
            BloodlineState.get(server).removeHouse(house);
            return;
        }
        if (house.head.equals(player)) {
            // The new head is the first member in the list's order; the departing player has
            // already been removed from it.
            house.head = house.members.getFirst();
            // The inherited-headship notice reaches the new head only if they are online.
            ServerPlayer newHead = server.getPlayerList().getPlayer(house.head);
            if (newHead != null) {
                newHead.sendSystemMessage(Text.t("house.head.inherited", name, house.name)
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        Lineages.markDirty(server);
    }

    /** Brings the player up to date after a house change: traits, display name, chronicle, quests and oath. */
    private static void settle(ServerPlayer player, Lineage lineage) {
        // Traits are applied from the lineage as it now stands, so a fresh join's rolled founder
        // traits take effect here.
        Traits.apply(player, lineage.allTraits());
        Lineages.refreshName(player);
        Chronicle.ensure(player);
        Inns.addIntroQuest(player, lineage);
        Questlines.resume(player, lineage);
        player.sendSystemMessage(Text.t("house.you_are", Component.literal(lineage.fullName()).withStyle(ChatFormatting.GOLD), lineage.house.name));
        Questlines.nudgeOath(player, lineage);
    }
}
