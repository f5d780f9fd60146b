package solvelor;

import java.util.Iterator;

/**
 * Iterates over names, fetching each one's object through the getter only when it is reached.
 */
class NamedAssociationIterator<T> implements Iterator<T> {

	private final Iterator<String> names;
	private final NamedAssociationGetter<T> getter;

	NamedAssociationIterator(Iterator<String> names, NamedAssociationGetter<T> getter) {
		this.names = names;
		this.getter = getter;
	}

	@Override
	public boolean hasNext() {
		return names.hasNext();
	}

	@Override
	public T next() {
		// A getter that returns null yields null here. The name is not skipped.
		return getter.get(names.next());
	}
}
