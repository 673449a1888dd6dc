// Stand-in for Minecraft's ServerPlayer: a connected player; records what it is shown, fires the game's events.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Imitates Minecraft's server-side player: the game mode sits in a field, and messages, dialogs,
 * menus and packets are recorded and passed to the server's display instead of a client.
 * Statistics are counted through the server's player list. Host actions such as running commands,
 * using items and blocks, breaking blocks, killing a mob, teleporting and respawning fire the
 * Fabric events first and act only when no listener handles or cancels them.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final List<Component> messages = new ArrayList<>();
    public final List<Component> overlays = new ArrayList<>();
    public Holder<Dialog> dialog;
    private RespawnConfig respawnConfig;
    private int containerCounter;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public boolean setGameMode(GameType mode) {
        boolean changed = mode != gameMode;
        gameMode = mode;
        return changed;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    // What the game shows this player goes to the server's display (the console prints it).
    public void show(Object shown) {
        server.display.accept(this, shown);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /**
     * In this stub a message is only kept in a list and shown on the display, while Minecraft
     * sends it to the client in a chat packet.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        (overlay ? overlays : messages).add(message);
        show(overlay ? new Overlay(message) : message);
    }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    public void openDialog(Holder<Dialog> dialog) {
        this.dialog = dialog;
        show(dialog);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null)
            return OptionalInt.empty();
        containerMenu = menu;
        show(new OpenMenu(provider.getDisplayName(), menu));
        return OptionalInt.of(containerCounter);
    }

    // The stack on the cursor goes back to the inventory (or falls) when a menu closes.
    public void closeContainer() {
        ItemStack carried = containerMenu.getCarried();
        containerMenu.setCarried(ItemStack.EMPTY);
        if (!getInventory().add(carried))
            spawnAtLocation(level(), carried);
        containerMenu = inventoryMenu;
    }

    // The game opens a written book's pages on the client.
    public void openItemGui(ItemStack stack, InteractionHand hand) {
        if (stack.is(Items.WRITTEN_BOOK))
            connection.send(new ClientboundOpenBookPacket(hand));
    }

    public ServerStatsCounter getStats() {
        return server.getPlayerList().getPlayerStats(this);
    }

    public void awardStat(Stat<?> stat, int amount) {
        getStats().increment(this, stat, amount);
    }

    public void awardStat(Identifier custom) {
        awardStat(Stats.CUSTOM.get(custom), 1);
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    /**
     * The showMessage flag is ignored in this stub, unlike Minecraft, which can tell the player
     * that their respawn point was set.
     */
    public void setRespawnPosition(RespawnConfig config, boolean showMessage) {
        respawnConfig = config;
    }

    public Component getTabListDisplayName() {
        return null;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), this, server.getProfilePermissions(getGameProfile()),
                this::sendSystemMessage);
    }

    @Override
    public void tick() {
        super.tick();
        awardStat(Stats.PLAY_TIME);
        if (!containerMenu.stillValid(this))
            closeContainer();
    }

    // Death

    @Override
    public void die(DamageSource source) {
        if (isAlive() && level().getGameRules().get(GameRules.SHOW_DEATH_MESSAGES))
            server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
        super.die(source);
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Only the inventory drops in this stub, whereas a player dying in Minecraft also drops
        // experience when keepInventory is off.
        if (!level.getGameRules().get(GameRules.KEEP_INVENTORY))
            getInventory().dropAll();
    }

    @Override
    protected void awardKillScore(LivingEntity killed, DamageSource source) {
        awardStat(Stats.ENTITY_KILLED.get(killed.getType()), 1);
        awardStat(killed instanceof Player ? Stats.PLAYER_KILLS : Stats.MOB_KILLS);
    }

    @Override
    protected void afterDeath() {
    }

    // What a respawned player keeps of its former self: everything when it did not die, the inventory and levels
    // only under keepInventory, and always its respawn point.
    public void restoreFrom(ServerPlayer old, boolean alive) {
        // Only the experience level is copied here, whereas Minecraft also carries over experience
        // progress, total experience and score, and on a living copy health and food as well.
        if (alive || level().getGameRules().get(GameRules.KEEP_INVENTORY)) {
            getInventory().replaceWith(old.getInventory());
            experienceLevel = old.experienceLevel;
        }
        respawnConfig = old.respawnConfig;
    }

    // Host actions

    public void runCommand(String command) {
        server.getCommands().performPrefixedCommand(createCommandSourceStack(), command);
    }

    public ServerPlayer respawn() {
        if (isAlive())
            throw new IllegalStateException(getGameProfile().name() + " is not dead");
        return server.getPlayerList().respawn(this, false, RemovalReason.KILLED);
    }

    // This player kills a new mob of the type, made beside it.
    public Mob killMob(EntityType<?> type) {
        if (!(type.create(level(), EntitySpawnReason.EVENT) instanceof Mob mob))
            throw new IllegalArgumentException(type.getDescription().getString() + " is not a mob");
        mob.snapTo(getX() + 1, getY(), getZ());
        level().addFreshEntity(mob);
        mob.die(DamageSource.attack(this));
        return mob;
    }

    public void teleportTo(ServerLevel destination, double x, double y, double z) {
        ServerLevel origin = level();
        snapTo(x, y, z);
        if (destination == origin)
            return;
        remove(RemovalReason.CHANGED_DIMENSION);
        level = destination;
        unsetRemoved();
        destination.addFreshEntity(this);
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, destination);
    }

    // Using the item in a hand: unless a listener handles it, the item is used (a written book opens).
    public InteractionResult useItem(InteractionHand hand) {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(this, level(), hand);
        ItemStack stack = getItemInHand(hand);
        if (result != InteractionResult.PASS || stack.isEmpty())
            return result;
        awardStat(Stats.ITEM_USED.get(stack.getItem()), 1);
        openItemGui(stack, hand);
        return InteractionResult.SUCCESS;
    }

    // Using a block, once per hand until something handles it; a bell rings, a chest opens.
    public InteractionResult useBlock(BlockPos pos) {
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = UseBlockCallback.EVENT.invoker().interact(this, level(), hand, new BlockHitResult(pos));
            if (result != InteractionResult.PASS)
                return result;
            if (hand == InteractionHand.MAIN_HAND && level().getBlockState(pos).is(Blocks.BELL)) {
                awardStat(Stats.BELL_RING);
                return InteractionResult.SUCCESS;
            }
            if (hand == InteractionHand.MAIN_HAND && level().getBlockEntity(pos) instanceof ChestBlockEntity chest) {
                openMenu(new SimpleMenuProvider((id, inventory, player) -> new ChestMenu(MenuType.GENERIC_9x3, id, inventory, chest, 3),
                        Component.translatableWithFallback("container.chest", "Chest")));
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    // Breaking a block, unless there is none or a listener cancels it.
    public boolean breakBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.isAir() || !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level(), this, pos, state, level().getBlockEntity(pos)))
            return false;
        level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        awardStat(Stats.BLOCK_MINED.get(state.getBlock()), 1);
        return true;
    }

    public InteractionResult interact(Entity entity) {
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = UseEntityCallback.EVENT.invoker().interact(this, level(), hand, entity, new EntityHitResult(entity));
            if (result != InteractionResult.PASS)
                return result;
        }
        return InteractionResult.PASS;
    }

    public void clickSlot(int slot) {
        containerMenu.clicked(slot, 0, ContainerInput.PICKUP, this);
    }

    public record RespawnConfig(RespawnData respawnData) {
    }

    public record RespawnData(GlobalPos globalPos) {
    }

    // An overlay (action bar) message, as the display receives it.
    public record Overlay(Component text) {
    }

    // A menu opened for the player, with its title.
    public record OpenMenu(Component title, AbstractContainerMenu menu) {
    }
}
