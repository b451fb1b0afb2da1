package de.velvitra.android.util;

import java.util.Map;

import rx.functions.Func1;

/**
 * Map helpers that Map itself offers only from API 24.
 */
public class Maps {
    private Maps() {
    }

    /**
     * Returns the value for key, creating and storing it first when the map has none.
     */
    public static <K, V> V computeIfAbsent(Map<K, V> map, K key, Func1<? super K, ? extends V> create) {
        V value = map.get(key);
        if(value == null) {
            value = create.call(key);
            map.put(key, value);
        }
        return value;
    }
}
