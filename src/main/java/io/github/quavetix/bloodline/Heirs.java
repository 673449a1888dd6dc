package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.Ancestor;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Rolls and presents the candidate heirs when the current member of a bloodline dies, and crowns
 * the chosen one.
 */
public final class Heirs {
    /** The most possible heirs that are rolled per succession. */
    public static final int MAX_CHOICES = 5;
    /**
     * How many times each child's name — and each set of traits — is re-rolled to dodge a
     * duplicate inside the same set.
     */
    private static final int ATTEMPTS = 12;
    /**
     * When each player's offer expires and is auto-chosen, as a game time. Reset every time an
     * offer is made.
     */
    private static final Map<UUID, Long> DEADLINES = new HashMap<>();

    private Heirs() {}

    /**
     * (Re)rolls this player's candidate heirs into {@link Lineage#candidates} from the parent's
     * traits. Does nothing when there is no parent.
     */
    public static void roll(ServerPlayer player, Lineage lineage) {
        Ancestor parent = lineage.parent();
        if (parent == null) {
            return;
        }
        // A parent whose epithet marks a brief life passes on no traits, so every child rolls from
        // an empty inheritance.
        List<String> inherited = diedYoung(parent) ? List.of() : parent.traits();
        RandomSource random = player.getRandom();
        List<Member> children = new ArrayList<>();
        // Everything already rolled into this same set is avoided in the next roll, so no two
        // children end up with the same trait combination or name.
        Set<String> names = new HashSet<>();
        // Trait lists are compared as sets, so the same traits in a different order still count as
        // a duplicate.
        Set<Set<String>> traitSets = new HashSet<>();
        // The number of children comes from the config and is not capped here.
        for (int i = 0; i < BloodlineConfig.get().families.heirChoices; i++) {
            List<String> traits = Traits.rollHeir(inherited, random, lineage.inheritAll);
            // After ATTEMPTS re-rolls that still collide, the duplicate trait set is kept, so the
            // loop always ends.
            for (int retry = 0; retry < ATTEMPTS && traitSets.contains(Set.copyOf(traits)); retry++) {
                traits = Traits.rollHeir(inherited, random, lineage.inheritAll);
            }
            traitSets.add(Set.copyOf(traits));
            String given = Names.given(random, parent.name());
            // Name re-rolls have the same bound, so two children can still share a name when the
            // pool keeps colliding.
            for (int retry = 0; retry < ATTEMPTS && names.contains(given); retry++) {
                given = Names.given(random, parent.name());
            }
            names.add(given);
            // A child starts one generation after the parent, with born day 0 and no stats at
            // birth.
            children.add(new Member(given, parent.generation() + 1, traits, 0, Map.of()));
        }
        if (lineage.blessedMatch) {
            // The flag is cleared before the boons are rolled, so a later re-roll for the same
            // death gets no extra boons.
            lineage.blessedMatch = false;
            // Each child of a blessed match may gain an extra boon.
            children.replaceAll(child -> Traits.rollExtraBoon(child.traits(), random)
                    .map(extra -> {
                        List<String> traits = new ArrayList<>(child.traits());
                        traits.add(extra);
                        // Only the trait list changes; name, generation, born day and stats at
                        // birth are carried over.
                        return new Member(child.name(), child.generation(), traits, child.bornDay(),
                                child.statsAtBirth());
                    })
                    .orElse(child));
        }
        // The old candidates are replaced, not added to, so the list only ever holds one set.
        lineage.candidates.clear();
        lineage.candidates.addAll(children);
    }

