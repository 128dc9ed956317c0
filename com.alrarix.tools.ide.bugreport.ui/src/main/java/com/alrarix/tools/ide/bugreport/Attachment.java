package com.alrarix.tools.ide.bugreport;

import org.eclipse.emf.ecore.EObject;

/** A file sent with a report, under its target path. */
public interface Attachment extends EObject {
	String getSourcePath();

	void setSourcePath(String value);

	String getTargetPath();

	void setTargetPath(String value);

	/** @return the target path, else the name of the source file */
	String getEffectiveTargetPath();

	/** @return the absolute path of the source file, or null when there is none */
	String getAbsoluteSourcePath();
}
