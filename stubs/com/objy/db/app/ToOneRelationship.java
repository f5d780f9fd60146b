/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: a to-one relationship
 * field of a persistent object.
 */
package com.objy.db.app;

public class ToOneRelationship {

	private final String destinationClass;
	private volatile Object destination;

	ToOneRelationship(String destinationClass) {
		this.destinationClass = destinationClass;
	}

	public void form(Object o) {
		ToManyRelationship.checkDestination(destinationClass, o);
		destination = o;
	}

	public boolean exists() {
		return destination != null;
	}

	public Object get() {
		return destination;
	}
}
