// Stand-in for Google Play services' vision MultiProcessor (play-services-vision): gives each detected item a tracker
// of its own, made by the factory, and ends it once the item has been missing for more than the allowed gap.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> factory;
    private final int maxGapFrames;
    private final Map<Integer, Tracked> trackers = new TreeMap<>();

    private MultiProcessor(Factory<T> factory, int maxGapFrames) {
        this.factory = factory;
        this.maxGapFrames = maxGapFrames;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();

        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracked tracked = trackers.get(id);

            if (tracked == null) {
                tracked = new Tracked(factory.create(item));
                trackers.put(id, tracked);
                tracked.tracker.onNewItem(id, item);
            }

            tracked.gap = 0;
            tracked.tracker.onUpdate(detections, item);
        }

        for (Iterator<Map.Entry<Integer, Tracked>> it = trackers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Tracked> entry = it.next();

            if (items.indexOfKey(entry.getKey()) >= 0) {
                continue;
            }

            Tracked tracked = entry.getValue();

            if (++tracked.gap > maxGapFrames) {
                tracked.tracker.onDone();
                it.remove();
            } else {
                tracked.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (Tracked tracked : trackers.values()) {
            tracked.tracker.onDone();
        }

        trackers.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private class Tracked {
        final Tracker<T> tracker;
        int gap;

        Tracked(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }

    public static class Builder<T> {
        private final Factory<T> factory;
        private int maxGapFrames = 3;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        /**
         * Any value is accepted here. A gap of 0 or less ends a tracker on its first missing
         * frame; the Play services builder throws IllegalArgumentException for a negative gap.
         */
        public Builder<T> setMaxGapFrames(int maxGapFrames) {
            this.maxGapFrames = maxGapFrames;
            return this;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory, maxGapFrames);
        }
    }
}
