// Stand-in for Minecraft's StructurePieceType (class_3773): the members this mod calls, with plain behaviour.
package net.minecraft;

@FunctionalInterface
public interface class_3773 {
    class_3443 load(class_6625 context, class_2487 nbt);

    @FunctionalInterface
    interface class_6615 extends class_3773 {
        class_3443 load(class_2487 nbt);

        @Override
        default class_3443 load(class_6625 context, class_2487 nbt) {
            return load(nbt);
        }
    }

    @FunctionalInterface
    interface class_6616 extends class_3773 {
        class_3443 load(class_3485 templates, class_2487 nbt);

        @Override
        default class_3443 load(class_6625 context, class_2487 nbt) {
            return load(context.comp_135(), nbt);
        }
    }
}
