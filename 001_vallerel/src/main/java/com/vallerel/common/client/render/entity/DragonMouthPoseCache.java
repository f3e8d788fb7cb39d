/*
 * Keeps, per key, the latest dragon mouth sample and hands it back only for the same world object
 * and a nearby time. capture validates and stores the sample, and offset and mouth share the
 * private age check in sample. relativeToEntity derives a bounded offset from two frame matrices,
 * and LaunchOffset fades an offset out over a short window after a launch time.
 */
package com.vallerel.common.client.render.entity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class DragonMouthPoseCache<K> {
    /**
     * Weak keys let an entry disappear once nothing else holds its key; each key keeps one sample,
     * and a later capture replaces it.
     */
    private final Map<K, Sample> samples = new WeakHashMap<>();

    void capture(K key, Object world, double time, class_243 offset) {
        capture(key, world, time, offset, class_243.field_1353);
    }

    void capture(K key, Object world, double time, class_243 offset, class_243 renderedRoot) {
        // Any failed check drops the call and leaves the previous sample for the key in place.
        if (key != null && world != null && Double.isFinite(time) && bounded(offset, 16.0)
                && bounded(renderedRoot, 60_000_000.0)) {
            samples.put(key, new Sample(new WeakReference<>(world), time, offset, renderedRoot));
        }
    }

    class_243 offset(K key, Object world, double time) {
        Sample sample = sample(key, world, time);
        return sample == null ? null : sample.offset();
    }

    class_243 mouth(K key, Object world, double time) {
        Sample sample = sample(key, world, time);
        return sample == null ? null : sample.renderedRoot().method_1019(sample.offset());
    }

    private Sample sample(K key, Object world, double time) {
        Sample sample = this.samples.get(key);
        // The world is compared by reference, so a different world object, or one already
        // collected (get() returns null), hides the sample.
        if (sample == null || sample.world().get() != world || !Double.isFinite(time)) {
            return null;
        }
        double age = time - sample.time();
        // The accepted age runs from −1 to 2: for a sample captured at 100, a query at 101.5
        // returns it, while 102.5 or 98.5 returns null.
        return age < -1.0 || age > 2.0 ? null : sample;
    }

    static class_243 relativeToEntity(Matrix4f entityFrame, Matrix4f mouthFrame) {
        if (entityFrame == null || mouthFrame == null
                || !entityFrame.isFinite() || !mouthFrame.isFinite()
                || Math.abs(entityFrame.determinant()) < 1.0E-8F) {
            return null;
        }
        // Inverts a copy, so entityFrame is left untouched; transforming the origin yields the
        // mouth frame's origin in entity-frame coordinates.
        Vector3f point = new Matrix4f(entityFrame).invert().mul(mouthFrame).transformPosition(new Vector3f());
        class_243 result = new class_243(point.x, point.y, point.z);
        return bounded(result, 16.0) ? result : null;
    }

    static boolean bounded(class_243 vector, double maximumLength) {
        // Compares against the squared limit, so a limit of 16 admits method_1027 values up to
        // 256.
        return vector != null && Double.isFinite(vector.method_1027())
                && vector.method_1027() <= maximumLength * maximumLength;
    }

    private record Sample(WeakReference<Object> world, double time, class_243 offset,
                          class_243 renderedRoot) {
    }

    record LaunchOffset(class_243 offset, double capturedTime, double expiresAt) {
        static boolean isRecent(double capturedTime, long launchTime) {
            double age = capturedTime - launchTime;
            return Double.isFinite(capturedTime) && launchTime >= 0L && age >= -2.0 && age < 3.0;
        }

        static LaunchOffset create(class_243 offset, double capturedTime, long launchTime) {
            if (!bounded(offset, 4.0) || !isRecent(capturedTime, launchTime)) {
                return new LaunchOffset(class_243.field_1353, 0.0, 0.0);
            }
            // Keeps expiry three units after launch: launch 100 with capture 101 gives expiresAt
            // 103, while capture 99 clamps elapsed to 0 and gives 102.
            double elapsed = Math.max(0.0, capturedTime - launchTime);
            return new LaunchOffset(offset, capturedTime, capturedTime + 3.0 - elapsed);
        }

        class_243 at(double renderTime) {
            if (!Double.isFinite(renderTime) || renderTime < this.capturedTime
                    || renderTime >= this.expiresAt || this.expiresAt <= this.capturedTime) {
                return class_243.field_1353;
            }
            // alpha falls linearly from 1 at capture to 0 at expiry: captured 101, expiring 103,
            // rendered at 102 gives 0.5.
            double alpha = (this.expiresAt - renderTime) / (this.expiresAt - this.capturedTime);
            return this.offset.method_1021(alpha);
        }
    }
}
