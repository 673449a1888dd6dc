/*
 * Marks damageable gear with a small record of the house and each heir-life that carried it,
 * stored under one custom-data key and mirrored into the item's lore on every write. Each tick,
 * tick() stamps the player's equipped gear through recordBearer(), which appends a new carrier
 * when an heir of the same house picks the item up and names it the first time that happens. A
 * record with two or more carrier keys, or a sworn one, counts as an heirloom: keptOnDeath() keeps
 * it, and its rank drives transient attribute modifiers that updateBonuses() recomputes each tick.
 * The gift builders, swearBlade() and reclaimed() build or extend records directly, and passOn()
 * moves what is left in a dead player's inventory into the new one.
 */
package io.github.quavetix.bloodline;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.Lineage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Heirlooms: damageable gear carried by successive heirs of a house records its
 * bearers, is named once it has been passed on, stays with its house on death,
 * and grants small rank bonuses while held or worn.
 */
public final class Heirlooms {
    /**
     * Only static helpers; no instances are made.
     */
    private Heirlooms() {}

    /** @param sworn true for the Oathblade. */
    record Data(UUID owner, String house, List<Integer> generations,
                List<String> bearers, Optional<String> name, boolean sworn,
                List<String> carriers) {
        /**
         * The name field is optional, sworn defaults to false, and records stored without carriers
         * decode with an empty list, which keys() treats as the fallback case.
         */
        static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(Data::owner),
                Codec.STRING.fieldOf("house").forGetter(Data::house),
                Codec.INT.listOf().fieldOf("generations").forGetter(Data::generations),
                Codec.STRING.listOf().fieldOf("bearers").forGetter(Data::bearers),
                Codec.STRING.optionalFieldOf("name").forGetter(Data::name),
                Codec.BOOL.optionalFieldOf("sworn", false).forGetter(Data::sworn),
                Codec.STRING.listOf().optionalFieldOf("carriers", List.of()).forGetter(Data::carriers)
        ).apply(i, Data::new));

        /** One key per heir-life that carried this item. Items without stored
         *  carriers fall back to keys built from the owner and their generations. */
        List<String> keys() {
            // Example: owner U with generations [3, 4] and no carriers gives ["U:3", "U:4"], the
            // same format carrierKey() builds, so recordBearer's contains() check still matches
            // such items.
            return carriers.isEmpty()
                    ? generations.stream().map(g -> owner + ":" + g).toList()
                    : carriers;
        }

        /**
         * A sworn blade is an heirloom from its first carrier; any other item needs at least two
         * carrier keys.
         */
        boolean isHeirloom() { return sworn || keys().size() >= 2; }

        /** How many times the item has been passed on, capped at {@code maxRank}. */
        int rank() {
            // Example with maxRank 2: four keys give min(3, 2) = 2, one key gives 0, and the outer
            // max keeps an empty key list from yielding -1.
            return Math.max(0, Math.min(keys().size() - 1,
                    BloodlineConfig.get().heirlooms.maxRank));
        }
    }

    /**
     * read() and write() both use this key, so other custom data on the stack is left alone.
     */
    private static final String KEY = "bloodline_heirloom";

    /** Equipment slots checked for gear each tick. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
    };

    /** Armor slots summed for the toughness bonus, and the ids of the transient
     *  rank modifiers. */
    private static final EquipmentSlot[] ARMOR =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * setBonus() finds the existing modifier by this id, so each bonus replaces itself instead of
     * stacking.
     */
    private static final Identifier WEAPON_BONUS =
            Bloodline.id("heirloom/weapon");
    private static final Identifier TOOL_BONUS =
            Bloodline.id("heirloom/tool");
    private static final Identifier ARMOR_BONUS =
            Bloodline.id("heirloom/armor");

    /**
     * Picked with the player's random source when an item is first forged or gifted.
     */
    private static final List<String> NAMES = List.of(
            "Oathkeeper", "Dawnbringer", "Last Light", "Hearthguard",
            "Thornfang", "Mercy", "Old Faithful", "Stormcaller",
            "Gravesong", "Ironvow", "Duskbane", "Wyrmtooth",
            "Kinsguard", "Ashen Promise", "Remembrance", "Northwind",
            "Stubborn", "Heartwood", "Birthright", "Ember",
            "Long Memory", "Grandsire", "Homecoming", "Steadfast");

    // ---- keeping ----------------------------------------------------------

    static Optional<Data> read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Optional.empty();
        // Custom data without a decodable entry under KEY also yields an empty Optional, so
        // callers treat such stacks as unmarked.
        return data.copyTag().read(KEY, Data.CODEC);
    }

    private static void write(ItemStack stack, Data d) {
        // The lore is rebuilt from the new record on every write, so the bearer list and bonus
        // line track the latest carrier count.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.store(KEY, Data.CODEC, d));
        stack.set(DataComponents.LORE, new ItemLore(lore(stack, d)));
    }

    /** Whether this item stays with the player on death. */
    public static boolean keptOnDeath(Player victim, ItemStack stack) {
        // Chronicle items are kept unconditionally; otherwise only heirlooms belonging to the
        // victim's own house stay.
        if (Chronicle.isChronicle(stack)) return true;
        return read(stack).filter(d -> d.isHeirloom() && belongs(victim, d)).isPresent();
    }

    /** Moves every remaining stack into the new player, unless keepInventory is on. */
    public static void passOn(ServerPlayer old, ServerPlayer fresh) {
        // With keepInventory on, the game already keeps the items, so nothing is moved here.
        if (old.level().getGameRules().get(GameRules.KEEP_INVENTORY)) return;
        Inventory from = old.getInventory();
        Inventory to = fresh.getInventory();
        // Each non-empty slot goes to the same index in the new inventory, and the old slot is
        // emptied so the stack is not held by both players.
        for (int i = 0; i < from.getContainerSize(); i++) {
            var stack = from.getItem(i);
            if (!stack.isEmpty()) {
                to.setItem(i, stack);
                from.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    public static void tick(ServerPlayer player) {
        Lineage lineage = Lineages.get(player);
        // Without a lineage, or while an heir is awaited, neither bearers nor bonuses are updated
        // this tick.
        if (lineage == null || lineage.awaitingHeir) return;
        // Repeat ticks are cheap: recordBearer() returns early once this heir's key is on the
        // item.
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            // Only damageable gear is recorded.
            if (stack.isDamageableItem())
                recordBearer(player, lineage, stack);
        }
        // Apply rank bonuses for heirlooms held and worn.
        updateBonuses(player);
    }

    /** Records this heir as a bearer of {@code stack}; the first time the item is
     *  passed on it gets a name and becomes an heirloom. */
    private static void recordBearer(ServerPlayer player, Lineage lineage, ItemStack stack) {
        int gen = lineage.current.generation();
        Optional<Data> existing = read(stack);
        // First sight: this player becomes owner with one carrier key, so the item is not yet an
        // heirloom and its lore shows only the first bearer.
        if (existing.isEmpty()) {
            write(stack, new Data(player.getUUID(), lineage.house.name,
                    List.of(gen), List.of(lineage.current.name()),
                    Optional.empty(), false, List.of(carrierKey(player, lineage))));
            return;
        }
        Data d = existing.get();
        // Skip items of another house and items this heir has already carried.
        String key = carrierKey(player, lineage);
        // Items of another house are never stamped; belongs() also lets any same-house heir extend
        // the record.
        if (!belongs(player, d) || d.keys().contains(key)) return;

        // Computed from the old record before appending. Example: carriers ["U:1"], then heir V at
        // generation 2 arrives; key "V:2" is new, newlyForged is true, and carriers become ["U:1",
        // "V:2"] with rank 1.
        boolean newlyForged = !d.isHeirloom();
        // The giver is the last recorded bearer, named in the forging message.
        String giver = d.bearers().getLast();
        String heldBy = lineage.current.name();
        String previous = d.name().orElse("");
        List<Integer> generations = new ArrayList<>(d.generations());
        generations.add(gen);
        // Building from keys() stores fallback keys as explicit carriers from now on.
        List<String> carriers = new ArrayList<>(d.keys());
        carriers.add(key);
        List<String> bearers = new ArrayList<>(d.bearers());
        bearers.add(heldBy);

        Optional<String> name = d.name();
        // A random name is drawn only at forging; later carriers keep the stored name.
        if (newlyForged) name = Optional.of(NAMES.get(player.getRandom().nextInt(NAMES.size())));

        Data updated = new Data(d.owner(), d.house(), generations, bearers, name, d.sworn(), carriers);
        Component item = stack.getItemName();
        if (newlyForged) {
            // A name the player already gave the item is kept, though the record still stores the
            // drawn name.
            if (!stack.has(DataComponents.CUSTOM_NAME)) {
                stack.set(DataComponents.CUSTOM_NAME,
                        Component.literal(name.get()).withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
            }
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        // Written after the name and glint so the rebuilt lore reflects the new rank.
        write(stack, updated);
        MutableComponent message = newlyForged
                ? Text.t("heirloom.became", giver, item, heldBy, d.house(),
                        Component.literal(name.get()).withStyle(ChatFormatting.GOLD))
                // Already an heirloom: announce the new bearer and the carrier count.
                : Text.t("heirloom.passes", Component.literal(previous).withStyle(ChatFormatting.GOLD),
                        heldBy, carriers.size());
        player.sendSystemMessage(message);
        Lineages.record(player.level().getServer(), lineage, message);
        // A null player argument plays the sound to everyone nearby, the carrier included.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /**
     * Heirlooms get a title, full bearer list, any bonus line and a keep-on-death note; unforged
     * items get one line with the first bearer and house.
     */
    private static List<Component> lore(ItemStack stack, Data d) {
        List<Component> out = new ArrayList<>();
        if (d.isHeirloom()) {
            out.add(line(Text.t(d.sworn() ? "heirloom.lore.sworn" : "heirloom.lore.title", d.house()),
                    ChatFormatting.GOLD));
            out.add(line(Text.t("heirloom.lore.carried", String.join(", ", d.bearers())),
                    ChatFormatting.GRAY));
            Component bonus = bonusDescription(stack, d.rank());
            if (bonus != null) out.add(line(bonus, ChatFormatting.BLUE));
            out.add(line(Text.t("heirloom.lore.kept"), ChatFormatting.DARK_GRAY));
        } else {
            out.add(line(Text.t("heirloom.lore.carried", d.bearers().getFirst() + " " + d.house()),
                    ChatFormatting.DARK_GRAY));
        }
        return out;
    }

    // ---- the oathblade ----------------------------------------------------

    /** One carrier key per player and generation. */
    private static String carrierKey(Player player, Lineage lineage) {
        // The generation is part of the key, so the same player in a later generation counts as a
        // new carrier, e.g. "U:3" then "U:4".
        return player.getUUID() + ":" + lineage.current.generation();
    }

    private static boolean belongs(Player player, Data d) {
        // Ownership short-circuits before any lookup in the saved state.
        if (d.owner().equals(player.getUUID())) return true;
        // Otherwise it belongs to anyone of the owner's house.
        MinecraftServer server = player.level().getServer();
        // Without a server there is no state to consult, so only the owner matches.
        if (server == null) return false;
        BloodlineState state = BloodlineState.get(server);
        Lineage mine = state.get(player.getUUID());
        Lineage theirs = state.get(d.owner());
        // Houses are compared by reference, so both lineages must point at the same house object;
        // a missing lineage on either side means no match.
        return mine != null && theirs != null && mine.house == theirs.house;
    }

    public static boolean isOathblade(Player player, ItemStack stack) {
        return read(stack).filter(d -> d.sworn() && belongs(player, d)).isPresent();
    }

    public static void swearBlade(ServerPlayer player, Lineage lineage) {
        // Use the first iron sword in the inventory, or forge a new one.
        ItemStack blade = ItemStack.EMPTY;
        // The first iron sword found in any inventory slot is taken, and whatever record it
        // carried is overwritten below.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack candidate = player.getInventory().getItem(i);
            if (candidate.is(Items.IRON_SWORD)) { blade = candidate; break; }
        }
        // A found sword is changed in place and stays where it is; only a newly made one must be
        // added.
        boolean inherited = !blade.isEmpty();
        if (!inherited) blade = new ItemStack(Items.IRON_SWORD);

        // sworn is true, so the blade is an heirloom at rank 0 with its single carrier key.
        Data data = new Data(player.getUUID(), lineage.house.name,
                List.of(lineage.current.generation()), List.of(lineage.current.name()),
                Optional.of("Oathblade"), true, List.of(carrierKey(player, lineage)));
        // Unlike recordBearer(), this replaces any custom name already on the sword.
        blade.set(DataComponents.CUSTOM_NAME,
                Text.t("oathblade.name")
                        .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        blade.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        write(blade, data);

        if (!inherited) {
            // When the inventory is full, the new blade is dropped at the player instead.
            if (!player.getInventory().add(blade)) player.spawnAtLocation(player.level(), blade);
        }
    }

    // ---- recognition ------------------------------------------------------

    public static Optional<UUID> lostOwner(ItemStack stack) {
        // Unmarked items and items carried by only one heir yield empty.
        return read(stack).filter(Data::isHeirloom).map(Data::owner);
    }

    /** The heirloom's given name, or the stack's hover name if it has none. */
    public static String nameOf(ItemStack stack) {
        // A sworn blade returns its stored "Oathblade" name.
        return read(stack).flatMap(Data::name).orElseGet(() -> stack.getHoverName().getString());
    }

    // ---- gifts ------------------------------------------------------------

    /** A named heirloom carried first by the cousin, then by the current heir. */
    public static ItemStack cousinGift(ServerPlayer player, Lineage lineage, Item item, String cousin) {
        // The cousin is recorded at generation 0 with a "cousin:" key, so the two keys give rank 1
        // when maxRank allows it.
        ItemStack stack = new ItemStack(item);
        String name = NAMES.get(player.getRandom().nextInt(NAMES.size()));
        Data d = new Data(player.getUUID(), lineage.house.name,
                // Two carriers, the cousin and the heir, make it an heirloom from the start.
                List.of(0, lineage.current.generation()),
                List.of(cousin + " " + lineage.house.name, lineage.current.name()),
                Optional.of(name), false,
                List.of("cousin:" + cousin, carrierKey(player, lineage)));
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        write(stack, d);
        return stack;
    }

    /** A named heirloom carried by the old bearers of a fallen house, then by the
     *  current heir. */
    public static ItemStack fallenHouseGift(ServerPlayer player, Lineage lineage, Item item,
                                            String fallenHouse, List<String> bearers) {
        // Example: bearers ["A", "B"] of house X give generations [0, 0, g], carriers
        // ["fallen:X:0", "fallen:X:1", heir key] and rank min(2, maxRank). With no bearers only
        // the heir's key remains, so the item is named and glinting but not an heirloom.
        ItemStack stack = new ItemStack(item);
        String name = NAMES.get(player.getRandom().nextInt(NAMES.size()));
        List<Integer> generations = new ArrayList<>();
        List<String> carriers = new ArrayList<>();
        List<String> named = new ArrayList<>();
        for (int i = 0; i < bearers.size(); i++) {
            generations.add(0);
            carriers.add("fallen:" + fallenHouse + ":" + i);
            named.add(bearers.get(i) + " " + fallenHouse);
        }
        generations.add(lineage.current.generation());
        carriers.add(carrierKey(player, lineage));
        named.add(lineage.current.name());
        Data d = new Data(player.getUUID(), lineage.house.name, generations, named,
                Optional.of(name), false, carriers);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        write(stack, d);
        return stack;
    }

    /** A copy of {@code stack} with the current heir appended as a reclaiming bearer. */
    public static ItemStack reclaimed(ItemStack stack, Lineage lineage) {
        // Works on a copy, so the passed stack is unchanged; a stack without a record comes back
        // as a plain copy.
        ItemStack copy = stack.copy();
        read(copy).ifPresent(d -> {
            List<String> bearers = new ArrayList<>(d.bearers());
            bearers.add(lineage.current.name() + " (reclaimed)");
            List<Integer> generations = new ArrayList<>(d.generations());
            generations.add(lineage.current.generation());
            // Each reclaim gets its own carrier key.
            List<String> carriers = new ArrayList<>(d.keys());
            // The suffix is the key count before adding, e.g. three keys give "reclaimed:3", so
            // each reclaim adds a distinct key and rank rises by one up to maxRank.
            carriers.add("reclaimed:" + carriers.size());
            write(copy, new Data(d.owner(), d.house(), generations, bearers,
                    d.name(), d.sworn(), carriers));
        });
        return copy;
    }

    /**
     * Wrapping in an empty parent applies the colour to the whole line and turns off the italic
     * that lore text has by default.
     */
    private static Component line(Component text, ChatFormatting color) {
        return Component.empty().append(text)
                .withStyle(style -> style.withItalic(false).withColor(color));
    }

    // ---- heirloom rank bonuses --------------------------------------------

    private static boolean isWeapon(ItemStack stack) {
        // Axes match both this and isTool(), so an axe heirloom in the main hand gets both the
        // damage and mining bonuses.
        return stack.is(ItemTags.SWORDS)
                || stack.is(ItemTags.AXES)
                || stack.is(ItemTags.SPEARS)
                || stack.is(ItemTags.MACE_ENCHANTABLE)
                || stack.is(ItemTags.TRIDENT_ENCHANTABLE);
    }

    private static boolean isTool(ItemStack stack) {
        return stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.AXES)
                || stack.is(ItemTags.SHOVELS)
                || stack.is(ItemTags.HOES);
    }

    private static boolean isArmor(ItemStack stack) {
        // Armor is recognised by an equippable component whose slot is a humanoid armor slot.
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
    }

    /** Rank bonuses for lore display — only what this item actually grants. */
    private static Component bonusDescription(ItemStack stack, int rank) {
        // Example: a rank 2 axe lists damage 2 and mining 4; rank 3 armor lists toughness "1.5".
        List<Component> parts = new ArrayList<>();
        if (isWeapon(stack))
            parts.add(Text.t("heirloom.bonus.damage", rank));
        if (isTool(stack))
            parts.add(Text.t("heirloom.bonus.mining", rank * 2));
        if (isArmor(stack))
            parts.add(Text.t("heirloom.bonus.toughness", String.valueOf(rank * 0.5)));
        // Returning null lets lore() skip the bonus line for items that grant nothing.
        if (parts.isEmpty()) return null;
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(parts.get(i));
        }
        return out;
    }

    /** The main-hand rank drives the weapon and tool bonuses; worn armor ranks add up
     *  to the toughness bonus. */
    private static void updateBonuses(ServerPlayer player) {
        // Only the main hand counts for weapon and tool bonuses; off-hand heirlooms are recorded
        // but grant nothing.
        ItemStack mainHand = player.getMainHandItem();
        // Unmarked items, unforged items and other houses' heirlooms all give rank 0, which
        // removes the modifier in setBonus().
        int handRank = read(mainHand)
                .filter(d -> d.isHeirloom() && belongs(player, d))
                .map(Data::rank)
                .orElse(0);
        setBonus(player, Attributes.ATTACK_DAMAGE, WEAPON_BONUS, isWeapon(mainHand) ? handRank : 0);
        setBonus(player, Attributes.MINING_EFFICIENCY, TOOL_BONUS, isTool(mainHand) ? handRank * 2 : 0);

        // Every heirloom in an armor slot adds rank × 0.5, e.g. ranks 1, 2, 0 and 3 sum to 3.0.
        double toughBonus = 0.0;
        for (EquipmentSlot slot : ARMOR) {
            ItemStack stack = player.getItemBySlot(slot);
            int r = read(stack)
                    .filter(d -> d.isHeirloom() && belongs(player, d))
                    .map(Data::rank)
                    .orElse(0);
            toughBonus += r * 0.5;
        }
        setBonus(player, Attributes.ARMOR_TOUGHNESS, ARMOR_BONUS, toughBonus);
    }

    /** Set a single attribute modifier to the given amount, or remove it on zero. */
    private static void setBonus(ServerPlayer player, Holder<Attribute> attr, Identifier id, double amount) {
        // Without this attribute on the player there is nothing to change.
        AttributeInstance instance = player.getAttribute(attr);
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(id);
        // Zero removes the modifier rather than keeping one of amount 0.
        if (amount == 0) {
            if (current != null) instance.removeModifier(id);
        } else if (current == null || current.amount() != amount) {
            instance.addOrUpdateTransientModifier(
                    new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
