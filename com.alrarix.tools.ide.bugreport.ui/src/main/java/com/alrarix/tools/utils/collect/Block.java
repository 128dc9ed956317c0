package com.alrarix.tools.utils.collect;

/** A piece of code applied to an input. */
public interface Block<T> {
	/**
	 * Nothing is returned; a result must go through the block's own state.
	 */
	void apply(T input);
}
