package com.alrarix.tools.ide.bugreport;

import org.eclipse.emf.common.util.Enumerator;

/** Where a property comes from. */
public enum PropertyType implements Enumerator {
	/** Added by the user. */
	USER(0, "USER", "User"),
	/** Collected from the running system when the report is created. */
	SYSTEM(1, "SYSTEM", "System");

	/**
	 * The package copies value, name and literal into its EEnum literals, so they must stay unique
	 * per constant.
	 */
	private final int value;
	private final String name;
	private final String literal;

	private PropertyType(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/**
	 * Matches the literal ("User", "System"), not the name, and case counts. Any other text, and
	 * null, gives null.
	 */
	public static PropertyType get(String literal) {
		for (PropertyType type : values()) {
			if (type.literal.equals(literal)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	@Override
	public String toString() {
		return literal;
	}
}
