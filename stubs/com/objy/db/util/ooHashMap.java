/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: a persistent
 * java.util.Map whose keys and values are persistent objects.
 */
package com.objy.db.util;

import com.objy.db.app.ooObj;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ooHashMap<K, V> extends ooObj implements Map<K, V> {

	/**
	 * Entries live only in this JVM's memory, unlike the Objectivity class, which stores them in
	 * the federation.
	 */
	private final transient Map<K, V> entries = Collections.synchronizedMap(new HashMap<K, V>());

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return entries.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return entries.get(key);
	}

	@Override
	public V put(K key, V value) {
		return entries.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return entries.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		entries.putAll(m);
	}

	@Override
	public void clear() {
		entries.clear();
	}

	@Override
	public Set<K> keySet() {
		return entries.keySet();
	}

	@Override
	public Collection<V> values() {
		return entries.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return entries.entrySet();
	}
}
