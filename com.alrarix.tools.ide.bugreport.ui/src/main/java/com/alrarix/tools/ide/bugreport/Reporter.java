package com.alrarix.tools.ide.bugreport;

import org.eclipse.emf.ecore.EObject;

/** The person who reports a bug. */
public interface Reporter extends EObject {
	/**
	 * Both are plain strings in the model.
	 */
	String getName();

	void setName(String value);

	String getEmail();

	void setEmail(String value);
}
