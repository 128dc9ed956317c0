package com.alrarix.tools.ide.bugreport;

import org.eclipse.emf.ecore.EObject;

/** The operating system that a report comes from. */
public interface OS extends EObject {
	/**
	 * Shown first by OSConverter, before the architecture and the version.
	 */
	String getName();

	void setName(String value);

	String getArchitecture();

	void setArchitecture(String value);

	String getVersion();

	void setVersion(String value);
}
