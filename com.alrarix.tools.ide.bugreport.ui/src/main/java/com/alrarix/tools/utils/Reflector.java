package com.alrarix.tools.utils;

/** Type helpers. */
public final class Reflector {

	private Reflector() {
	}

	/** @return the object as the type, or null when it is not of that type */
	public static <T> T tryCast(Object object, Class<T> type) {
		// A null object gives null, since isInstance is false for null.
		return type.isInstance(object) ? type.cast(object) : null;
	}
}
