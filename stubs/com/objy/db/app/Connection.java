/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: an in-memory federation,
 * one per connection file per JVM, shared by every session opened on it. Its data does not outlive
 * the JVM.
 */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Connection {

	private static final Map<String, Connection> federations = new HashMap<String, Connection>();

	private final Map<ooId, ooObj> objects = new ConcurrentHashMap<ooId, ooObj>();
	private final AtomicLong lastNumber = new AtomicLong();
	private final ooContObj rootContainer = new ooContObj();

	private Connection() {
		rootContainer.persist(this, null);
	}

	/** Opens the federation that the connection file names; fails when the file is missing. */
	public static synchronized Connection open(String connectionFile) {
		File file = new File(connectionFile);
		if(!file.isFile()) {
			throw new ObjyRuntimeException("Connection file " + connectionFile + " does not exist");
		}
		String key;
		try {
			key = file.getCanonicalPath();
		} catch (IOException e) {
			throw new ObjyRuntimeException("Unable to read connection file " + connectionFile);
		}
		Connection c = federations.get(key);
		if(c == null) {
			c = new Connection();
			federations.put(key, c);
		}
		return c;
	}

	ooContObj getRootContainer() {
		return rootContainer;
	}

	ooId register(ooObj o) {
		ooId id = new ooId(lastNumber.incrementAndGet());
		objects.put(id, o);
		return id;
	}

	void remove(ooId id) {
		objects.remove(id);
	}

	ooObj objectFrom(ooId id) {
		ooObj o = objects.get(id);
		if(o == null) {
			throw new ObjyRuntimeException("No object " + id.getStoreString() + " in the federation");
		}
		return o;
	}
}
