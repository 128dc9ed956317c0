package com.alrarix.tools.ide.bugreport;

import org.eclipse.emf.ecore.EObject;

/** The product that a report comes from. */
public interface Product extends EObject {
	/**
	 * Shown by ProductConverter as "name - version".
	 */
	String getName();

	void setName(String value);

	String getVersion();

	void setVersion(String value);
}
