/*
 * Serialises an optional inspector frame for the network. write emits a presence flag and then,
 * when a frame exists, its dimension, dragon id, tick, layer mask, line segments and HUD strings
 * in a fixed order, and read consumes them in exactly that order. A null frame travels as a single
 * false flag, which the server sends when a session ends. On decode, each collection count is
 * checked against the frame's limit before its list is allocated.
 */
package com.vallerel.common.diagnostics;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Versioned opt-in AI overlay frame. */
public record DragonInspectorPayload(DragonInspectorFrame frame) implements class_8710 {
   public static final class_8710.class_9154<DragonInspectorPayload> TYPE = new class_8710.class_9154(class_2960.method_60655("bda", "ai_inspector_v1"));
   /**
    * write and read are paired here, so any change to the field order in one must be mirrored in
    * the other or every later field is misread.
    */
   public static final class_9139<class_9129, DragonInspectorPayload> CODEC = class_9139.method_56437((b, p) -> write(b, p), DragonInspectorPayload::read);

   public class_8710.class_9154<? extends class_8710> method_56479() {
      return TYPE;
   }

   private static void write(class_9129 b, DragonInspectorPayload p) {
      // The leading flag is what lets a null frame be encoded; read returns a payload with a null
      // frame when it sees false.
      b.method_52964(p.frame != null);
      if (p.frame == null) {
         return;
      }
      DragonInspectorFrame f = p.frame;
      // The length limit of 128 must match the one passed when reading the dimension back.
      b.method_10788(f.dimension(), 128);
      b.method_10797(f.dragon());
      b.method_10791(f.tick());
      b.method_10804(f.layers());
      // Each count precedes its elements; the receiver rejects a line count above MAX_LINES, so
      // larger frames cannot be decoded.
      b.method_10804(f.lines().size());
      for (DragonInspectorFrame.Line line : f.lines()) {
         point(b, line.from());
         point(b, line.to());
         b.method_53002(line.color());
      }
      b.method_10804(f.hud().size());
      for (String line : f.hud()) {
         b.method_10788(line, DragonInspectorFrame.MAX_TEXT);
      }
   }

   private static DragonInspectorPayload read(class_9129 b) {
      if (!b.readBoolean()) {
         return new DragonInspectorPayload(null);
      }
      String dimension = b.method_10800(128);
      UUID id = b.method_10790();
      long tick = b.method_10792();
      int mask = b.method_10816();
      // Bounding before allocation means a negative or huge count throws instead of sizing the
      // list from untrusted input.
      int lineCount = bound(b.method_10816(), DragonInspectorFrame.MAX_LINES);
      ArrayList<DragonInspectorFrame.Line> lines = new ArrayList(lineCount);
      for (int i = 0; i < lineCount; i++) {
         // Java evaluates arguments left to right, so from, to and color are read in the same
         // order write emitted them.
         lines.add(new DragonInspectorFrame.Line(point(b), point(b), b.readInt()));
      }
      int hudCount = bound(b.method_10816(), DragonInspectorFrame.MAX_HUD);
      ArrayList<String> hud = new ArrayList(hudCount);
      for (int i = 0; i < hudCount; i++) {
         hud.add(b.method_10800(DragonInspectorFrame.MAX_TEXT));
      }
      return new DragonInspectorPayload(new DragonInspectorFrame(dimension, id, tick, mask, lines, hud));
   }

   /**
    * Rejects anything outside zero to maximum inclusive; with a maximum of 4, a count of 4 passes
    * while 5 or -1 throws.
    */
   public static int bound(int count, int maximum) {
      if (count < 0 || count > maximum) {
         throw new IllegalArgumentException("Inspector collection exceeds limit");
      }
      return count;
   }

   /**
    * Three doubles in x, y, z order, matching the reading overload below.
    */
   private static void point(class_9129 b, class_243 p) {
      b.method_52940(p.field_1352);
      b.method_52940(p.field_1351);
      b.method_52940(p.field_1350);
   }

   private static class_243 point(class_9129 b) {
      return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
   }
}
