package com.alrarix.tools.utils;

/** String helpers. */
public final class StringUtil {
	/** The line separator of this platform. */
	public static final String NEWLINE = System.lineSeparator();

	private StringUtil() {
	}

	/** @return whether the text is null, empty or only white space */
	public static boolean isBlank(String text) {
		// trim drops all characters up to U+0020, so text made only of spaces, tabs or newlines
		// counts as blank.
		return text == null || text.trim().isEmpty();
	}
}
