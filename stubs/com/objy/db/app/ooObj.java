/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: the base of every
 * persistent object of the in-memory federation. Objects are shared, as they are, by every session
 * on their federation.
 */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.iapp.IooObj;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ooObj implements IooObj {

	private transient Connection federation;
	private transient Session session;
	private transient ooContObj container;
	private transient ooId oid;
	private transient boolean deleted;

	/**
	 * Fills each relationship field from the static method {@code <field>_Relationship()} of the class that
	 * declares it.
	 */
	public ooObj() {
		for(Class<?> c = getClass(); c != ooObj.class; c = c.getSuperclass()) {
			for(Field f : c.getDeclaredFields()) {
				boolean toOne = f.getType() == ToOneRelationship.class;
				if(!toOne && f.getType() != ToManyRelationship.class) {
					continue;
				}
				try {
					Method m = c.getDeclaredMethod(f.getName() + "_Relationship");
					m.setAccessible(true);
					Object definition = m.invoke(null);
					f.setAccessible(true);
					f.set(this, toOne ? new ToOneRelationship(((OneToOne)definition).destinationClass)
						: new ToManyRelationship(((OneToMany)definition).destinationClass));
				} catch (ReflectiveOperationException e) {
					throw new ObjyRuntimeException("Relationship " + c.getName() + "." + f.getName() + " is not defined: " + e);
				}
			}
		}
	}

	void persist(Connection federation, ooContObj container) {
		this.federation = federation;
		this.container = container;
		this.session = Session.current();
		this.oid = federation.register(this);
	}

	/** A persistent object can be marked only inside an update transaction. */
	public void markModified() {
		checkNotDeleted();
		if(oid != null && (getSession() == null || !getSession().isUpdating())) {
			throw new ObjyRuntimeException("Object " + oid.getStoreString() + " modified outside an update transaction");
		}
	}

	public void fetch() {
		checkNotDeleted();
	}

	private void checkNotDeleted() {
		if(deleted) {
			throw new ObjyRuntimeException("Object " + oid.getStoreString() + " has been deleted");
		}
	}

	public void delete() {
		checkNotDeleted();
		if(oid != null) {
			federation.remove(oid);
		}
		deleted = true;
	}

	@Override
	public void cluster(Object o) {
		if(oid == null) {
			throw new ObjyRuntimeException("Cannot cluster near a transient object");
		}
		ooObj obj = (ooObj)o;
		if(obj.oid == null) {
			obj.persist(federation, getContainer());
		}
	}

	public ooContObj getContainer() {
		return container;
	}

	@Override
	public ooId getOid() {
		return oid;
	}

	/** The session whose transaction is open on the calling thread, else the one that made this persistent. */
	public Session getSession() {
		Session s = Session.current();
		return s != null ? s : session;
	}
}
