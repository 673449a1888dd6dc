/*
 * Keeps each house's steward in step with saved state and the world. Hiring or moving charges
 * emeralds and stores the home on the house. The per-player tick first removes stale steward
 * villagers near the player, then spawns one at the home when the player is nearby and none is
 * present, throttled per house through LAST_SPAWN. Villagers are tied to houses only through
 * entity tags, which houseOf reads back. Talking to the steward opens a one-row menu over a view
 * of the steward's vault that hides locked slots behind barrier items.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Steward;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.phys.AABB;

/**
 * House stewards. A steward is a named villager tagged by house, paid to keep house at a home the
 * player chooses; talking to your own house's steward opens the house vault, whose slots unlock
 * with house renown.
 */
public final class Stewards {
    /**
     * TAG marks a villager as a steward; HOUSE_TAG is followed by the house UUID in string form,
     * written in tick and parsed by houseOf.
     */
    private static final String TAG = "bloodline_steward";
    private static final String HOUSE_TAG = "bloodline_house=";
    /**
     * The player must be within this many blocks of the home, in the same dimension, before tick
     * will spawn a steward.
     */
    private static final int NEAR_HOME = 32;
    /**
     * The vault menu stays valid only while the player is closer than this to the steward
     * villager.
     */
    private static final double MAX_TALK_DISTANCE = 8.0;
    /**
     * Game ticks a house must wait between spawn attempts; 600 ticks is 30 seconds at the normal
     * 20 ticks per second.
     */
    private static final long RESPAWN_COOLDOWN = 600L;

    /** Hiring, moving and vault capacity are config-driven. */
    public static int hireCost() {
        return BloodlineConfig.get().steward.hireCost;
    }

    public static int moveCost() {
        return BloodlineConfig.get().steward.moveCost;
    }

    /**
     * Takes the largest slot count among tiers whose renown threshold is met, then clamps it to
     * 0..9. With vaultRenown {0, 50, 100} and vaultSlots {3, 6, 9}, renown 60 gives max(3, 6) = 6.
     * The loop reads vaultRenown by each vaultSlots index, so both arrays need at least that many
     * entries.
     */
    public static int vaultSlots(int renown) {
        BloodlineConfig.Steward s = BloodlineConfig.get().steward;
        int slots = 0;
        for (int i = 0; i < s.vaultSlots.length; i++) {
            if (renown >= s.vaultRenown[i])
                slots = Math.max(slots, s.vaultSlots[i]);
        }
        return Math.max(0, Math.min(9, slots));
    }

    /**
     * Returns the lowest threshold above the current renown whose tier would raise the slot count,
     * or -1 if none would. With the tiers above and renown 60, only 100 (9 > 6 slots) qualifies.
     */
    public static int nextTier(int renown) {
        BloodlineConfig.Steward s = BloodlineConfig.get().steward;
        int next = -1;
        for (int i = 0; i < s.vaultSlots.length; i++) {
            int r = s.vaultRenown[i];
            if (r > renown && s.vaultSlots[i] > vaultSlots(renown) && (next < 0 || r < next))
                next = r;
        }
        return next;
    }

    /**
     * Game time of the last spawn attempt per house id, shared by every member's tick and held
     * only in memory.
     */
    private static final Map<UUID, Long> LAST_SPAWN = new HashMap<>();

    private Stewards() {
    }

    public static boolean isSteward(Entity entity) {
        return entity.entityTags().contains(TAG);
    }

    /**
     * Uses the first tag with the house prefix; UUID.fromString throws on a malformed suffix.
     */
    private static Optional<UUID> houseOf(Entity steward) {
        for (String tag : steward.entityTags())
            if (tag.startsWith(HOUSE_TAG))
                return Optional.of(UUID.fromString(tag.substring(HOUSE_TAG.length())));
        return Optional.empty();
    }

