/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: a to-many relationship
 * field of a persistent object. Iterators work on a snapshot.
 */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToManyRelationship {

	private final String destinationClass;
	private final List<Object> destinations = new CopyOnWriteArrayList<Object>();

	ToManyRelationship(String destinationClass) {
		this.destinationClass = destinationClass;
	}

	static void checkDestination(String destinationClass, Object o) {
		try {
			if(!Class.forName(destinationClass).isInstance(o)) {
				throw new ObjyRuntimeException("Relationship to " + destinationClass + " cannot hold " + o);
			}
		} catch (ClassNotFoundException e) {
			throw new ObjyRuntimeException("Class " + destinationClass + " is not in the schema");
		}
	}

	public Iterator iterator() {
		return destinations.iterator();
	}

	public boolean includes(Object o) {
		return destinations.contains(o);
	}

	public void add(Object o) {
		checkDestination(destinationClass, o);
		destinations.add(o);
	}

	public void remove(Object o) {
		destinations.remove(o);
	}

	/** Predicate queries are not evaluated by this stand-in. */
	public Iterator scan(String pql) {
		throw new ObjyRuntimeException("Predicate scans are not supported: " + pql);
	}
}
