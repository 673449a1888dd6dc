// Stand-in for Minecraft's dedicated server main: a console reading verbs from stdin, printing what players are shown.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Main {
    private static final Map<AbstractContainerMenu, Component> MENU_TITLES = new WeakHashMap<>();

    private static MinecraftServer server;
    private static Screen shownScreen;

    private Main() {
    }

    // Args: the world folder. Prints "[name] text" for what a player is shown, each clickable part followed by
    // {its command}, "> line" for each input line and "* ..." for the console's own notes.
    public static void main(String[] args) throws IOException {
        // The world folder is the first plain argument here, whereas Minecraft's dedicated server
        // Main reads options such as --world and --nogui and stops unless eula.txt has been
        // accepted.
        server = MinecraftServer.start(Path.of(args.length > 0 ? args[0] : "world"));
        server.display = Main::show;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Input is read here on the main thread, whereas Minecraft's dedicated server reads
        // console lines on a separate thread and queues them for the server tick.
        for (String line; (line = in.readLine()) != null; ) {
            // A trailing space is kept for "suggest": it asks for the next word.
            line = line.stripLeading();
            if (!line.startsWith("suggest "))
                line = line.strip();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                if (!run(line))
                    break;
            } catch (RuntimeException e) {
                System.out.println("* error: " + e.getMessage());
            }
            screenChanged();
        }
        server.stopServer();
        System.out.println("* saved");
    }

    private static boolean run(String line) {
        String[] w = line.split(" +");
        // Only a line that starts with a slash reaches the command dispatcher here, whereas
        // Minecraft's server console runs a line as a command with or without the slash, so "say
        // hi" is a command there but an unknown verb here.
        if (line.startsWith("/")) {
            server.runCommand(line);
            return true;
        }
        if (w.length > 1 && w[1].startsWith("/")) {
            player(w[0]).runCommand(line.substring(line.indexOf('/')));
            return true;
        }
        ServerLevel overworld = server.overworld();
        switch (w[0]) {
            case "join" -> server.getPlayerList().join(w[1], w.length > 2 && w[2].equals("modded"));
            case "leave" -> server.getPlayerList().remove(player(w[1]));
            case "tick" -> server.tick(Integer.parseInt(w[1]));
            case "stop" -> {
                return false;
            }
            case "die" -> {
                ServerPlayer victim = player(w[1]);
                DamageSource source = DamageSource.generic();
                if (w.length > 3 && w[2].equals("by")) {
                    LivingEntity killer = server.getPlayerList().getPlayerByName(w[3]);
                    if (killer == null) {
                        // A mob of that type comes to be beside the victim and kills it.
                        if (!(entityType(w[3]).create(victim.level(), EntitySpawnReason.EVENT) instanceof LivingEntity mob))
                            throw new IllegalArgumentException(w[3] + " cannot kill");
                        killer = mob;
                        killer.snapTo(victim.getX() + 1, victim.getY(), victim.getZ());
                        victim.level().addFreshEntity(killer);
                    }
                    source = DamageSource.attack(killer);
                }
                victim.die(source);
            }
            case "respawn" -> player(w[1]).respawn();
            case "kill" -> {
                // A number names an entity already in the world (see "entities"); a type id, a new mob of that type.
                ServerPlayer player = player(w[1]);
                if (w[2].matches("\\d+") && entity(w[2]) instanceof LivingEntity target)
                    target.die(DamageSource.attack(player));
                else
                    player.killMob(entityType(w[2]));
            }
            case "drop" -> {
                // The player throws the stack in the selected hotbar slot into the world.
                ServerPlayer player = player(w[1]);
                player.drop(player.getInventory().removeItem(player.getInventory().selected, 64), false, true);
            }
            case "stat" -> {
                ServerPlayer player = player(w[1]);
                String[] kind = w[2].split(":", 2);
                StatType<?> type = Stats.TYPES.get(kind[0]);
                if (type == null || kind.length < 2)
                    throw new IllegalArgumentException("Statistics are custom|killed|mined|crafted|used:ID");
                player.getStats().setValue(player, stat(type, kind[1]), Integer.parseInt(w[3]));
            }
            case "give" -> {
                ServerPlayer player = player(w[1]);
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.parse(w[2]))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown item " + w[2])), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (!player.getInventory().add(stack))
                    player.spawnAtLocation(player.level(), stack);
            }
            case "hold" -> {
                int slot = Integer.parseInt(w[2]);
                if (slot < 0 || slot > 8)
                    throw new IllegalArgumentException("Hold a hotbar slot, 0 to 8");
                player(w[1]).getInventory().selected = slot;
            }
            case "go" -> player(w[1]).teleportTo(server.getAllLevels().stream().filter(l -> {
                Identifier id = l.dimension().identifier();
                return id.toString().equals(w[2]) || id.getPath().equals(w[2]) || id.getPath().equals("the_" + w[2]);
            }).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown dimension " + w[2])),
                    Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
            case "use" -> {
                for (InteractionHand hand : InteractionHand.values())
                    if (player(w[1]).useItem(hand) != InteractionResult.PASS)
                        break;
            }
            case "useblock" -> player(w[1]).useBlock(pos(w, 2));
            case "break" -> {
                if (!player(w[1]).breakBlock(pos(w, 2)))
                    System.out.println("* the block stays");
            }
            case "interact" -> player(w[1]).interact(entity(w[2]));
            case "pickup" -> {
                if (!(entity(w[2]) instanceof ItemEntity item))
                    throw new IllegalArgumentException("#" + w[2] + " is no item");
                item.playerTouch(player(w[1]));
            }
            case "slot" -> {
                ServerPlayer player = player(w[1]);
                player.clickSlot(Integer.parseInt(w[2]));
                if (player.containerMenu != player.inventoryMenu)
                    show(player, new ServerPlayer.OpenMenu(MENU_TITLES.get(player.containerMenu), player.containerMenu));
            }
            case "setblock" -> overworld.setBlockAndUpdate(pos(w, 1), BlockState.parse(w[4]));
            case "bell" -> overworld.setBlockAndUpdate(pos(w, 1), Blocks.BELL.defaultBlockState());
            case "screen" -> {
                if (client() != null)
                    client().render(-1, -1).drawn.forEach(d -> System.out.println("[client] " + d));
            }
            case "click" -> client().click(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "key" -> client().key(Integer.parseInt(w[1]));
            case "entities" -> server.getAllLevels().forEach(level -> level.getAllEntities().forEach(e -> System.out.println(
                    "* #" + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " \"" + e.getDisplayName().getString()
                    + "\" " + level.dimension().identifier().getPath() + " " + e.position()
                    + (e instanceof LivingEntity l ? " hp " + l.getHealth() + "/" + l.getMaxHealth() + gear(l) : "") + " " + e.entityTags())));
            case "inv" -> {
                ServerPlayer player = player(w[1]);
                for (int i = 0; i < player.getInventory().getContainerSize(); i++)
                    if (!player.getInventory().getItem(i).isEmpty())
                        System.out.println("* " + (i == player.getInventory().selected ? ">" : " ") + i + ": "
                                + describe(player.getInventory().getItem(i)));
            }
            case "suggest" -> {
                // What the player's tab key offers for the text typed so far (a leading slash is dropped).
                String typed = line.split(" +", 3)[2];
                CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
                System.out.println("* " + String.join(" ", dispatcher.getCompletionSuggestions(dispatcher.parse(typed.substring(
                        typed.startsWith("/") ? 1 : 0), player(w[1]).createCommandSourceStack())).join().getList().stream()
                        .map(Suggestion::getText).toList()));
            }
            case "tab" -> server.getPlayerList().getPlayers().forEach(p -> System.out.println("* " + tabName(p)));
            default -> System.out.println("* unknown verb " + w[0]);
        }
        return true;
    }

    private static ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null)
            throw new IllegalArgumentException("No player " + name + " is online");
        return player;
    }

    private static Entity entity(String id) {
        return server.getAllLevels().stream().map(l -> l.getEntity(Integer.parseInt(id)))
                .filter(e -> e != null).findFirst().orElseThrow(() -> new IllegalArgumentException("No entity #" + id));
    }

    private static Minecraft client() {
        if (Minecraft.getInstance() == null)
            throw new IllegalArgumentException("No local client: join a player with \"modded\"");
        return Minecraft.getInstance();
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private static EntityType<?> entityType(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + id));
    }

    private static <T> Stat<T> stat(StatType<T> type, String id) {
        return type.get(type.getRegistry().getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown statistic " + id)));
    }

    private static String gear(LivingEntity entity) {
        StringBuilder out = new StringBuilder();
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (!(entity instanceof ServerPlayer) && !entity.getItemBySlot(slot).isEmpty())
                out.append(" ").append(slot.name().toLowerCase(Locale.ROOT)).append(" ").append(BuiltInRegistries.ITEM.getKey(entity.getItemBySlot(slot).getItem()).getPath());
        return out.toString();
    }

    private static String tabName(ServerPlayer player) {
        Component name = player.getTabListDisplayName();
        return player.getGameProfile().name() + ": " + text(name != null ? name : player.getName());
    }

    // The text, with each clickable part followed (before its line break) by what clicking it does.
    private static String text(Component component) {
        StringBuilder out = new StringBuilder();
        ClickEvent[] open = {null};
        component.visit((style, piece) -> {
            if (open[0] != null && !open[0].equals(style.getClickEvent()))
                markClick(out, open[0]);
            open[0] = style.getClickEvent();
            out.append(piece);
            return Optional.empty();
        }, Style.EMPTY);
        if (open[0] != null)
            markClick(out, open[0]);
        return out.toString();
    }

    private static void markClick(StringBuilder out, ClickEvent event) {
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == '\n')
            end--;
        out.insert(end, click(event));
    }

    private static String click(ClickEvent event) {
        return switch (event) {
            case ClickEvent.RunCommand run -> "{" + run.command() + "}";
            case ClickEvent.SuggestCommand suggest -> "{type " + suggest.command() + "}";
            case ClickEvent.ChangePage page -> "{page " + page.page() + "}";
            default -> "{" + event + "}";
        };
    }

    private static String describe(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        return stack.getCount() + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " \"" + stack.getHoverName().getString() + "\""
                + (lore == null ? "" : lore.lines().stream().map(Main::text).reduce("", (a, b) -> a + " | " + b));
    }

    private static void print(String who, String text) {
        System.out.println(who + text.replace("\n", "\n" + who + "  "));
    }

    // The server's display: what a player (or, for null, the console) is shown.
    private static void show(ServerPlayer player, Object shown) {
        String who = "[" + (player == null ? "Server" : player.getGameProfile().name()) + "] ";
        switch (shown) {
            case Component message -> print(who, text(message));
            case ServerBossEvent bar -> print(who, (bar.getPlayers().contains(player)
                    ? "(boss bar, " + bar.getColor().name().toLowerCase(Locale.ROOT) + ") " : "(boss bar gone) ") + text(bar.getName()));
            case ServerPlayer.Overlay overlay -> print(who, "(action bar) " + text(overlay.text()));
            case ClientboundSetTitleTextPacket title -> print(who, "(title) " + text(title.text()));
            case ClientboundSetSubtitleTextPacket subtitle -> print(who, "(subtitle) " + text(subtitle.text()));
            case ClientboundPlayerInfoUpdatePacket info -> print(who, "(tab list) " + tabName(info.player()));
            case ClientboundOpenBookPacket book -> {
                WrittenBookContent content = player.getItemInHand(book.hand()).get(DataComponents.WRITTEN_BOOK_CONTENT);
                if (content == null)
                    return;
                print(who, "(book) " + content.title().raw());
                for (int i = 0; i < content.pages().size(); i++)
                    print(who, "  page " + (i + 1) + ": " + text(content.pages().get(i).raw()));
            }
            case ServerPlayer.OpenMenu menu -> {
                MENU_TITLES.put(menu.menu(), menu.title());
                print(who, "(menu) " + text(menu.title()));
                for (int i = 0; i < menu.menu().slots.size(); i++) {
                    Slot slot = menu.menu().slots.get(i);
                    if (slot.container != player.getInventory() && !slot.getItem().isEmpty())
                        print(who, "  slot " + i + ": " + describe(slot.getItem()));
                }
            }
            case Holder<?> holder when holder.value() instanceof Dialog dialog -> {
                print(who, "(dialog) " + text(dialog.common().title()));
                dialog.common().body().forEach(body -> {
                    if (body instanceof PlainMessage message)
                        print(who, "  " + text(message.contents()));
                });
                if (dialog instanceof MultiActionDialog actions)
                    actions.actions().forEach(button -> print(who, "  [" + text(button.button().label()) + "]"
                            + button.action().map(action -> click(action.value())).orElse("")));
            }
            default -> {
            }
        }
    }

    // Tells when the local client's screen opens, changes or closes.
    private static void screenChanged() {
        Screen screen = Minecraft.getInstance() == null ? null : Minecraft.getInstance().gui.screen();
        if (screen != shownScreen) {
            shownScreen = screen;
            print("[client] ", screen == null ? "(screen closed)" : "(screen) " + screen.getClass().getSimpleName() + ": type \"screen\" to see it");
        }
    }
}
