package solvelor;

/**
 * An insert that needs an open session was tried while offline.
 */
public class OfflineInsertException extends RuntimeException {

	/**
	 * Unchecked. Adding an unnamed binary resource after its context is closed raises it.
	 */
	public OfflineInsertException() {
		super("Unable to insert while offline");
	}
}
