package solvelor;

import com.objy.db.app.ooObj;

/**
 * Receives the persistent objects that an entity hands it while it is visited.
 */
public interface SolvelorVisitor {

	/**
	 * For a resource, each user's property map for it and each child resource arrive once.
	 */
	void push(ooObj o);
}
