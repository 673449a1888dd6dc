// Stand-in for Minecraft's WrittenBookContent: a signed book's title, author and pages.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
        List<Filterable<Component>> pages, boolean resolved) {
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.<Filterable<String>>xmap(Filterable::passThrough, Filterable::raw).fieldOf("title")
                    .forGetter(WrittenBookContent::title),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            ComponentSerialization.CODEC.<Filterable<Component>>xmap(Filterable::passThrough, Filterable::raw).listOf()
                    .optionalFieldOf("pages", List.of()).forGetter(WrittenBookContent::pages),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved)
    ).apply(i, WrittenBookContent::new));

    /**
     * The filtered flag is ignored and each page's raw text is returned; the game returns a page's
     * filtered text when the flag is true and the page has one.
     */
    public List<Component> getPages(boolean filtered) {
        return pages.stream().map(Filterable::raw).toList();
    }
}
