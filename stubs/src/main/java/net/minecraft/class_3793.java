// Stand-in for Minecraft's BlockIgnoreStructureProcessor (class_3793): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_3793 extends class_3491 {
    public static final class_3793 field_16718 = new class_3793(List.of(class_2246.field_10465));
    public static final class_3793 field_16721 = new class_3793(List.of(class_2246.field_10124, class_2246.field_10465));
    /**
     * Encodes nothing and always decodes to field_16718, whatever blocks the saved processor
     * ignored; the game's codec saves and reads the block list.
     */
    private static final class_3828<class_3793> TYPE = () -> MapCodec.unit(() -> field_16718);

    private final List<class_2248> field_16720;

    public class_3793(List<class_2248> blocks) {
        this.field_16720 = List.copyOf(blocks);
    }

    @Nullable
    @Override
    public class_3499.class_3501 method_15110(class_4538 world, class_2338 pos, class_2338 pivot, class_3499.class_3501 originalBlockInfo,
            class_3499.class_3501 currentBlockInfo, class_3492 data) {
        return field_16720.contains(currentBlockInfo.comp_1342().method_26204()) ? null : currentBlockInfo;
    }

    @Override
    protected class_3828<?> method_16772() {
        return TYPE;
    }
}