    /**
     * Offers this player's candidate heirs (rolling them first if there are none) as a title, in
     * chat and on a screen, and starts the auto-choose deadline. Does nothing when there is no
     * parent.
     */
    public static void offer(ServerPlayer player, Lineage lineage) {
        Ancestor parent = lineage.parent();
        if (parent == null) {
            return;
        }
        // Rolling only when the list is empty means a repeated offer shows the same children
        // instead of new ones.
        if (lineage.candidates.isEmpty()) {
            roll(player, lineage);
        }
        // This assumes 20 game ticks per second, so 30 configured seconds gives a deadline 600
        // ticks ahead.
        DEADLINES.put(player.getUUID(),
                player.level().getGameTime() + 20L * BloodlineConfig.get().families.heirAutoChooseSeconds);
        // Title timings are in ticks: 10 to fade in, 80 to stay and 20 to fade out.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Text.t("heir.title").withStyle(ChatFormatting.GOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Text.t("heir.subtitle", parent.fullName())));
        player.sendSystemMessage(Text.t("heir.leaves", parent.fullName(), lineage.candidates.size())
                .withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < lineage.candidates.size(); i++) {
            Member child = lineage.candidates.get(i);
            player.sendSystemMessage(Component.literal("  ").append(button(i))
                    .append(Component.literal(" " + child.name() + ": ")
                            .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                    .append(Lineages.traitList(child.traits(), parent)));
        }
        if (lineage.inheritAll) {
            player.sendSystemMessage(Text.t("heir.sacrifice_note", parent.name())
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        } else if (diedYoung(parent)) {
            player.sendSystemMessage(Text.t("heir.brief_note", parent.fullName())
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        player.sendSystemMessage(Text.t("heir.hint").withStyle(ChatFormatting.DARK_GRAY));
        List<Component> body = new ArrayList<>();
        body.add(Text.t("heir.leaves", parent.fullName(), lineage.candidates.size()));
        if (lineage.inheritAll) {
            body.add(Text.t("heir.sacrifice_note", parent.name()).withStyle(ChatFormatting.GRAY));
        } else if (diedYoung(parent)) {
            body.add(Text.t("heir.brief_note", parent.fullName()).withStyle(ChatFormatting.GRAY));
        }
        List<Screens.Card> cards = new ArrayList<>();
        for (int i = 0; i < lineage.candidates.size(); i++) {
            Member child = lineage.candidates.get(i);
            List<Component> traits = new ArrayList<>();
            MutableComponent details = Component.empty();
            for (String id : child.traits()) {
                Trait trait = Traits.get(id);
                if (trait == null) {
                    continue;
                }
                MutableComponent line = trait.displayName().copy();
                // Traits the parent did not carry are tagged as new.
                if (!parent.traits().contains(id)) {
                    line.append(" ").append(Text.t("trait.new").withStyle(ChatFormatting.DARK_GRAY));
                }
                traits.add(line);
                // A line break goes only between entries, so there is no leading or trailing blank
                // line.
                if (!details.getSiblings().isEmpty()) {
                    details.append("\n");
                }
                details.append(trait.name().withStyle(trait.kind().color))
                        .append(": ").append(Text.t("trait." + id + ".desc"));
            }
            // Unknown trait ids are skipped above, so a child with none left still gets a
            // placeholder line.
            if (traits.isEmpty()) {
                traits.add(Text.t("trait.none").withStyle(ChatFormatting.GRAY));
            }
            cards.add(new Screens.Card(Component.literal(child.name()),
                    Text.t("heir.generation", Names.numeral(child.generation())),
                    traits, details, "/bloodline heir " + (i + 1)));
        }
        Screens.showLater(player, 20, new Screens.Window(new ItemStack(Items.TOTEM_OF_UNDYING),
                Text.t("heir.title"), body, cards, List.of(), Text.t("screen.choose_later")));
    }

    /**
     * Whether the ancestor's epithet marks a brief life; children of such an ancestor inherit none
     * of its traits.
     */
    public static boolean diedYoung(Ancestor ancestor) {
        // The literal is compared first, so a null epithet id just counts as not brief.
        return "brief".equals(Epithets.id(ancestor.epithet()));
    }

    /** A clickable choose button for the candidate at {@code index}. */
    private static Component button(int index) {
        return Text.t("button.choose").withStyle(s -> s.withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent.RunCommand("/bloodline heir " + (index + 1)))
                .withHoverEvent(new HoverEvent.ShowText(Text.t("heir.choose_hover"))));
    }

    /** Crowns candidate {@code number} (counted from 1) as the new heir. */
    public static void choose(ServerPlayer player, int number) {
        Lineage lineage = Lineages.get(player);
        if (lineage == null || !lineage.awaitingHeir || lineage.candidates.isEmpty()) {
            player.sendSystemMessage(Text.t("heir.none").withStyle(ChatFormatting.RED));
            return;
        }
        // Only a living player may choose.
        if (!player.isAlive()) {
            return;
        }
        // The number is 1-based, matching the "/bloodline heir N" buttons.
        if (number < 1 || number > lineage.candidates.size()) {
            player.sendSystemMessage(Text.t("heir.number", lineage.candidates.size()).withStyle(ChatFormatting.RED));
            return;
        }
        // The deadline is cleared before succession, so the next death starts with a fresh offer.
        DEADLINES.remove(player.getUUID());
        Lineages.succeed(player, lineage, lineage.candidates.get(number - 1));
    }

    /**
     * Each tick while an heir is awaited: opens the offer, or, once this player's window has run
     * out, crowns the first candidate on their behalf.
     */
    public static void tick(ServerPlayer player, Lineage lineage) {
        if (!lineage.awaitingHeir || !player.isAlive() || lineage.parent() == null) {
            return;
        }
        Long deadline = DEADLINES.get(player.getUUID());
        // No deadline means no offer has been made since the map was last filled, so the offer
        // opens now and sets one.
        if (deadline == null) {
            offer(player, lineage);
        } else if (player.level().getGameTime() > deadline) {
            player.sendSystemMessage(Text.t("heir.auto").withStyle(ChatFormatting.GRAY));
            // This goes through the normal checks in choose, so the player gets the same messages
            // as a manual pick.
            choose(player, 1);
        }
    }

    /**
     * The book page of candidate heirs: who left the line behind, then each candidate with a
     * choose button and their traits.
     */
    public static Component bookPage(Lineage lineage) {
        Ancestor parent = lineage.parent();
        var page = Chronicle.heading(Text.t("book.heir.title"));
        if (parent != null) {
            page.append(Chronicle.faint(
                    Text.t(diedYoung(parent) ? "book.heir.died_young" : "book.heir.died", parent.fullName())))
                    .append("\n\n");
        }
        for (int i = 0; i < lineage.candidates.size(); i++) {
            Member child = lineage.candidates.get(i);
            page.append(Component.literal(child.name() + " ")
                            .withStyle(s -> s.withColor(ChatFormatting.BLACK).withBold(true)))
                    .append(Chronicle.button(Text.t("button.choose"),
                            "/bloodline heir " + (i + 1),
                            Text.t("heir.choose_hover_named", child.name())))
                    .append("\n");
            for (String id : child.traits()) {
                Trait trait = Traits.get(id);
                if (trait == null) {
                    continue;
                }
                // The switch has no default, so a new trait kind will not compile until it gets a
                // colour here.
                ChatFormatting color = switch (trait.kind()) {
                    case BOON -> ChatFormatting.DARK_GREEN;
                    case FLAW -> ChatFormatting.DARK_RED;
                    case QUIRK -> ChatFormatting.DARK_AQUA;
                    case LEGENDARY -> ChatFormatting.GOLD;
                };
                page.append(Component.literal("  ")
                        .append(trait.displayName().withStyle(s -> s.withColor(color).withBold(false)))
                        .append("\n"));
            }
        }
        return page;
    }

}
