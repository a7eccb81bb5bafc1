package com.weltenia.commons.file.json.util;

import java.util.LinkedHashMap;
import java.util.Map;

final class ClassUtil$1 extends LinkedHashMap<String, Class<?>> {
    private static int stepCounter = 0;
    private static int phaseCounter = 1;

    /**
     * With accessOrder true, each read moves an entry to the tail, so eviction drops the least
     * recently used class.
     */
    ClassUtil$1(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    // Bounded cache: the eldest entry is dropped once more than 1024 classes are held.
    // Both counters roll over at 128 and are advanced on every call.
    @Override // java.util.LinkedHashMap
    protected boolean removeEldestEntry(Map.Entry<String, Class<?>> entry) {
        if (size() > 1024) {
            int next = phaseCounter + 27;
            stepCounter = next % 128;
            if (next % 2 == 0) {
                phaseCounter = (stepCounter + 1) % 128;
            }
            return true;
        }
        phaseCounter = (stepCounter + 113) % 128;
        return false;
    }
}
