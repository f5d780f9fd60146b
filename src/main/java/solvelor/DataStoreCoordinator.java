package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;

import solvelor.database.DatabaseManager;

/**
 * Opens a database from its connection file and hands out contexts on it.
 */
public class DataStoreCoordinator {

	private final Connection connection;

	public DataStoreCoordinator(String connectionFile) {
		try {
			// The path is made canonical before opening. A failure to open, such as a missing
			// file, becomes a SolvelorException.
			connection = Connection.open(DatabaseManager.getCanonicalConnectionPath(connectionFile));
		} catch(ObjyRuntimeException e) {
			throw new SolvelorException("Unable to open database. " + e.getMessage(), e);
		}
	}

	/**
	 * Each context works in a new session of its own.
	 */
	public DataContext getContext() {
		return new DataContext(this, new Session(connection));
	}
}
