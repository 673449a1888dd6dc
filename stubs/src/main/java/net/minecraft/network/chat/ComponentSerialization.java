// Stand-in for Minecraft's ComponentSerialization: a Component as a JSON tree (saves) and as JSON text on the wire.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of(c -> toJson(c, true), ComponentSerialization::fromJson);
    /**
     * Sends the component as JSON text in a UTF string, while the game's stream codec writes it as
     * NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = StreamCodec.of(
            (buf, c) -> ByteBufCodecs.writeUtf(buf, toJson(c, true).toString()),
            buf -> fromJson(JsonParser.parseString(ByteBufCodecs.readUtf(buf))));

    private ComponentSerialization() {
    }

    private static JsonElement toJson(Component component, boolean allowShort) {
        MutableComponent c = (MutableComponent) component;
        Style s = c.getStyle();
        if (allowShort && c.text != null && s.equals(Style.EMPTY) && c.getSiblings().isEmpty())
            return new JsonPrimitive(c.text);
        JsonObject o = new JsonObject();
        if (c.text != null) {
            o.addProperty("text", c.text);
        } else {
            o.addProperty("translate", c.key);
            if (c.fallback != null)
                o.addProperty("fallback", c.fallback);
            JsonArray with = new JsonArray();
            for (Object arg : c.args)
                with.add(arg instanceof Component a ? toJson(a, false)
                        : arg instanceof Number n ? new JsonPrimitive(n)
                        : arg instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(arg)));
            o.add("with", with);
        }
        if (s.color() != null)
            o.addProperty("color", s.color().toString());
        if (s.bold() != null)
            o.addProperty("bold", s.bold());
        if (s.italic() != null)
            o.addProperty("italic", s.italic());
        if (s.strikethrough() != null)
            o.addProperty("strikethrough", s.strikethrough());
        if (s.shadow() != null)
            o.addProperty("shadow", s.shadow());
        // Writes a click event as one key named after its action, unlike the game's object with an
        // action field next to the command or page.
        if (s.clickEvent() != null) {
            JsonObject e = new JsonObject();
            switch (s.clickEvent()) {
                case ClickEvent.RunCommand(String command) -> e.addProperty("run_command", command);
                case ClickEvent.SuggestCommand(String command) -> e.addProperty("suggest_command", command);
                case ClickEvent.ChangePage(int page) -> e.addProperty("change_page", page);
            }
            o.add("click_event", e);
        }
        // Keeps only show-text hovers, under hover_text, while the game writes hover_event with an
        // action field and also has item and entity hovers.
        if (s.hoverEvent() instanceof HoverEvent.ShowText(Component value))
            o.add("hover_text", toJson(value, true));
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.getSiblings().forEach(sibling -> extra.add(toJson(sibling, true)));
            o.add("extra", extra);
        }
        return o;
    }

    private static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive())
            return Component.literal(json.getAsString());
        if (!json.isJsonObject())
            throw new IllegalArgumentException("Not a component: " + json);
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("text")) {
            c = Component.literal(o.get("text").getAsString());
        } else if (o.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (o.has("with"))
                o.getAsJsonArray("with").forEach(a -> args.add(argFromJson(a)));
            c = Component.translatableWithFallback(o.get("translate").getAsString(),
                    o.has("fallback") ? o.get("fallback").getAsString() : null, args.toArray());
        } else {
            throw new IllegalArgumentException("Component without text or translate: " + json);
        }
        Style s = Style.EMPTY;
        if (o.has("color"))
            s = s.withColor(Integer.parseInt(o.get("color").getAsString().substring(1), 16));
        if (o.has("bold"))
            s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic"))
            s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("strikethrough"))
            s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("shadow") && !o.get("shadow").getAsBoolean())
            s = s.withoutShadow();
        if (o.has("click_event")) {
            JsonObject e = o.getAsJsonObject("click_event");
            s = s.withClickEvent(e.has("run_command") ? new ClickEvent.RunCommand(e.get("run_command").getAsString())
                    : e.has("suggest_command") ? new ClickEvent.SuggestCommand(e.get("suggest_command").getAsString())
                    : new ClickEvent.ChangePage(e.get("change_page").getAsInt()));
        }
        if (o.has("hover_text"))
            s = s.withHoverEvent(new HoverEvent.ShowText(fromJson(o.get("hover_text"))));
        c.withStyle(s);
        if (o.has("extra"))
            o.getAsJsonArray("extra").forEach(e -> c.append(fromJson(e)));
        return c;
    }

    private static Object argFromJson(JsonElement a) {
        if (!a.isJsonPrimitive())
            return fromJson(a);
        JsonPrimitive p = a.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean();
        if (!p.isNumber())
            return p.getAsString();
        String n = p.getAsNumber().toString();
        if (n.contains(".") || n.contains("e") || n.contains("E"))
            return p.getAsDouble();
        long l = p.getAsLong();
        return l == (int) l ? (Object) (int) l : (Object) l;
    }
}
