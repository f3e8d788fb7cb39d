// Stand-in for Minecraft's StructureTemplate (class_3499): the members this mod calls, with plain behaviour.
// Holds one palette of blocks read from structure NBT, with the palette's properties applied;
// entities are kept as NBT and not spawned.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_3499 {
    private final List<class_3501> field_15586 = new ArrayList<>();
    private final List<Integer> paletteIndices = new ArrayList<>();
    private class_2499 palette = new class_2499();
    private class_2382 field_15587 = class_2382.field_11176;
    private class_2499 field_15589 = new class_2499();

    void readNbt(class_2487 nbt) {
        class_2499 size = nbt.method_10554("size", 3);
        field_15587 = size.size() == 3 ? new class_2382(size.method_10600(0), size.method_10600(1), size.method_10600(2)) : class_2382.field_11176;
        palette = nbt.method_10554("palette", 10);
        List<class_2680> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            states.add(toState(palette.method_10602(i)));
        }
        class_2499 blocks = nbt.method_10554("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            class_2487 block = blocks.method_10602(i);
            class_2499 pos = block.method_10554("pos", 3);
            paletteIndices.add(block.method_10550("state"));
            field_15586.add(new class_3501(new class_2338(pos.method_10600(0), pos.method_10600(1), pos.method_10600(2)),
                    states.get(block.method_10550("state")), block.method_10545("nbt") ? block.method_10562("nbt") : null));
        }
        field_15589 = nbt.method_10554("entities", 10);
    }

    private static class_2680 toState(class_2487 entry) {
        class_2248 air = class_2246.field_10124;
        class_2248 block = class_7923.field_41175.method_10223(class_2960.method_60654(entry.method_10558("Name")));
        class_2680 state = (block == null ? air : block).method_9564();
        class_2487 properties = entry.method_10562("Properties");
        for (String name : properties.method_10541()) state = state.withText(name, properties.method_10558(name));
        return state;
    }

    public class_2382 method_15160() {
        return field_15587;
    }

    public static class_2338 method_15168(class_2338 pos, class_2415 mirror, class_2470 rotation, class_2338 pivot) {
        int x = pos.method_10263();
        int z = pos.method_10260();
        if (mirror == class_2415.field_11300) {
            z = -z;
        } else if (mirror == class_2415.field_11301) {
            x = -x;
        }
        int px = pivot.method_10263();
        int pz = pivot.method_10260();
        if (rotation == class_2470.field_11463) {
            return new class_2338(px + pz - z, pos.method_10264(), pz - px + x);
        } else if (rotation == class_2470.field_11464) {
            return new class_2338(px + px - x, pos.method_10264(), pz + pz - z);
        } else if (rotation == class_2470.field_11465) {
            return new class_2338(px - pz + z, pos.method_10264(), px + pz - x);
        }
        return new class_2338(x, pos.method_10264(), z);
    }

    private static class_2338 transform(class_3492 data, class_2338 pos) {
        return method_15168(pos, data.method_15114(), data.method_15113(), data.method_15134());
    }

    public ObjectArrayList<class_3501> method_15165(class_2338 pos, class_3492 data, class_2248 block, boolean transformed) {
        ObjectArrayList<class_3501> result = new ObjectArrayList<>();
        class_3341 box = data.method_15124();
        for (class_3501 info : field_15586) {
            class_2338 at = transformed ? transform(data, info.comp_1341()).method_10081(pos) : info.comp_1341();
            if ((box == null || box.method_14662(at)) && info.comp_1342().method_27852(block)) {
                // The block state is kept exactly as stored, whereas the game rotates it by the
                // placement's rotation.
                result.add(new class_3501(at, info.comp_1342(), info.comp_1343()));
            }
        }
        return result;
    }

    public class_3341 method_16187(class_3492 data, class_2338 pos) {
        class_2338 first = transform(data, class_2338.field_10980).method_10081(pos);
        class_2338 last = transform(data, new class_2338(field_15587.method_10263() - 1, field_15587.method_10264() - 1,
                field_15587.method_10260() - 1)).method_10081(pos);
        return new class_3341(Math.min(first.method_10263(), last.method_10263()), Math.min(first.method_10264(), last.method_10264()),
                Math.min(first.method_10260(), last.method_10260()), Math.max(first.method_10263(), last.method_10263()),
                Math.max(first.method_10264(), last.method_10264()), Math.max(first.method_10260(), last.method_10260()));
    }

    public boolean method_15172(class_5425 world, class_2338 pos, class_2338 pivot, class_3492 data, class_5819 random, int flags) {
        if (field_15586.isEmpty()) {
            return false;
        }
        class_3341 box = data.method_15124();
        for (class_3501 original : field_15586) {
            class_3501 current = new class_3501(transform(data, original.comp_1341()).method_10081(pos), original.comp_1342(),
                    original.comp_1343() == null ? null : original.comp_1343().method_10707());
            for (class_3491 processor : data.method_16182()) {
                if (current == null) {
                    break;
                }
                current = processor.method_15110(world, pos, pivot, original, current, data);
            }
            if (current == null || box != null && !box.method_14662(current.comp_1341())) {
                continue;
            }
            // The stored state is placed as it is, without the mirror and rotation the game
            // applies to it. The liquid settings, the neighbour-update flag and the
            // ignore-entities flag are not consulted here either.
            if (world.method_8652(current.comp_1341(), current.comp_1342(), flags) && current.comp_1343() != null) {
                class_2586 blockEntity = world.method_8321(current.comp_1341());
                if (blockEntity != null) {
                    blockEntity.method_11014(current.comp_1343(), world.method_30349());
                }
            }
        }
        return true;
    }

    public class_2487 method_15175(class_2487 nbt) {
        class_2499 blocks = new class_2499();
        for (int i = 0; i < field_15586.size(); i++) {
            class_3501 info = field_15586.get(i);
            class_2487 block = new class_2487();
            block.method_10566("pos", intList(info.comp_1341().method_10263(), info.comp_1341().method_10264(), info.comp_1341().method_10260()));
            block.method_10569("state", paletteIndices.get(i));
            if (info.comp_1343() != null) {
                block.method_10566("nbt", info.comp_1343().method_10707());
            }
            blocks.add(block);
        }
        nbt.method_10566("palette", palette.method_10707());
        nbt.method_10566("blocks", blocks);
        nbt.method_10566("entities", field_15589.method_10707());
        nbt.method_10566("size", intList(field_15587.method_10263(), field_15587.method_10264(), field_15587.method_10260()));
        return class_2512.method_48310(nbt);
    }

    private static class_2499 intList(int... values) {
        class_2499 list = new class_2499();
        for (int value : values) {
            list.add(new class_2514(class_2514.INT, value));
        }
        return list;
    }

    public record class_3501(class_2338 comp_1341, class_2680 comp_1342, @Nullable class_2487 comp_1343) {
    }
}
