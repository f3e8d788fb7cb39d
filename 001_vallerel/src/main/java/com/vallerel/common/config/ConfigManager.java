/*
 * Loads, migrates, clamps and saves the shared configuration held in BDAConstants.config, keeping
 * the JSON file next to a last-known-good backup. initializeConfig reads the file through
 * loadConfigFile, then applies per-field migrations and IntConstraint clamps, normalizes, and
 * saves only when the load result allows it. Saving writes to a sibling temporary file that is
 * forced to disk and then moved over the target, so an interrupted save leaves either the old file
 * or the new one. When the primary file is malformed it is copied aside to a .malformed sibling
 * and the .bak copy is tried next. If both fail, defaults are used in memory only.
 */
package com.vallerel.common.config;

import com.vallerel.common.BDAConfig;
import com.vallerel.common.BDAConstants;
import com.vallerel.core.api.Logger;
import com.vallerel.core.api.config.annotations.LastChanged;
import com.vallerel.core.api.config.annotations.constraint.IntConstraint;
import com.vallerel.core.api.utils.StringUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_2561;

public class ConfigManager {
   /**
    * Set by the first malformed-file warning, so later loads and reloads in the same process log
    * nothing further.
    */
   private static final AtomicBoolean MALFORMED_WARNING_LOGGED = new AtomicBoolean();

   /**
    * Order matters: migrations and clamps run on the freshly loaded object before normalize and
    * before saving, so the saved file already holds the corrected values.
    */
   private static void initializeConfig() {
      ConfigLoadResult loadResult = loadConfigFile(Path.of("config/bda/main.json"));
      BDAConstants.config = loadResult.config();
      applyFieldMigrationsAndConstraints();
      BDAConstants.config.normalize();
      // False only when both the primary file and the backup failed to parse; saving at that point
      // would overwrite the broken file with defaults.
      if (loadResult.mayPersist()) {
         saveConfig(BDAConstants.config);
      }
   }

   public static void loadConfig() {
      initializeConfig();
   }

   /**
    * Takes the same path as loadConfig, so a reload replaces BDAConstants.config with what is on
    * disk and drops in-memory changes that were never saved.
    */
   public static void reloadConfig() {
      initializeConfig();
   }

   /**
    * Walks every declared field of BDAConfig by reflection and uses a fresh default instance as
    * the source for reset values.
    */
   private static void applyFieldMigrationsAndConstraints() {
      if (BDAConstants.config == null) {
         BDAConstants.config = new BDAConfig();
      }

      BDAConfig defaultConfig = new BDAConfig();

      for (Field field : BDAConfig.class.getDeclaredFields()) {
         field.setAccessible(true);

         for (Annotation annotation : field.getAnnotations()) {
            try {
               // A field marked @LastChanged is reset to the default instance's value when
               // StringUtils.isLaterVersion reports a change between the last saved version and
               // the annotation's version. A null lastSavedVersion is compared as 0.0.0.
               if (annotation instanceof LastChanged lcv) {
                  String lastSavedVersion = BDAConstants.config.lastSavedVersion == null
                     ? "0.0.0"
                     : BDAConstants.config.lastSavedVersion;
                  if (StringUtils.isLaterVersion(lastSavedVersion, lcv.version())) {
                     field.set(BDAConstants.config, field.get(defaultConfig));
                  }
               } else if (annotation instanceof IntConstraint ic
                  && field.get(BDAConstants.config) instanceof Integer value) {
                  // Integer fields are clamped into the annotation's inclusive range, e.g. with
                  // min 1 and max 10, 0 becomes 1 and 15 becomes 10; non-Integer values are left
                  // alone.
                  field.set(BDAConstants.config, Math.clamp(value, ic.min(), ic.max()));
               }
            } catch (Exception exception) {
               // A failure is logged and only that annotation is skipped; the remaining
               // annotations and fields are still processed.
               Logger.error(class_2561.method_43470("Failed to apply a BDA config migration or constraint."), exception);
            }
         }
      }
   }

   public static void saveConfig(BDAConfig config) {
      if (config == null) {
         return;
      }
      config.normalize();
      config.lastSavedVersion = "0.5.0";
      try {
         saveConfigFile(Path.of("config/bda/main.json"), config);
      } catch (Exception exception) {
         Logger.error(class_2561.method_43470("Failed to save the BDA config atomically; the previous file and backup were left intact."), exception);
      }
   }

   /**
    * A missing file yields defaults with mayPersist true, so the first initializeConfig creates
    * the file.
    */
   static ConfigLoadResult loadConfigFile(Path configPath) {
      Path configFile = configPath.toAbsolutePath().normalize();
      if (!Files.exists(configFile)) {
         return new ConfigLoadResult(new BDAConfig(), true, false);
      }
      try {
         return new ConfigLoadResult(readConfig(configFile), true, false);
      } catch (Exception primaryFailure) {
         // Computed before the copy is attempted, so the warning can still name the diagnostic
         // path if preserving it fails.
         Path preserved = malformedPath(configFile);
         try {
            preserveMalformed(configFile);
         } catch (IOException preserveFailure) {
            // A failed preservation is attached to the parse failure rather than stopping
            // recovery.
            primaryFailure.addSuppressed(preserveFailure);
         }
         Path backup = backupPath(configFile);
         try {
            BDAConfig recovered = readConfig(backup);
            warnMalformedOnce(configFile, preserved, true, primaryFailure);
            // The backup is only read here; since mayPersist is true, the next save writes the
            // recovered values over the malformed primary.
            return new ConfigLoadResult(recovered, true, true);
         } catch (Exception backupFailure) {
            primaryFailure.addSuppressed(backupFailure);
            warnMalformedOnce(configFile, preserved, false, primaryFailure);
            // mayPersist is false, so the malformed primary stays on disk for the user to repair.
            return new ConfigLoadResult(new BDAConfig(), false, true);
         }
      }
   }

