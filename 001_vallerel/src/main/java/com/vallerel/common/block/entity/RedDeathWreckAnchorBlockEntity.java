/*
 * Block entity holding at most one wreck journal for an anchor, persisted under the "WreckJournal"
 * tag. Loading parses that tag into a journal. When the tag is not a compound or does not parse,
 * the raw tag is kept instead, and saving writes it back in place of any journal. initialize and
 * markComplete both refuse to act while such a raw tag is held, so a fresh journal never replaces
 * it. Each method that changes the journal calls method_5431 afterwards.
 */
package com.vallerel.common.block.entity;

import com.vallerel.common.BDABlockEntities;
import com.vallerel.common.server.map.RedDeathWreckJournal;

import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent anchor state for a Red Death wreck. A stored journal that cannot be parsed is kept verbatim
 * and blocks any further changes to the journal.
 */
public final class RedDeathWreckAnchorBlockEntity extends class_2586 {
    private static final String JOURNAL_TAG = "WreckJournal";
    private @Nullable RedDeathWreckJournal journal;
    /**
     * Raw tag kept from a load that could not be parsed; while non-null it wins on save and blocks
     * every journal change.
     */
    private @Nullable class_2520 unsupportedJournal;

    public RedDeathWreckAnchorBlockEntity(class_2338 pos, class_2680 state) {
        super(BDABlockEntities.RED_DEATH_WRECK_ANCHOR.get(), pos, state);
    }

    public Optional<RedDeathWreckJournal> journal() { return Optional.ofNullable(this.journal); }

    public boolean hasUnsupportedJournal() { return this.unsupportedJournal != null; }

    public boolean initialize(RedDeathWreckJournal initial) {
        // Only an empty anchor accepts a journal, so a second call, or a call after an unparsed
        // load, returns false and changes nothing.
        if (this.journal != null || this.unsupportedJournal != null) return false;
        this.journal = initial;
        method_5431();
        return true;
    }

    /** Commits completion only when the live anchor still records the same wreck identity. */
    public boolean markComplete(RedDeathWreckJournal expectedFinal) {
        // Identity means equal fingerprint, base Y and site kind; other fields of expectedFinal
        // are not compared.
        if (this.journal == null || this.unsupportedJournal != null
                || !this.journal.matches(expectedFinal.fingerprint(), expectedFinal.baseY(), expectedFinal.siteKind())) return false;
        RedDeathWreckJournal complete = this.journal.complete();
        // Compared by reference, so method_5431 runs only when complete() returns a new instance,
        // though true is returned either way.
        if (complete != this.journal) { this.journal = complete; method_5431(); }
        return true;
    }

    @Override protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        // The unparsed tag takes precedence, so a journal is never written over it.
        if (this.unsupportedJournal != null) tag.method_10566(JOURNAL_TAG, this.unsupportedJournal.method_10707());
        else if (this.journal != null) tag.method_10566(JOURNAL_TAG, this.journal.save());
    }

    @Override protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        // Both fields are cleared first so a reload without the tag keeps nothing from an earlier
        // load.
        this.journal = null;
        this.unsupportedJournal = null;
        class_2520 encoded = tag.method_10580(JOURNAL_TAG);
        if (encoded == null) return;
        if (encoded instanceof class_2487 compoundTag) {
            Optional<RedDeathWreckJournal> parsed = RedDeathWreckJournal.parse(compoundTag);
            if (parsed.isPresent()) { this.journal = parsed.orElseThrow(); return; }
        }
        // Reached for a non-compound tag or an empty parse result, so save can write back what was
        // read.
        this.unsupportedJournal = encoded.method_10707();
    }
}
