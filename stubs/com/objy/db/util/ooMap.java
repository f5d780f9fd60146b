/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: a persistent map from
 * names to persistent objects, in the order the names were added.
 */
package com.objy.db.util;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ooMap extends ooObj {

	private final transient Map<String, Object> entries = new LinkedHashMap<String, Object>();
	private boolean integrityMaintained = true;

	public synchronized void add(Object o, String key) {
		fetch();
		if(entries.containsKey(key)) {
			throw new ObjyRuntimeException("Name '" + key + "' is already in the map");
		}
		entries.put(key, o);
	}

	public synchronized void replace(Object o, String key) {
		fetch();
		entries.put(key, o);
	}

	public synchronized boolean remove(String key) {
		fetch();
		return entries.remove(key) != null;
	}

	public synchronized Object lookup(String key) {
		fetch();
		return entries.get(key);
	}

	public synchronized boolean isMember(String key) {
		fetch();
		return entries.containsKey(key);
	}

	/** Iterates over a snapshot of the names. */
	public synchronized Iterator keys() {
		fetch();
		return new ArrayList<String>(entries.keySet()).iterator();
	}

	public boolean isIntegrityMaintained() {
		return integrityMaintained;
	}

	public void setIntegrityMaintained(boolean integrityMaintained) {
		this.integrityMaintained = integrityMaintained;
	}
}
