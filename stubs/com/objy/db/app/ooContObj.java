/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: a container, holding the
 * objects clustered in it and a scope of names.
 */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.util.HashMap;
import java.util.Map;

public class ooContObj extends ooObj {

	private final transient Map<String, Object> names = new HashMap<String, Object>();

	/** A container holds what is clustered near it. */
	@Override
	public ooContObj getContainer() {
		return this;
	}

	public synchronized Object lookupObj(String name) {
		fetch();
		Object o = names.get(name);
		if(o == null) {
			throw new ObjyRuntimeException("No object named '" + name + "' in container");
		}
		return o;
	}

	public synchronized void nameObj(Object o, String name) {
		fetch();
		if(names.containsKey(name)) {
			throw new ObjyRuntimeException("Name '" + name + "' is already taken in container");
		}
		names.put(name, o);
	}
}
