package solvelor;

/**
 * The authenticated user may not read or write an entity.
 */
public class UserAccessException extends Exception {

	/**
	 * Checked. checkRead and checkWrite throw it.
	 */
	public UserAccessException() {
		super("The authenticated user has no access to this object");
	}
}
