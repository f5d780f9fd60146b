/*
 * Checked error that setAuthenticatedUser raises for a user of another database.
 */
package solvelor;

public class UserAuthenticationException extends Exception {

	public UserAuthenticationException(String message) {
		super(message);
	}
}