   /**
    * Before overwriting, a primary file that still parses is promoted to .bak, so the backup holds
    * the previous valid save. A primary file that fails to parse is copied to .malformed instead,
    * and the existing backup is left alone.
    */
   static void saveConfigFile(Path configPath, BDAConfig config) throws IOException {
      Path configFile = configPath.toAbsolutePath().normalize();
      Path parent = configFile.getParent();
      if (parent != null) {
         Files.createDirectories(parent);
      }
      if (Files.exists(configFile)) {
         try {
            readConfig(configFile);
            copyAtomically(configFile, backupPath(configFile));
         } catch (Exception malformed) {
            preserveMalformed(configFile);
         }
      }
      writeAtomically(configFile, BDAConfig.GSON.toJson(config));
      // On a first save no backup exists yet, so the newly written file is copied to seed it.
      if (!Files.exists(backupPath(configFile))) {
         copyAtomically(configFile, backupPath(configFile));
      }
   }

   /**
    * A null Gson result, such as for empty input, becomes an IOException so callers treat it like
    * any other malformed file.
    */
   private static BDAConfig readConfig(Path path) throws IOException {
      String json = Files.readString(path, StandardCharsets.UTF_8);
      BDAConfig config = BDAConfig.GSON.fromJson(json, BDAConfig.class);
      if (config == null) {
         throw new IOException("Config JSON contains no object: " + path);
      }
      return config;
   }

   /**
    * An existing .malformed copy is kept, so the first bad file seen stays preserved and later bad
    * files are not copied over it.
    */
   private static void preserveMalformed(Path configPath) throws IOException {
      Path preserved = malformedPath(configPath);
      try {
         Files.copy(configPath, preserved);
      } catch (FileAlreadyExistsException ignored) {
      }
   }

   /**
    * The full contents go to the .tmp sibling and are forced to disk before the move, so the
    * target never holds a partly written file.
    */
   private static void writeAtomically(Path target, String contents) throws IOException {
      Path temporary = temporaryPath(target);
      Files.writeString(
         temporary,
         contents,
         StandardCharsets.UTF_8,
         StandardOpenOption.CREATE,
         StandardOpenOption.TRUNCATE_EXISTING,
         StandardOpenOption.WRITE
      );
      forceFile(temporary);
      moveReplacing(temporary, target);
   }

   /**
    * Uses the same temp-then-move sequence as writeAtomically; here it produces the .bak copy.
    */
   private static void copyAtomically(Path source, Path target) throws IOException {
      Path temporary = temporaryPath(target);
      Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
      forceFile(temporary);
      moveReplacing(temporary, target);
   }

   private static void forceFile(Path path) throws IOException {
      try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
         // force(true) flushes file metadata as well as content.
         channel.force(true);
      }
   }

   /**
    * On file systems that cannot move atomically, this falls back to a plain replacing move, which
    * still replaces the target but without the atomic guarantee.
    */
   private static void moveReplacing(Path source, Path target) throws IOException {
      try {
         Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } catch (AtomicMoveNotSupportedException ignored) {
         Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
      }
   }

   private static Path backupPath(Path configPath) {
      return configPath.resolveSibling(configPath.getFileName() + ".bak");
   }

   private static Path malformedPath(Path configPath) {
      return configPath.resolveSibling(configPath.getFileName() + ".malformed");
   }

   /**
    * Each target gets one fixed temporary name, e.g. main.json.tmp for the config and
    * main.json.bak.tmp for the backup.
    */
   private static Path temporaryPath(Path target) {
      return target.resolveSibling(target.getFileName() + ".tmp");
   }

   private static void warnMalformedOnce(Path configPath, Path preserved, boolean recoveredBackup, Exception failure) {
      if (!MALFORMED_WARNING_LOGGED.compareAndSet(false, true)) {
         return;
      }
      String recovery = recoveredBackup
         ? "Loaded the last-known-good backup."
         : "No valid backup exists, so defaults are active in memory and the primary file was not overwritten.";
      Logger.error(class_2561.method_43470("Malformed BDA config at " + configPath + ". Preserved a diagnostic copy at " + preserved + ". " + recovery), failure);
   }

   /**
    * mayPersist gates saving in initializeConfig; recoveredFromMalformed is true whenever the
    * malformed-file path ran, whether the backup worked or not.
    */
   record ConfigLoadResult(BDAConfig config, boolean mayPersist, boolean recoveredFromMalformed) {
   }

   /**
    * Replaces the shared config with a fresh default carrying what copyClientPreferencesFrom takes
    * from the argument, then saves it.
    */
   public static void applyClientPreferences(BDAConfig config) {
      if (config == null) {
         return;
      }

      BDAConstants.config = new BDAConfig().copyClientPreferencesFrom(config);
      saveConfig(BDAConstants.config);
   }
}
