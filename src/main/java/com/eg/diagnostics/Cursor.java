package com.eg.diagnostics;

/**
 * <p>
 * A cursor over items of type {@code E}.
 * </p>
 */
public interface Cursor<E> {

	public E next();

	/**
	 * Takes a value of the element type, despite the parameter name.
	 */
	public boolean accept(E predicate);
}
