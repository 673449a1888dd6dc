/*
 * Creates, finds and rewrites a marked written book that shows a player's house: its duties,
 * members, the sacrifice rite, the family tree and its history. The item methods give, ensure,
 * refresh and reopen all hand the player's lineage to build, which gathers every page list first.
 * It then works out the page number each contents link points to, and only then appends the lists
 * in that same order. Reordering the appends without changing the number arithmetic would send
 * links to the wrong pages. The page builders share one colour scheme and a rough character budget
 * used to split long lists across pages.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.Ancestor;
import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.ChronicleEntry;
import io.github.quavetix.bloodline.data.CompletedQuest;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;
import io.github.quavetix.bloodline.data.Steward;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Holds only static helpers. A book counts as a chronicle only if it carries the custom-data
 * marker.
 */
public final class Chronicle {
    /**
     * Stored as a boolean in the item's custom data. isChronicle checks only that the key is
     * present, not its value.
     */
    private static final String KEY = "bloodline_chronicle";
    /** Conservative usable-body space per page, in characters. */
    static final int PAGE_BUDGET = 190;
    /** Ancestors per family-tree page. */
    private static final int ANCESTORS_PER_PAGE = 6;
    /** Hard ceiling on book pages; only the history is trimmed to stay under it. */
    private static final int MAX_PAGES = 100;

    private Chronicle() {}

    // ---- Item handling -------------------------------------------------------

    public static boolean isChronicle(ItemStack stack) {
        // Stacks without custom data return null here. The null check comes before copyTag, so
        // plain written books are rejected without error.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return stack.is(Items.WRITTEN_BOOK)
                && data != null
                && data.copyTag().contains(KEY);
    }

