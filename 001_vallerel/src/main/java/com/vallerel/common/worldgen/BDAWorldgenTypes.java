/*
 * Declares four worldgen registries and the entries registered into them: a structure processor
 * type, structure types, structure piece types and placement types. It also holds resource ids and
 * keys for the hooligan village and red death volcano content. Each entry is built through
 * createLazy from an id and a supplier, and GeneratedContainerLootProcessor reads its own type
 * back from GENERATED_CONTAINER_LOOT. Static fields initialize from top to bottom, so each
 * registry must stay above the entries created from it, and each id must stay above the keys built
 * from it.
 */
package com.vallerel.common.worldgen;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.platform.PlatformRegistry;
import com.vallerel.common.worldgen.village.HooliganMarinePlacement;
import com.vallerel.common.worldgen.village.HooliganMarineStructure;
import com.vallerel.common.worldgen.village.HooliganVillageClearingPiece;
import com.vallerel.common.worldgen.village.HooliganVillageCoastalPiece;
import com.vallerel.common.worldgen.village.HooliganVillagePathPiece;
import com.vallerel.common.worldgen.village.HooliganVillagePiece;
import com.vallerel.common.worldgen.village.HooliganVillagePlacement;
import com.vallerel.common.worldgen.village.HooliganVillageStructure;
import com.vallerel.common.worldgen.village.HooliganVillageTerrainPiece;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoPiece;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoStructure;

