package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.app.ooContObj;
import com.objy.db.util.ooMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One session on a database and the user authenticated on it. Transactions nest: only the outermost
 * begin and its commit or abort reach the session. A closed context stays registered for its
 * session, so that objects made in it still find it and see it offline.
 */
public class DataContext {

	private static final String USERS_MAP_NAME = "SolvelorUsers";

	/**
	 * Keyed by session so that code holding only a session can find its context, including through
	 * Session.current(). Entries are only ever added here.
	 */
	private static final Map<Session, DataContext> contexts = Collections.synchronizedMap(new HashMap<Session, DataContext>());

	private final DataStoreCoordinator coordinator;
	private final Session session;
	/**
	 * Guarded by this. It counts open begins and is 0 when no transaction is open.
	 */
	private int transactionDepth;
	private volatile User authenticatedUser;
	private final Set<EntityBase> dirty = Collections.synchronizedSet(new HashSet<EntityBase>());
	private volatile boolean closeRequested;
	private ExecutorService executorService;

	DataContext(DataStoreCoordinator coordinator, Session session) {
		this.coordinator = coordinator;
		this.session = session;
		contexts.put(session, this);
	}

	/**
	 * Returns null for a session that no context was made for.
	 */
	public static DataContext getContextForSession(Session s) {
		return contexts.get(s);
	}

	/**
	 * The context whose transaction is open on the calling thread.
	 */
	public static DataContext currentContextForThread() {
		return getContextForSession(Session.current());
	}

	/**
	 * Never returns normally: it always throws, keeping e as the cause.
	 */
	public static void convertExceptionVector(ObjyRuntimeException e) {
		throw new SolvelorException("Database error. " + e.getMessage(), e);
	}

	Session getSession() {
		return session;
	}

	public synchronized void beginTransaction() {
		// Only the outermost begin opens the session's transaction; inner begins only count.
		if(transactionDepth == 0) {
			session.begin();
		}
		transactionDepth++;
	}

	public synchronized void commitTransaction() {
		endTransaction(true);
	}

	public synchronized void abortTransaction() {
		endTransaction(false);
	}

	private void endTransaction(boolean commit) {
		// Every begin needs exactly one commit or abort. Only the outermost end decides: begin,
		// begin, abort, commit commits the whole.
		if(--transactionDepth == 0) {
			// Dirty marks last only for one outermost transaction, so they are cleared whether it
			// commits or aborts.
			dirty.clear();
			if(commit) {
				session.commit();
			} else {
				session.abort();
			}
		}
	}

	public void upgradeToReadWrite() {
		session.upgrade();
	}

	public User currentAuthenticatedUser() {
		return authenticatedUser;
	}

	/**
	 * Only a user of this context's database can be authenticated.
	 */
	public void setAuthenticatedUser(User u) throws UserAuthenticationException {
		// Compared by identity: a user of the same name from another database is a different
		// object and is refused. u must not be null.
		if(getUser(u.getUsername()) != u) {
			throw new UserAuthenticationException("User '" + u.getUsername() + "' is not a user of this database");
		}
		authenticatedUser = u;
	}

	public User getUser(final String username) {
		return EntityBase.transactionWrappedReturn(session, new Callable<User>() {
			@Override
			public User call() throws Exception {
				return (User)getUsersMap().lookup(username);
			}
		}, false);
	}

	public Iterator<User> getUsersIterator() {
		return EntityBase.transactionWrappedReturn(session, new Callable<Iterator<User>>() {
			@Override
			public Iterator<User> call() throws Exception {
				// Users are copied into a list inside the transaction, so the iterator stays
				// usable after it ends and does not see later additions.
				ooMap users = getUsersMap();
				List<User> result = new ArrayList<User>();
				Iterator names = users.keys();
				while(names.hasNext()) {
					result.add((User)users.lookup((String)names.next()));
				}
				return result.iterator();
			}
		}, false);
	}

	/**
	 * Makes a new user in this database; a name already taken fails.
	 */
	public User addUser(final String username) {
		return EntityBase.transactionWrappedReturn(session, new Callable<User>() {
			@Override
			public User call() throws Exception {
				ooMap users = getUsersMap();
				// Checked before making the user, so that a name never maps to two users.
				if(users.isMember(username)) {
					throw new SolvelorException("User '" + username + "' already exists");
				}
				User u = new User(users, session, username);
				users.add(u, username);
				return u;
			}
		}, true);
	}

	/**
	 * The users are kept in a map named in the database's root container, made on first use.
	 */
	private ooMap getUsersMap() {
		ooContObj root = session.getRootContainer();
		// Locks the root so that two threads of this process do not both make the map.
		synchronized(root) {
			try {
				return (ooMap)root.lookupObj(USERS_MAP_NAME);
			} catch(ObjyRuntimeException e) {
				// Making and naming the map writes, so the session must be read-write first.
				upgradeToReadWrite();
				ooMap users = new ooMap();
				root.cluster(users);
				root.nameObj(users, USERS_MAP_NAME);
				return users;
			}
		}
	}

	public boolean isOnline() {
		return session.isOpen();
	}

	void markDirty(EntityBase e) {
		dirty.add(e);
	}

	/**
	 * Gives contexts on the same database already authenticated as this context's user.
	 */
	public IAuthenticatedDataStoreCoordinator getAuthenticatedDataStoreCoordinator() {
		// Read once here: a later change of this context's user does not reach the returned
		// coordinator.
		final User user = authenticatedUser;
		return new IAuthenticatedDataStoreCoordinator() {
			@Override
			public DataContext getContext() {
				DataContext ctx = coordinator.getContext();
				// Set directly, without setAuthenticatedUser's check; the user comes from a
				// context on the same database.
				ctx.authenticatedUser = user;
				return ctx;
			}
		};
	}

	public synchronized ExecutorService getExecutorService() {
		if(executorService == null) {
			// Made on first use. Daemon threads do not keep the JVM running.
			executorService = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "solvelor-context");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return executorService;
	}

	public boolean getCloseRequested() {
		return closeRequested;
	}

	/**
	 * Ends the session; the context is offline from then on.
	 */
	public synchronized void close() {
		// Set first, so that running tasks can see the close before the session ends.
		closeRequested = true;
		if(executorService != null) {
			// Running tasks finish, and no new ones are accepted.
			executorService.shutdown();
		}
		// After this, isOnline is false.
		session.terminate();
	}
}
