/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: the unchecked error that
 * the in-memory federation raises.
 */
package com.objy.db;

public class ObjyRuntimeException extends RuntimeException {

	public ObjyRuntimeException(String message) {
		super(message);
	}
}
