package com.alrarix.tools.ide.bugreport;

import org.eclipse.emf.ecore.EObject;

/** A named value sent with a report. */
public interface Property extends EObject {
	String getName();

	void setName(String value);

	String getValue();

	void setValue(String value);

	/**
	 * Tells whether the user added the property or the system collected it.
	 */
	PropertyType getType();

	void setType(PropertyType value);
}
