/*
 * Builds a capture as a list of single-line JSON records: a manifest first, then up to 1,200
 * samples, and finally an end record added by finish. Records with line breaks, and records that
 * would exceed the per-record or total byte budget, are rejected rather than truncated. sample
 * reports a rejection by returning false, and an invalid manifest makes the constructor throw.
 */
package com.vallerel.common.diagnostics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DragonInspectorCapture {
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    public static final int MAX_RECORD_BYTES = 64 * 1024;
    public static final int MAX_SAMPLES = 1_200;

    private final List<String> records = new ArrayList<>();
    private int bytes;
    private int samples;
    private boolean closed;

    public DragonInspectorCapture(String manifest) {
        if (!append(manifest, false)) throw new IllegalArgumentException("Invalid capture manifest");
    }

    public boolean sample(String json) { return append(json, true); }

    private boolean append(String json, boolean sample) {
        if (closed || json == null || json.indexOf('\n') >= 0 || json.indexOf('\r') >= 0) return false;
        // Each record costs its UTF-8 length plus one byte, e.g. a 99-byte record uses 100 bytes
        // of the budget.
        int size = json.getBytes(StandardCharsets.UTF_8).length + 1;
        // Keeps headroom below MAX_BYTES for the end record
        if (size > MAX_RECORD_BYTES || bytes + size > MAX_BYTES - 1024 || sample && samples >= MAX_SAMPLES) return false;
        records.add(json);
        bytes += size;
        if (sample) samples++;
        return true;
    }

    public List<String> finish(String reason) {
        if (closed) throw new IllegalStateException("Capture already closed");
        // The reason is inserted into the JSON without escaping, so it is limited to 1 to 48
        // lowercase letters and underscores.
        if (!reason.matches("[a-z_]{1,48}")) throw new IllegalArgumentException("Invalid completion reason");
        closed = true;
        // bytesBeforeTrailer is the running total without the end record, which is not added to
        // bytes.
        records.add("{\"record\":\"end\",\"reason\":\"" + reason + "\",\"samples\":" + samples + ",\"bytesBeforeTrailer\":" + bytes + "}");
        return List.copyOf(records);
    }

    public int samples() { return samples; }
    public int bytes() { return bytes; }
    public boolean closed() { return closed; }
}
