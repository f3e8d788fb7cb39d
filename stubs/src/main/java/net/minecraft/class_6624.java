// Stand-in for Minecraft's StructurePiecesList (class_6624): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;

public record class_6624(List<class_3443> comp_132) {
}