    /** Hire a steward for the player's respawn-point home, or move the existing one there. */
    public static void hire(ServerPlayer player, Lineage lineage) {
        // A null respawn config means the player has no respawn point, so there is no home to use.
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        if (config == null) {
            player.sendSystemMessage(Text.t("steward.need_home").withStyle(ChatFormatting.RED));
            return;
        }
        GlobalPos home = config.respawnData().globalPos();
        House house = lineage.house;
        // A house that already has a steward pays the move cost; otherwise it pays the hire cost.
        int cost = house.steward.isPresent() ? moveCost() : hireCost();
        if (Inns.count(player, Items.EMERALD) < cost) {
            player.sendSystemMessage(Text.t("steward.costs", cost).withStyle(ChatFormatting.RED));
            return;
        }
        // Payment is taken only after the balance check and before any state change.
        Inns.take(player, Items.EMERALD, cost);

        if (house.steward.isPresent()) {
            // An existing steward just gets the new home.
            house.steward.get().home = home;
            player.sendSystemMessage(Text.t("steward.moving", house.steward.get().name, describe(home))
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // A new steward gets a randomly drawn given name.
            Steward steward = new Steward(home, Names.given(player.getRandom(), ""), List.of());
            house.steward = Optional.of(steward);
            Lineages.record(player.level().getServer(), lineage,
                    Text.t("chronicle.steward_hired", lineage.current.name(), steward.name, house.name));
            Lineages.tellHouse(player.level().getServer(), house,
                    Text.t("steward.hired", steward.name, house.name, describe(home))
                            .withStyle(ChatFormatting.GOLD));
        }
        // Both branches change house state, so saved data is marked dirty once for either.
        Lineages.markDirty(player.level().getServer());
        // A null player in playSound sends the sound to every nearby player, the hirer included.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /**
     * Formats the block coordinates as "x, y, z" for chat messages.
     */
    private static String describe(GlobalPos pos) {
        return pos.pos().getX() + ", " + pos.pos().getY() + ", " + pos.pos().getZ();
    }

    /** Spawn (or retire) the steward entity to match game state; throttled. */
    public static void tick(ServerPlayer player, Lineage lineage) {
        // Runs for one player; the sweep covers only steward villagers within 48 blocks of that
        // player.
        ServerLevel level = player.level();
        BloodlineState state = BloodlineState.get(level.getServer());
        // Steward entities whose house no longer has a steward there are removed.
        for (Villager stray : level.getEntitiesOfClass(Villager.class,
                player.getBoundingBox().inflate(48), Stewards::isSteward)) {
            // A steward entity is stale when its house is gone or has no steward. It is also stale
            // when the home is in another dimension, or when the entity stands 12 or more blocks
            // from the home: a fresh steward is placed up to about 11.8 blocks away.
            House tagged = houseOf(stray).map(state::house).orElse(null);
            boolean stale = tagged == null || tagged.steward.isEmpty()
                    || tagged.steward.get().home.dimension() != level.dimension()
                    || !tagged.steward.get().home.pos().closerToCenterThan(stray.position(), 12);
            if (stale)
                stray.discard();
        }
        // A house with no steward skips spawning; the sweep above has already run.
        if (lineage.house.steward.isEmpty())
            return;
        Steward steward = lineage.house.steward.get();
        // Example: home at 0,64,0 and player at 40,64,0 is more than 32 blocks away, so nothing
        // spawns.
        if (steward.home.dimension() != level.dimension()
                || !steward.home.pos().closerToCenterThan(player.position(), NEAR_HOME))
            return; // only present near their home
        // Looks for a steward of this house within 16 blocks of the home, so a second one is not
        // spawned.
        boolean present = !level.getEntitiesOfClass(Villager.class,
                new AABB(steward.home.pos()).inflate(16),
                v -> isSteward(v) && houseOf(v).filter(lineage.house.id::equals).isPresent()).isEmpty();
        if (present)
            return;
        // The cooldown is stamped before the villager is created, so a failed creation still
        // waits. With last = 1000, time 1500 is skipped (500 < 600) and time 1600 spawns.
        long now = level.getGameTime();
        Long last = LAST_SPAWN.get(lineage.house.id);
        if (last != null && now - last < RESPAWN_COOLDOWN)
            return;
        LAST_SPAWN.put(lineage.house.id, now);

        // Creation can return null, in which case this tick spawns nothing.
        Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
        if (villager == null)
            return;
        BlockPos pos = Champions.findSpot(level, steward.home.pos());
        // Adding 0.5 centres the villager on the chosen block.
        villager.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        villager.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                EntitySpawnReason.EVENT, null);
        // Without AI the villager cannot wander 12 or more blocks from home, which would get it
        // discarded by the sweep.
        villager.setNoAi(true);
        // Being invulnerable and persistent keeps the steward from dying or despawning, so it
        // stays until the sweep discards it.
        villager.setPermanentlyInvulnerable(true);
        villager.setPersistenceRequired();
        villager.setCustomName(Text.t("steward.name", steward.name).withStyle(ChatFormatting.GOLD));
        villager.setCustomNameVisible(true);
        // These two tags are what isSteward and houseOf read back.
        villager.addTag(TAG);
        villager.addTag(HOUSE_TAG + lineage.house.id);
        level.addFreshEntity(villager);
    }

    /** Talking to your own house's steward opens the house vault. */
    public static void onInteract(ServerPlayer player, Villager villager) {
        // Returns silently when the player has no lineage, the villager carries no known house
        // tag, or that house has no steward.
        Lineage lineage = Lineages.get(player);
        BloodlineState state = BloodlineState.get(player.level().getServer());
        House house = houseOf(villager).map(state::house).orElse(null);
        if (lineage == null || house == null || house.steward.isEmpty())
            return;
        // Houses are compared by reference, so the House from state.house must be the same object
        // the lineage holds.
        if (lineage.house != house) {
            player.sendSystemMessage(Text.t("steward.not_yours", house.name)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        Steward steward = house.steward.get();
        // The villager goes to the menu so stillValid can check distance and liveness.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new VaultMenu(id, inventory,
                new VaultView(house, steward), villager), Text.t("steward.vault_title", house.name)));
    }

