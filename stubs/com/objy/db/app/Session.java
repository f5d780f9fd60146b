/*
 * Stand-in for the Objectivity/DB Java binding, which can't be had here: a session on an in-memory
 * federation. A transaction binds the session to the thread that begins it; aborted changes are not
 * rolled back.
 */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

public class Session {

	private static final ThreadLocal<Session> current = new ThreadLocal<Session>();

	private final Connection connection;
	private boolean open = true;
	private boolean inTransaction;
	private boolean update;
	private Session previous;

	public Session(Connection connection) {
		this.connection = connection;
	}

	/** The session whose transaction is open on the calling thread, or null. */
	public static Session current() {
		return current.get();
	}

	public synchronized void begin() {
		if(!open) {
			throw new ObjyRuntimeException("Session has been terminated");
		}
		if(inTransaction) {
			throw new ObjyRuntimeException("A transaction is already open in this session");
		}
		inTransaction = true;
		update = false;
		previous = current.get();
		current.set(this);
	}

	public void commit() {
		end();
	}

	public void abort() {
		end();
	}

	private synchronized void end() {
		if(!inTransaction) {
			throw new ObjyRuntimeException("No transaction is open in this session");
		}
		inTransaction = false;
		if(current.get() == this) {
			current.set(previous);
		}
		previous = null;
	}

	/** Turns the open transaction into an update transaction. */
	public synchronized void upgrade() {
		if(!inTransaction) {
			throw new ObjyRuntimeException("No transaction is open in this session");
		}
		update = true;
	}

	synchronized boolean isUpdating() {
		return inTransaction && update;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void terminate() {
		if(inTransaction) {
			end();
		}
		open = false;
	}

	/** The federation's default container, where named roots are kept. */
	public ooContObj getRootContainer() {
		return connection.getRootContainer();
	}

	public ooObj objectFrom(ooId id) {
		return connection.objectFrom(id);
	}
}
