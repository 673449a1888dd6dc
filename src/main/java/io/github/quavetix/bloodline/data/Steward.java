/*
 * Holds a steward's home position, name and a nine-slot item container, converting between the
 * container and a plain list for the codec. Decoding fills slots in list order, and encoding
 * writes copies of all nine slots, empty ones included, so item positions survive a round trip.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * A named companion with a home position and a 9-slot vault.
 */
public class Steward {
    public static final int VAULT_SIZE = 9;

    public static final Codec<Steward> CODEC = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.MAP_CODEC.fieldOf("home").forGetter(s -> s.home),
            Codec.STRING.fieldOf("name").forGetter(s -> s.name),
            ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("vault", List.of())
                    .forGetter(Steward::vaultItems)
    ).apply(i, Steward::new));

    public GlobalPos home;
    public final String name;
    /**
     * Created at field initialisation, before the constructor body fills it.
     */
    public final SimpleContainer vault = new SimpleContainer(VAULT_SIZE);

    public Steward(GlobalPos home, String name, List<ItemStack> vault) {
        this.home = home;
        this.name = name;
        // Items past slot 8 are dropped and missing slots stay empty, e.g. a four-item list fills
        // slots 0 to 3.
        for (int slot = 0; slot < Math.min(vault.size(), VAULT_SIZE); slot++) {
            this.vault.setItem(slot, vault.get(slot));
        }
    }

    private List<ItemStack> vaultItems() {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < VAULT_SIZE; slot++) {
            // Copies so the encoded list does not share stacks that the container can still
            // change.
            items.add(vault.getItem(slot).copy());
        }
        return items;
    }
}
