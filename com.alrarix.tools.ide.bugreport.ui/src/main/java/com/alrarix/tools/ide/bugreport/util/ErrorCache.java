package com.alrarix.tools.ide.bugreport.util;

import com.alrarix.tools.ide.bugreport.Report;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Remembers the errors already reported, so that each is offered once. */
public class ErrorCache {
	public static final ErrorCache INSTANCE = new ErrorCache();

	/**
	 * Keys are [summary, error] lists; list equality compares the elements, and null elements are
	 * allowed.
	 */
	private final Set<List<String>> reported = new HashSet<List<String>>();

	/**
	 * @return true when an error with the same summary and error was seen before; a new one is
	 *         remembered
	 */
	public synchronized boolean match(Report report) {
		// add answers false for a duplicate, so the first call for a pair answers false and later
		// calls answer true.
		return !reported.add(Arrays.asList(report.getSummary(), report.getError()));
	}

	/** Forgets all errors seen. */
	public synchronized void purge() {
		reported.clear();
	}
}