    // ---- Vault (item vault; slots unlock with house renown) ----

    private static int unlocked(House house, Steward steward) {
        // Slots below the renown-based count are open. Any higher slot that still holds items
        // stays open too, along with every slot below it, so items left after renown drops can
        // still be taken out. Example: base 3 with an item in slot 5 returns 6, which opens slots
        // 0 to 5.
        int base = vaultSlots(house.renown);
        for (int i = 8; i >= base; i--)
            if (!steward.vault.getItem(i).isEmpty())
                return i + 1;
        return base;
    }

    /**
     * Builds a fresh barrier item for display in a locked slot. Its lore shows the next threshold
     * and the current renown, or is empty when no higher tier exists. A boolean flag is set in its
     * custom data.
     */
    private static ItemStack lockedSlot(House house) {
        ItemStack barrier = new ItemStack(Items.BARRIER);
        int next = nextTier(house.renown);
        barrier.set(DataComponents.CUSTOM_NAME, Text.t("steward.locked")
                .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.DARK_GRAY)));
        barrier.set(DataComponents.LORE, new ItemLore(List.of((next >= 0
                ? Text.t("steward.locked.needs", next, house.renown)
                : Component.empty()).withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)))));
        CompoundTag locked = new CompoundTag();
        locked.putBoolean("bloodline_locked", true);
        barrier.set(DataComponents.CUSTOM_DATA, CustomData.of(locked));
        return barrier;
    }

    /**
     * Container adapter over steward.vault that passes through open slots and hides locked ones.
     */
    private static final class VaultView implements Container {
        private final House house;
        private final Steward steward;

        VaultView(House house, Steward steward) {
            this.house = house;
            this.steward = steward;
        }

        /**
         * Recomputed on every call, so a change in renown or vault contents takes effect while the
         * menu is open.
         */
        private boolean open(int slot) {
            return slot < unlocked(house, steward);
        }

        @Override
        public int getContainerSize() {
            // Fixed at 9 to match the single-row GENERIC_9x1 menu.
            return 9;
        }

        @Override
        public boolean isEmpty() {
            return steward.vault.isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            // A locked slot shows a new barrier on each call; the barrier is never written into
            // the vault.
            return open(slot) ? steward.vault.getItem(slot) : lockedSlot(house);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // Removing from a locked slot yields nothing and leaves the vault unchanged.
            return open(slot) ? steward.vault.removeItem(slot, amount) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return open(slot) ? steward.vault.removeItemNoUpdate(slot) : ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Writes to locked slots are dropped.
            if (open(slot))
                steward.vault.setItem(slot, stack);
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Also serves as the lock test in VaultMenu.clicked, which passes an empty stack.
            return open(slot);
        }

        @Override
        public void setChanged() {
            steward.vault.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            // Always true here; the distance and liveness check is done in VaultMenu.stillValid.
            return true;
        }

        @Override
        public void clearContent() {
        }
    }

    private static final class VaultMenu extends ChestMenu {
        private final Villager steward;

        VaultMenu(int id, Inventory inventory, Container container, Villager steward) {
            // The final argument of 1 is the number of rows, matching the nine-slot view.
            super(MenuType.GENERIC_9x1, id, inventory, container, 1);
            this.steward = steward;
        }

        @Override
        public void clicked(int slotIndex, int buttonNum, ContainerInput input,
                Player player) {
            // Clicks on locked slots are refused; resync the client so it shows the barrier again.
            if (slotIndex >= 0 && slotIndex < 9
                    && !getContainer().canPlaceItem(slotIndex, ItemStack.EMPTY)) {
                // Resends the whole menu so the client drops any predicted change and shows the
                // barrier again.
                sendAllDataToRemote();
                return;
            }
            super.clicked(slotIndex, buttonNum, input, player);
            // Every accepted click, inventory slots included, marks saved data dirty so vault
            // changes are stored.
            if (player instanceof ServerPlayer sp)
                Lineages.markDirty(sp.level().getServer());
        }

        @Override
        public boolean stillValid(Player player) {
            // The menu closes once the villager is removed or the player is 8 or more blocks away.
            return steward.isAlive() && player.distanceTo(steward) < MAX_TALK_DISTANCE;
        }
    }

}