    /** Give a fresh chronicle to the player, dropping it if the inventory is full. */
    public static void give(ServerPlayer player) {
        // A player with no lineage gets no book, because there would be nothing to write in it.
        Lineage lineage = Lineages.get(player);
        if (lineage == null) {
            return;
        }
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // The marker goes on before the content so the stack is a chronicle even if content
        // building fails later. Every lookup depends on this marker.
        CustomData.update(DataComponents.CUSTOM_DATA, book, tag -> tag.putBoolean(KEY, true));
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, build(player, lineage));
        // add returns false when the stack could not be placed. The book is then dropped at the
        // player's position rather than lost.
        if (!player.getInventory().add(book)) {
            player.spawnAtLocation(player.level(), book);
        }
    }

    /** Make sure the player still carries a chronicle, giving a new one otherwise. */
    public static void ensure(ServerPlayer player) {
        // Scans every slot the inventory reports. A chronicle kept in a chest or other container
        // does not count, so a new one is given.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isChronicle(player.getInventory().getItem(i))) {
                return;
            }
        }
        give(player);
    }

    /** Rewrite the book content in place. */
    public static void refresh(ServerPlayer player, ItemStack book) {
        Lineage lineage = Lineages.get(player);
        if (lineage == null) {
            return;
        }
        // Replaces the whole content with a fresh build, so the page numbers and the history
        // trimming are recomputed each time.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, build(player, lineage));
        // Pushes the changed stack to the client's open menu so the new pages show without waiting
        // for the next sync.
        player.containerMenu.broadcastChanges();
    }

    /** Rebuild the chronicle in hand and open it. */
    public static void reopen(ServerPlayer player) {
        // The main hand is tried before the off hand, and only the first chronicle found is used.
        // If neither hand holds one, nothing happens.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (isChronicle(stack)) {
                // Refreshes before opening so the screen shows the current state and not the
                // content written when the book was given.
                refresh(player, stack);
                player.openItemGui(stack, hand);
                return;
            }
        }
    }

    // ---- Content -------------------------------------------------------------

    static WrittenBookContent build(ServerPlayer viewer, Lineage lineage) {
        // While an heir is being chosen, the heir page sits right after the cover.
        boolean choosing = lineage.awaitingHeir && !lineage.candidates.isEmpty();
        // Page numbers are 1-based and the cover is page 1. When an heir is being chosen, every
        // later page moves back one, so the first questline page becomes 3 instead of 2.
        int offset = choosing ? 1 : 0;
        int questPage = 2 + offset;
        // Questlines receives the page it will start on and whether the viewer heads the house.
        List<Component> questlinePages = Questlines.bookPages(
                lineage, questPage, lineage.isHead(viewer.getUUID()));
        List<Component> duties = duties(lineage);
        List<Component> worldPages = new ArrayList<>(List.of(
                character(lineage),
                members(viewer.level().getServer(), lineage)));
        // This is taken before the sacrifice pages are added, so it is 2 (character, members). That
        // makes the sacrifice link worldPage + 2.
        int sacrificePage = worldPages.size();
        // sacrifice always adds two pages, so worldPages ends with four entries and the sacrifice
        // link targets the first of the two.
        worldPages.addAll(sacrifice(viewer, lineage));
        List<Component> tree = familyTree(lineage);
        List<Component> history = entries(lineage);
        // When the book would run out of pages, only the newest history pages are kept. The cover
        // and the heir page take their room first.
        int room = MAX_PAGES - 1 - offset - questlinePages.size() - duties.size() - worldPages.size() - tree.size();
        if (history.size() > room) {
            history = history.subList(Math.max(0, history.size() - Math.max(room, 0)), history.size());
        }

        // Page numbers for the contents page.
        int worldPage = questPage + questlinePages.size() + duties.size();
        int treeAt = worldPage + worldPages.size();
        int historyAt = treeAt + tree.size();

        List<Component> pages = new ArrayList<>();
        List<Component> cover = new ArrayList<>();
        if (choosing) {
            // The heir page always sits directly after the cover, so its link is fixed at page 2.
            cover.add(link(Text.t("book.heir.title"), 2));
        }
        // Uses the same filter as the open list in duties, so the number on the cover matches the
        // open duties listed inside.
        long openDuties = lineage.allQuests().stream()
                .filter(q -> !Questlines.isOathStep(q) && q.type != Quest.Type.PREPARATION)
                .count();
        // The duties link points past the questline pages, which are the first pages after the
        // cover and any heir page.
        cover.addAll(List.of(
                link(Text.t("book.contents.main"), questPage),
                link(openDuties > 0
                        ? Text.t("book.contents.duties_count", openDuties)
                        : Text.t("book.contents.duties"), questPage + questlinePages.size()),
                link(Text.t("book.contents.house"), worldPage),
                link(Text.t("book.contents.sacrifice"), worldPage + sacrificePage),
                link(Text.t("book.contents.tree"), treeAt),
                link(Text.t("book.contents.history"), historyAt)));
        // The contents links are appended to the cover after its header text, so they form the
        // bottom of page 1.
        pages.add(cover(lineage, cover));
        if (choosing) {
            pages.add(Heirs.bookPage(lineage));
        }
        pages.addAll(questlinePages);
        pages.addAll(duties);
        pages.addAll(worldPages);
        pages.addAll(tree);
        // An empty history still yields one page, so the history link always lands on a page.
        pages.addAll(history.isEmpty()
                ? List.<Component>of(heading(Text.t("book.contents.history"))
                        .append(body(Text.t("book.history.empty"))))
                : history);

        String title = "Chronicle of " + lineage.house.name;
        // Book titles are cut to 32 characters, the written-book title limit. The author string is
        // not trimmed.
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }
        // Generation 0 marks an original copy. The final flag marks the content as already
        // resolved.
        return new WrittenBookContent(
                Filterable.passThrough(title),
                "House " + lineage.house.name,
                0,
                pages.stream().map(Filterable::passThrough).toList(),
                true);
    }

    // ---- Page builders -------------------------------------------------------
    //
    // Headings are dark red, body text black, notes dark gray and links dark blue.

    static MutableComponent heading(Component text) {
        // Children appended later inherit this dark red bold style unless they override it. That
        // is why body, faint, link and the other helpers reset bold and colour explicitly.
        return Component.empty()
                .append(text)
                .append("\n\n")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
    }

    /** Plain body text in black. */
    static MutableComponent body(Component text) {
        // Switches bold off and colour to black so text appended under a heading does not inherit
        // its red bold style.
        return Component.empty().append(text)
                .withStyle(s -> s.withColor(ChatFormatting.BLACK).withBold(false));
    }

    /** A quiet line of the book's own — the gray ink of notes, ranks and hints. */
    static MutableComponent faint(Component text) {
        return Component.empty().append(text)
                .withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY).withBold(false));
    }

    /**
     * Wraps the string in a literal component and applies the same gray note style.
     */
    static MutableComponent faint(String text) {
        return faint(Component.literal(text));
    }

    /**
     * Ends with a newline so contents entries stack one per line. The page number is the 1-based
     * value computed in build, and the hover shows that same number.
     */
    static MutableComponent link(Component text, int page) {
        return Component.literal("» ").append(text).append("\n").withStyle(s -> s
                .withColor(ChatFormatting.DARK_BLUE)
                .withBold(false)
                .withClickEvent(new ClickEvent.ChangePage(page))
                .withHoverEvent(new HoverEvent.ShowText(Text.t("book.go_to_page", page))));
    }

    /**
     * Clicking runs the command as the reading player. No newline is added, so callers space the
     * button themselves.
     */
    static MutableComponent button(Component label, String command, Component hover) {
        return Component.empty().append(label).withStyle(s -> s
                .withColor(ChatFormatting.DARK_GREEN)
                .withBold(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(hover)));
    }

    /**
     * Trait ids with no registered trait are skipped silently. Each known trait gets its own line,
     * coloured by its kind.
     */
    static MutableComponent traitLines(List<String> ids) {
        MutableComponent out = Component.empty();
        for (String id : ids) {
            Trait trait = Traits.get(id);
            if (trait == null) {
                continue;
            }
            ChatFormatting color = switch (trait.kind()) {
                case BOON -> ChatFormatting.DARK_GREEN;
                case FLAW -> ChatFormatting.DARK_RED;
                case QUIRK -> ChatFormatting.DARK_AQUA;
                case LEGENDARY -> ChatFormatting.GOLD;
            };
            out.append(trait.displayName().withStyle(s -> s.withColor(color).withBold(false)))
                    .append("\n");
        }
        return out;
    }

    /**
     * The contents entries are appended as given. Each link already ends in a newline, so no
     * separator is added here.
     */
    private static Component cover(Lineage lineage, List<Component> contents) {
        MutableComponent page = Component.empty()
                .append(faint(Text.t("book.cover.chronicle_of")))
                .append("\n")
                .append(Text.t("book.cover.house", lineage.house.name)
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD))
                .append("\n\n")
                .append(Component.literal(lineage.current.name() + "\n")
                        .withStyle(ChatFormatting.BLACK, ChatFormatting.BOLD))
                .append(faint(Text.t(
                        "book.cover.generation", Names.numeral(lineage.current.generation()),
                        lineage.house.renown)))
                .append("\n\n")
                .append(Text.t("book.cover.contents").withStyle(ChatFormatting.BLACK, ChatFormatting.BOLD))
                .append("\n");
        contents.forEach(page::append);
        return page;
    }

    /**
     * Open duties leave out questline oath steps and preparation quests. Finished duties leave out
     * the QUESTLINE and PREPARATION types.
     */
    private static List<Component> duties(Lineage lineage) {
        // Open duties first, then those finished this generation; questline
        // and preparation steps are left out.
        List<Quest> open = lineage.allQuests().stream()
                .filter(q -> !Questlines.isOathStep(q) && q.type != Quest.Type.PREPARATION)
                .toList();
        List<CompletedQuest> finished = lineage.completedThisGeneration().stream()
                .filter(c -> c.type() != Quest.Type.QUESTLINE && c.type() != Quest.Type.PREPARATION)
                .toList();
        List<Component> pages = new ArrayList<>();
        MutableComponent page = heading(Text.t("book.contents.duties"));
        // The starting 20 is the estimated cost of the heading. Example: a title of 18, a task of
        // 40 and progress " 3/10" cost 10+18+40+5 = 73. Two such duties reach 166, and a third
        // would reach 239, past the 190 budget, so it starts a new page.
        int used = 20;
        // The none notice appears only when both lists are empty. Otherwise the heading goes
        // straight into the entries.
        if (open.isEmpty() && finished.isEmpty()) {
            page.append(body(Text.t("book.duties.none")));
        }
        for (Quest quest : open) {
            // Progress is shown only when more than one unit is required, scaled by integer
            // division. For example, 2500 of 10000 with a scale of 1000 reads " 2/10".
            String progress = quest.required > 1
                    ? " " + quest.progress / quest.displayScale + "/" + quest.required / quest.displayScale
                    : "";
            int cost = 10 + quest.title.getString().length()
                    + quest.task.getString().length()
                    + progress.length();
            // The budget is checked only against the current page. An entry larger than the whole
            // budget still lands alone on a fresh page rather than being split.
            if (used + cost > PAGE_BUDGET) {
                pages.add(page);
                page = heading(Text.t("book.contents.duties"));
                used = 20;
            }
            // Blood debts carry a crossed-swords mark in front of the title. Hovering over a title
            // shows that quest's reward.
            String debtMark = quest.type == Quest.Type.BLOOD_DEBT ? "\u2694 " : "";
            page.append(Component.literal(debtMark).append(quest.title).append("\n")
                            .withStyle(s -> s.withColor(ChatFormatting.BLACK)
                                    .withBold(false)
                                    .withHoverEvent(new HoverEvent.ShowText(
                                            Text.t("quest.reward", Quests.describe(quest.reward))))))
                    .append(quest.task.copy()
                            .withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY).withBold(false)))
                    .append(faint(progress + "\n\n"));
            used += cost;
        }
        // Finished duties continue on the same running budget, so they follow straight after the
        // open ones on the same page when there is room.
        for (CompletedQuest quest : finished) {
            int cost = 10 + quest.title().getString().length() + quest.task().getString().length();
            if (used + cost > PAGE_BUDGET) {
                pages.add(page);
                page = heading(Text.t("book.contents.duties"));
                used = 20;
            }
            // The check mark turns strikethrough off explicitly, so only the title and task appear
            // crossed out.
            page.append(Component.literal("\u2714 ").withStyle(s -> s
                            .withColor(ChatFormatting.DARK_GREEN)
                            .withBold(false)
                            .withStrikethrough(false)))
                    .append(struck(quest.title()))
                    .append("\n")
                    .append(struck(quest.task()))
                    .append("\n\n");
            used += cost;
        }
        // The last page is always added, so duties returns at least one page. The page arithmetic
        // in build depends on that count.
        pages.add(page);
        return pages;
    }

    /** Gray, struck-through text for finished duties. */
    static MutableComponent struck(Component text) {
        return Component.empty()
                .append(text)
                .withStyle(s -> s.withColor(ChatFormatting.GRAY).withBold(false).withStrikethrough(true));
    }

    private static Component members(MinecraftServer server, Lineage lineage) {
        // Member ids whose lineage cannot be found in the server state are skipped, so the list
        // can be shorter than the member set.
        BloodlineState state = BloodlineState.get(server);
        MutableComponent page = heading(Text.t("book.members.title"));
        for (UUID id : lineage.house.members) {
            Lineage member = state.get(id);
            if (member == null) {
                continue;
            }
            // The head is shown in bold with a crown sign. Hovering shows the full name, in a
            // head-specific wording for the head.
            boolean head = lineage.house.head.equals(id);
            page.append(Component.literal(member.current.name() + (head ? " ♛" : "") + "\n").withStyle(s -> s
                            .withColor(ChatFormatting.BLACK)
                            .withBold(head)
                            .withHoverEvent(new HoverEvent.ShowText(head
                                    ? Text.t("book.members.head", member.fullName())
                                    : Component.literal(member.fullName())))))
                    .append(faint("   "))
                    .append(faint(Text.t(
                            "book.members.generation", Names.numeral(member.current.generation()))))
                    .append("\n");
        }
        // A steward's line shows the X and Z of its home and the vault slots for the house's
        // current renown. Without a steward, the invite hint appears only when the player is the
        // sole member.
        if (lineage.house.steward.isPresent()) {
            Steward steward = lineage.house.steward.get();
            page.append("\n").append(faint(Text.t(
                    "book.members.steward",
                    steward.name,
                    steward.home.pos().getX() + ", " + steward.home.pos().getZ(),
                    Stewards.vaultSlots(lineage.house.renown))));
        } else if (lineage.house.members.size() == 1) {
            page.append("\n").append(faint(Text.t("book.members.invite_hint")));
        }
        return page;
    }

    private static List<Component> sacrifice(ServerPlayer viewer, Lineage lineage) {
        // The conditions are checked once when the book is built. The tick marks therefore show
        // the state at the last refresh, not live.
        Sacrifice.Conditions now = Sacrifice.check(viewer, lineage);
        MutableComponent page = heading(Text.t("book.sacrifice.title"))
                .append(button(
                        Text.t("button.offer_life"),
                        "/bloodline sacrifice",
                        Text.t(now.met()
                                ? "book.sacrifice.hover_ready"
                                : "book.sacrifice.hover_missing")))
                .append("\n\n");
        page.append(condition(now.actDone(), Text.t("book.sacrifice.act")));
        page.append(condition(now.night(), Text.t("book.sacrifice.night")));
        // When the moon is not full, the line counts the nights until the next full moon.
        page.append(condition(now.fullMoon(), now.fullMoon()
                ? Text.t("book.sacrifice.moon")
                : Text.t("book.sacrifice.moon_in", now.nightsUntilFullMoon())));
        // A known place is named. Otherwise the hint wording depends on whether the viewer is the
        // founder.
        page.append(condition(now.place().isPresent(), now.place()
                .<Component>map(p -> Text.t("book.sacrifice.at", p))
                .orElse(Text.t(now.founder()
                        ? "book.sacrifice.place_founder"
                        : "book.sacrifice.place"))));
        page.append("\n")
                .append(faint(Text.t(
                        "book.sacrifice.count", lineage.house.sacrifices, Sacrifice.forBloodSworn())));
        MutableComponent about = heading(Text.t("book.sacrifice.about"))
                .append(body(Text.t("book.sacrifice.intro")))
                .append("\n\n")
                .append(faint(Text.t("book.sacrifice.reward_text", Sacrifice.renown(), Sacrifice.forBloodSworn())));
        // The rite page with its button and conditions comes first, then the explanation page.
        return List.of(page, about);
    }

    private static Component condition(boolean met, Component text) {
        // Met conditions show a green tick and unmet ones a red cross, so the colour and the sign
        // always agree.
        return Component.literal(met ? "\u2714 " : "\u2718 ")
                .append(text)
                .append("\n")
                .withStyle(s -> s.withColor(met ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED)
                        .withBold(false));
    }

    private static Component character(Lineage lineage) {
        MutableComponent page = heading(Text.t("book.character.title"))
                .append(Component.literal(lineage.fullName() + "\n")
                        .withStyle(s -> s.withColor(ChatFormatting.BLACK).withBold(true)))
                .append(faint(Text.t(
                        "book.character.generation",
                        Names.numeral(lineage.current.generation()),
                        lineage.current.bornDay())))
                .append("\n\n")
                .append(faint(Text.t("book.character.born_with")))
                .append("\n")
                .append(traitLines(lineage.current.traits()));
        // The legacy block appears only when the house has legacies. The character's own traits
        // are always listed, even if there are none.
        if (!lineage.house.legacies.isEmpty()) {
            page.append("\n").append(faint(Text.t("book.character.legacy"))).append("\n")
                    .append(traitLines(lineage.house.legacies));
        }
        return page;
    }

    private static List<Component> familyTree(Lineage lineage) {
        List<Component> lines = new ArrayList<>();
        // Ancestors are listed in stored order. Hovering a name shows how that ancestor died.
        for (Ancestor a : lineage.ancestors) {
            lines.add(Component.empty()
                    .append(faint(Names.numeral(a.generation()) + ". "))
                    .append(a.fullName().withStyle(s -> s
                            .withColor(ChatFormatting.BLACK)
                            .withBold(false)
                            .withHoverEvent(new HoverEvent.ShowText(a.deathMessage()))))
                    .append("\n   ")
                    .append(faint(Text.t("book.tree.days", a.bornDay(), a.diedDay())))
                    .append("\n"));
        }
        // The living character is always added last, so the tree has at least one line and one
        // page.
        lines.add(Component.empty()
                .append(faint(Names.numeral(lineage.current.generation()) + ". "))
                .append(Component.literal(lineage.current.name()).withStyle(ChatFormatting.BLACK, ChatFormatting.BOLD))
                .append("\n   ")
                .append(faint(Text.t("book.tree.living")))
                .append("\n"));
        List<Component> pages = new ArrayList<>();
        // Lines are split six to a page, each page with its own heading. For example, 8 ancestors
        // plus the living character make 9 lines, giving two pages of 6 and 3.
        for (int start = 0; start < lines.size(); start += ANCESTORS_PER_PAGE) {
            MutableComponent page = heading(Text.t("book.contents.tree"));
            lines.subList(start, Math.min(lines.size(), start + ANCESTORS_PER_PAGE)).forEach(page::append);
            pages.add(page);
        }
        return pages;
    }

    private static List<Component> entries(Lineage lineage) {
        List<Component> pages = new ArrayList<>();
        // The first page is created lazily, so a house with no chronicle entries returns an empty
        // list. build then substitutes the empty-history page.
        MutableComponent page = null;
        int used = 0;
        for (ChronicleEntry entry : lineage.house.chronicle) {
            int cost = 12 + entry.text().getString().length();
            // A new page starts when the next entry would pass the budget. An entry larger than
            // the budget gets a page to itself. History pages carry no heading.
            if (page == null || used + cost > PAGE_BUDGET) {
                if (page != null) {
                    pages.add(page);
                }
                page = Component.empty();
                used = 0;
            }
            page.append(Text.t("book.history.day", entry.day()).withStyle(ChatFormatting.DARK_RED))
                    .append("\n")
                    .append(entry.text().copy().withStyle(ChatFormatting.BLACK))
                    .append("\n\n");
            used += cost;
        }
        if (page != null) {
            pages.add(page);
        }
        return pages;
    }

}
