package solvelor;

/**
 * Fetches an associated object by its name.
 */
interface NamedAssociationGetter<T> {

	/**
	 * Called once per name, only when the iterator reaches that name.
	 */
	T get(String name);
}
