/*
 * A TreeMap keyed by UUIDs, sorted by reversing Longs.compare on their timestamps.
 */
package de.velvitra.android.util;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class UUIDMap<V> extends TreeMap<UUID, V> {

	/**
	 * UUID.timestamp throws for UUIDs that are not time-based. Keys with equal timestamps compare
	 * as equal, so one replaces the other.
	 */
	private static final Comparator<UUID> TIME_ORDER = (a, b) -> -Longs.compare(a.timestamp(), b.timestamp());

	public UUIDMap() {
		super(TIME_ORDER);
	}

	public UUIDMap(Map<UUID, V> m) {
		this();
		for (Map.Entry<UUID, V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

}
