/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: what every persistent
 * object answers.
 */
package com.objy.db.iapp;

import com.objy.db.app.ooId;

public interface IooObj {

	/** Makes o persistent in this object's container. */
	void cluster(Object o);

	ooId getOid();
}