import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3773;
import net.minecraft.class_3828;
import net.minecraft.class_5321;
import net.minecraft.class_6875;
import net.minecraft.class_7059;
import net.minecraft.class_7151;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class BDAWorldgenTypes {
    /**
     * The empty braces make this an anonymous subclass of PlatformRegistry, so its full type
     * arguments are kept in the subclass's generic superclass; the other three registries are
     * declared the same way.
     */
    public static final PlatformRegistry<class_2378<class_3828<?>>, class_5321<class_2378<class_3828<?>>>, class_3828<?>> STRUCTURE_PROCESSOR_TYPES = new PlatformRegistry<class_2378<class_3828<?>>, class_5321<class_2378<class_3828<?>>>, class_3828<?>>(
      class_7923.field_41161,
      class_7924.field_41230
   ) {
   };
   /**
    * The outer lambda is the supplier that createLazy receives. The inner lambda is the registered
    * value itself: a class_3828 whose single method returns the codec.
    */
   public static final PlatformRegistry.Entry<class_3828<GeneratedContainerLootProcessor>> GENERATED_CONTAINER_LOOT = STRUCTURE_PROCESSOR_TYPES.createLazy(
      BDAResource.resource("generated_container_loot"),
      () -> () -> GeneratedContainerLootProcessor.CODEC
   );
   /**
    * Several ids are not kept as constants here: the marine structure, the marine placement and
    * the coastal piece build their ids inline when they are registered.
    */
   public static final class_2960 HOOLIGAN_VILLAGE_ID = BDAResource.resource("hooligan_village");
   public static final class_2960 HOOLIGAN_VILLAGE_PIECE_ID = BDAResource.resource("hooligan_village_piece");
   public static final class_2960 HOOLIGAN_VILLAGE_PATH_PIECE_ID = BDAResource.resource("hooligan_village_path_piece");
   public static final class_2960 HOOLIGAN_VILLAGE_CLEARING_PIECE_ID = BDAResource.resource("hooligan_village_clearing_piece");
   public static final class_2960 HOOLIGAN_VILLAGE_TERRAIN_PIECE_ID = BDAResource.resource("hooligan_village_terrain_piece");
   public static final class_2960 HOOLIGAN_VILLAGE_PLACEMENT_ID = BDAResource.resource("hooligan_village_placement");
   public static final class_2960 RED_DEATH_VOLCANO_ID = BDAResource.resource("red_death_volcano");
   /**
    * In this class the id is used only for a biome key; no structure or piece is registered under
    * it.
    */
   public static final class_2960 HELHEIMS_GATE_BIOME_ID = BDAResource.resource("helheims_gate");
   public static final class_2960 RED_DEATH_VOLCANO_PIECE_ID = BDAResource.resource("red_death_volcano_piece");
   /**
    * The structure key, the structure set key and the biome key all use RED_DEATH_VOLCANO_ID. They
    * stay distinct because each pairs the id with a different class_7924 registry key.
    */
   public static final class_5321<class_3195> RED_DEATH_VOLCANO_STRUCTURE_KEY = class_5321.method_29179(class_7924.field_41246, RED_DEATH_VOLCANO_ID);
   public static final class_5321<class_7059> RED_DEATH_VOLCANO_STRUCTURE_SET_KEY = class_5321.method_29179(class_7924.field_41248, RED_DEATH_VOLCANO_ID);
   public static final class_5321<class_1959> RED_DEATH_VOLCANO_BIOME_KEY = class_5321.method_29179(class_7924.field_41236, RED_DEATH_VOLCANO_ID);
   public static final class_5321<class_1959> HELHEIMS_GATE_BIOME_KEY = class_5321.method_29179(class_7924.field_41236, HELHEIMS_GATE_BIOME_ID);
   public static final PlatformRegistry<class_2378<class_7151<?>>, class_5321<class_2378<class_7151<?>>>, class_7151<?>> STRUCTURE_TYPES = new PlatformRegistry<class_2378<class_7151<?>>, class_5321<class_2378<class_7151<?>>>, class_7151<?>>(
      class_7923.field_41147,
      class_7924.field_41231
   ) {
   };
   public static final PlatformRegistry<class_2378<class_3773>, class_5321<class_2378<class_3773>>, class_3773> STRUCTURE_PIECE_TYPES = new PlatformRegistry<class_2378<class_3773>, class_5321<class_2378<class_3773>>, class_3773>(
      class_7923.field_41146,
      class_7924.field_41227
   ) {
   };
   public static final PlatformRegistry<class_2378<class_6875<?>>, class_5321<class_2378<class_6875<?>>>, class_6875<?>> STRUCTURE_PLACEMENT_TYPES = new PlatformRegistry<class_2378<class_6875<?>>, class_5321<class_2378<class_6875<?>>>, class_6875<?>>(
      class_7923.field_41145,
      class_7924.field_41228
   ) {
   };
   /**
    * Structure type entries use the same nested-lambda form as the processor type: the inner
    * lambda is the class_7151 value, and it returns the structure's CODEC.
    */
   public static final PlatformRegistry.Entry<class_7151<HooliganVillageStructure>> HOOLIGAN_VILLAGE = STRUCTURE_TYPES.createLazy(
      HOOLIGAN_VILLAGE_ID,
      () -> () -> HooliganVillageStructure.CODEC
   );
   public static final PlatformRegistry.Entry<class_7151<HooliganMarineStructure>> HOOLIGAN_MARINE = STRUCTURE_TYPES.createLazy(
      BDAResource.resource("hooligan_marine"),
      () -> () -> HooliganMarineStructure.CODEC
   );
   /**
    * Both placement entries go into STRUCTURE_PLACEMENT_TYPES with the nested-lambda form, and
    * their inner lambdas return the placement's CODEC.
    */
   public static final PlatformRegistry.Entry<class_6875<HooliganMarinePlacement>> HOOLIGAN_MARINE_PLACEMENT = STRUCTURE_PLACEMENT_TYPES.createLazy(
      BDAResource.resource("hooligan_marine_placement"),
      () -> () -> HooliganMarinePlacement.CODEC
   );
   public static final PlatformRegistry.Entry<class_7151<RedDeathVolcanoStructure>> RED_DEATH_VOLCANO = STRUCTURE_TYPES.createLazy(
      RED_DEATH_VOLCANO_ID,
      () -> () -> RedDeathVolcanoStructure.CODEC
   );
   /**
    * Piece entries supply a constructor reference instead of a nested lambda, so the constructor's
    * parameters must fit the single method of the target interface. The village and coastal pieces
    * use class_6616; the path, clearing, volcano and terrain pieces use class_6615.
    */
   public static final PlatformRegistry.Entry<class_3773.class_6616> HOOLIGAN_VILLAGE_PIECE = STRUCTURE_PIECE_TYPES.createLazy(
      HOOLIGAN_VILLAGE_PIECE_ID,
      () -> HooliganVillagePiece::new
   );
   public static final PlatformRegistry.Entry<class_3773.class_6616> HOOLIGAN_VILLAGE_COASTAL_PIECE = STRUCTURE_PIECE_TYPES.createLazy(
      BDAResource.resource("hooligan_village_coastal_piece"),
      () -> HooliganVillageCoastalPiece::new
   );
   public static final PlatformRegistry.Entry<class_3773.class_6615> HOOLIGAN_VILLAGE_PATH_PIECE = STRUCTURE_PIECE_TYPES.createLazy(
      HOOLIGAN_VILLAGE_PATH_PIECE_ID,
      () -> HooliganVillagePathPiece::new
   );
   public static final PlatformRegistry.Entry<class_3773.class_6615> HOOLIGAN_VILLAGE_CLEARING_PIECE = STRUCTURE_PIECE_TYPES.createLazy(
      HOOLIGAN_VILLAGE_CLEARING_PIECE_ID,
      () -> HooliganVillageClearingPiece::new
   );
   public static final PlatformRegistry.Entry<class_3773.class_6615> RED_DEATH_VOLCANO_PIECE = STRUCTURE_PIECE_TYPES.createLazy(
      RED_DEATH_VOLCANO_PIECE_ID,
      () -> RedDeathVolcanoPiece::new
   );
   public static final PlatformRegistry.Entry<class_3773.class_6615> HOOLIGAN_VILLAGE_TERRAIN_PIECE = STRUCTURE_PIECE_TYPES.createLazy(
      HOOLIGAN_VILLAGE_TERRAIN_PIECE_ID,
      () -> HooliganVillageTerrainPiece::new
   );
   /**
    * Although this comes after the piece entries, it depends only on STRUCTURE_PLACEMENT_TYPES and
    * HOOLIGAN_VILLAGE_PLACEMENT_ID, and both are initialized above it.
    */
   public static final PlatformRegistry.Entry<class_6875<HooliganVillagePlacement>> HOOLIGAN_VILLAGE_PLACEMENT = STRUCTURE_PLACEMENT_TYPES.createLazy(
      HOOLIGAN_VILLAGE_PLACEMENT_ID,
      () -> () -> HooliganVillagePlacement.CODEC
   );

   /**
    * The constructor is private, so the class only serves its static fields.
    */
   private BDAWorldgenTypes() {
   }
}
