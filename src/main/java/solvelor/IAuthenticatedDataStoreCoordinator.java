package solvelor;

/**
 * Gives contexts already authenticated as one user.
 */
public interface IAuthenticatedDataStoreCoordinator {

	/**
	 * The implementation in DataContext opens a new session on every call.
	 */
	DataContext getContext();
}
