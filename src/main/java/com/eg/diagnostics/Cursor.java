package com.eg.diagnostics;

/**
 * <p>
 * A cursor over items of type {@code E}.
 * </p>
 */
public interface Cursor<E> {

	public E next();

	public boolean accept(E element);
}
