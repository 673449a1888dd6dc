// Stand-in for Minecraft's SinglePoolElement: a jigsaw piece made of one named structure template.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;

    public SinglePoolElement(Identifier template) {
        this.template = template;
    }

    public Identifier getTemplateLocation() {
        return template;
    }
}
