/*
 * Unchecked library error carrying a message and, optionally, the failure it wraps.
 */
package solvelor;

public class SolvelorException extends RuntimeException {

	public SolvelorException(String message) {
		super(message);
	}

	public SolvelorException(String message, Throwable cause) {
		super(message, cause);
	}
}
