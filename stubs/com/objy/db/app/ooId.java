/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: the identity of a
 * persistent object, unique in its federation.
 */
package com.objy.db.app;

public final class ooId {

	private final long number;

	ooId(long number) {
		this.number = number;
	}

	public String getStoreString() {
		return Long.toString(number);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ooId && ((ooId)o).number == number;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(number);
	}
}
