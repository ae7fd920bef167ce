/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.parkingarea;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of key/value entries, as sent in the config request and answered in its response.
 */
public class MapEntry<K, V> {
    private List<Entry<K, V>> entryList = new ArrayList<>();

    public List<Entry<K, V>> getEntryList() {
        return entryList;
    }

    public static class Entry<K, V> {
        private K key;
        private V value;

        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }
    }
}
