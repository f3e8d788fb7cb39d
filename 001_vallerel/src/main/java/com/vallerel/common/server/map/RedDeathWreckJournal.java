/*
 * Holds the placement state of a wreck site: a fingerprint, a base height, a site kind and a phase
 * that goes from PLACING to COMPLETE. placing starts a journal and complete finishes it. matches
 * compares a stored journal against a freshly computed site, and save and parse round-trip it
 * through a compound tag. Only layout version 1 exists: the constructor throws on any other
 * version and parse returns empty for it.
 */
package com.vallerel.common.server.map;

import com.vallerel.common.worldgen.volcano.RedDeathWreckLandmark;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2960;

public record RedDeathWreckJournal(
        int layoutVersion,
        long fingerprint,
        int baseY,
        RedDeathWreckLandmark.SiteKind siteKind,
        Phase phase
) {
    public static final int CURRENT_LAYOUT_VERSION = 1;

    private static final String VERSION_TAG = "LayoutVersion";
    private static final String FINGERPRINT_TAG = "Fingerprint";
    private static final String BASE_Y_TAG = "BaseY";
    private static final String SITE_KIND_TAG = "SiteKind";
    private static final String PHASE_TAG = "Phase";

    /**
     * Rejects a null site kind or phase and any version other than CURRENT_LAYOUT_VERSION, so
     * every instance carries the current version.
     */
    public RedDeathWreckJournal {
        Objects.requireNonNull(siteKind, "site kind");
        Objects.requireNonNull(phase, "phase");
        if (layoutVersion != CURRENT_LAYOUT_VERSION) {
            throw new IllegalArgumentException("Unsupported wreck layout version " + layoutVersion);
        }
    }

    public static RedDeathWreckJournal placing(
            long pFingerprint,
            int pBaseY,
            RedDeathWreckLandmark.SiteKind pSiteKind
    ) {
        return new RedDeathWreckJournal(
                CURRENT_LAYOUT_VERSION,
                pFingerprint,
                pBaseY,
                pSiteKind,
                Phase.PLACING
        );
    }

    /**
     * Returns the same instance when the journal is already complete. Otherwise it returns a copy
     * that differs only in phase.
     */
    public RedDeathWreckJournal complete() {
        return phase == Phase.COMPLETE
                ? this
                : new RedDeathWreckJournal(
                layoutVersion,
                fingerprint,
                baseY,
                siteKind,
                Phase.COMPLETE
        );
    }

    /**
     * pAnchorY is compared with the stored baseY. The version test always passes for a constructed
     * instance, because the constructor enforces the same version.
     */
    public boolean matches(long pFingerprint, int pAnchorY, RedDeathWreckLandmark.SiteKind pSiteKind) {
        return layoutVersion == CURRENT_LAYOUT_VERSION
                && fingerprint == pFingerprint
                && baseY == pAnchorY
                && siteKind == pSiteKind;
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_10569(VERSION_TAG, layoutVersion);
        tag.method_10544(FINGERPRINT_TAG, fingerprint);
        tag.method_10569(BASE_Y_TAG, baseY);
        // Site kind and phase are written as their serialized names, which parse maps back to the
        // same values.
        tag.method_10582(SITE_KIND_TAG, siteKind.serializedName());
        tag.method_10582(PHASE_TAG, phase.serializedName());
        return tag;
    }

    /**
     * A missing or wrongly typed tag, another version, or an unknown site kind or phase name gives
     * empty instead of letting the constructor throw.
     */
    public static Optional<RedDeathWreckJournal> parse(class_2487 pTag) {
        // NBT type ids: 3 = int, 4 = long, 8 = string
        if (!pTag.method_10573(VERSION_TAG, 3)
                || !pTag.method_10573(FINGERPRINT_TAG, 4)
                || !pTag.method_10573(BASE_Y_TAG, 3)
                || !pTag.method_10573(SITE_KIND_TAG, 8)
                || !pTag.method_10573(PHASE_TAG, 8)
                || pTag.method_10550(VERSION_TAG) != CURRENT_LAYOUT_VERSION) {
            return Optional.empty();
        }
        Optional<RedDeathWreckLandmark.SiteKind> siteKind =
                RedDeathWreckLandmark.SiteKind.parse(pTag.method_10558(SITE_KIND_TAG));
        Optional<Phase> phase = Phase.parse(pTag.method_10558(PHASE_TAG));
        if (siteKind.isEmpty() || phase.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new RedDeathWreckJournal(
                CURRENT_LAYOUT_VERSION,
                pTag.method_10537(FINGERPRINT_TAG),
                pTag.method_10550(BASE_Y_TAG),
                siteKind.orElseThrow(),
                phase.orElseThrow()
        ));
    }

    // 64-bit FNV-1a over the dimension id, the chunk coordinates and the layout version
    public static long fingerprint(class_2960 pDimension, class_1923 pStartChunk) {
        // The dimension id is hashed as UTF-8 bytes, then chunk x, chunk z and the layout version
        // are mixed in that order. Changing the order or the encoding changes every fingerprint,
        // and stored journals would stop matching.
        Objects.requireNonNull(pDimension, "dimension");
        Objects.requireNonNull(pStartChunk, "start chunk");
        long hash = 0xCBF29CE484222325L;
        for (byte value : pDimension.toString().getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ Byte.toUnsignedInt(value)) * 0x100000001B3L;
        }
        hash = mixInt(hash, pStartChunk.field_9181);
        hash = mixInt(hash, pStartChunk.field_9180);
        return mixInt(hash, CURRENT_LAYOUT_VERSION);
    }

    /**
     * Feeds the int one byte at a time, low byte first, at shifts 0, 8, 16 and 24, each masked to
     * 0..255; the value 1 feeds 1, 0, 0, 0. The multiply wraps on overflow.
     */
    private static long mixInt(long pHash, int pValue) {
        long hash = pHash;
        for (int shift = 0; shift < Integer.SIZE; shift += Byte.SIZE) {
            hash = (hash ^ ((pValue >>> shift) & 0xFF)) * 0x100000001B3L;
        }
        return hash;
    }

    public enum Phase {
        PLACING,
        COMPLETE;

        /**
         * Locale.ROOT keeps the lower-case names independent of the default locale, so saved tags
         * parse the same on every machine.
         */
        public String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matching is exact and case-sensitive. "placing" gives PLACING, while "PLACING" gives
         * empty.
         */
        private static Optional<Phase> parse(String pName) {
            for (Phase value : values()) {
                if (value.serializedName().equals(pName)) {
                    return Optional.of(value);
                }
            }
            return Optional.empty();
        }
    }
}
