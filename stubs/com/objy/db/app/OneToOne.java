/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: the definition of a to-one
 * relationship. Only its destination class is kept; no inverse or other option is modelled.
 */
package com.objy.db.app;

public class OneToOne {

	final String destinationClass;

	public OneToOne(String name, String destinationClass, String inverse, byte option1, byte option2, boolean flag1, boolean flag2, byte option3) {
		this.destinationClass = destinationClass;
	}
}
