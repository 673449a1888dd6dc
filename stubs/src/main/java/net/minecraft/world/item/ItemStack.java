// Stand-in for Minecraft's ItemStack: an item, a count and a map of components (the item's defaults, then changes).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/**
 * Copies the item's default components into each stack; a null or air item or a count at or below
 * 0 reads as empty, as air with count 0.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::encode, ItemStack::decode);
    public static final Codec<ItemStack> CODEC = Codec.of(stack -> encode(nonEmpty(stack)), json -> nonEmpty(decode(json)));
    /**
     * Sends the stack as JSON text; the game writes count, item and component patch as binary
     * fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> ByteBufCodecs.writeUtf(buf, encode(stack).toString()),
            buf -> decode(JsonParser.parseString(ByteBufCodecs.readUtf(buf))));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, item == null ? Map.of() : item.components);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY)
            this.count = count;
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public int getMaxStackSize() {
        // Ignores any stack-size component on the stack; the game reads that component instead of
        // the item default.
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack split(int amount) {
        ItemStack part = copyWithCount(Math.min(amount, getCount()));
        shrink(part.getCount());
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY)
            return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public Component getItemName() {
        return getItem().getName(this);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItemName();
    }

    public boolean isDamageableItem() {
        // Only checks MAX_DAMAGE; the game also requires DAMAGE and no UNBREAKABLE component.
        return !isEmpty() && has(DataComponents.MAX_DAMAGE);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (has(DataComponents.CUSTOM_NAME) ? " \"" + getHoverName().getString() + "\"" : "");
    }

    private static ItemStack nonEmpty(ItemStack stack) {
        if (stack.isEmpty())
            throw new IllegalArgumentException("Empty item stack");
        return stack;
    }

    // {"id": ..., "count": ..., "components": {id: value}} with only the components that differ from the item's;
    // an empty stack is {}.
    private static JsonElement encode(ItemStack stack) {
        JsonObject json = new JsonObject();
        if (stack.isEmpty())
            return json;
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        json.addProperty("count", stack.count);
        JsonObject changed = new JsonObject();
        // Writes only values differing from the item's defaults, so a removed default is lost and
        // returns on decode; the game records removals.
        stack.components.forEach((type, value) -> {
            if (!value.equals(stack.item.components.get(type)))
                changed.add(type.toString(), encodeComponent(type, value));
        });
        if (!changed.isEmpty())
            json.add("components", changed);
        return json;
    }

    @SuppressWarnings("unchecked")
    private static <T> JsonElement encodeComponent(DataComponentType<T> type, Object value) {
        return type.codec().encode((T) value);
    }

    private static ItemStack decode(JsonElement json) {
        if (!json.isJsonObject())
            throw new IllegalArgumentException("Not an item stack: " + json);
        JsonObject o = json.getAsJsonObject();
        if (!o.has("id"))
            return EMPTY;
        Identifier id = Identifier.parse(o.get("id").getAsString());
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown item: " + id));
        ItemStack stack = new ItemStack(item, o.has("count") ? o.get("count").getAsInt() : 1);
        if (o.has("components")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) {
                DataComponentType<?> type = DataComponentType.byId(e.getKey());
                if (type == null)
                    throw new IllegalArgumentException("Unknown item component: " + e.getKey());
                stack.components.put(type, type.codec().decode(e.getValue()));
            }
        }
        return stack;
    }
}
