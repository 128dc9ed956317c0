/*
 * Backs the Reporter interface through EMF reflection: name and email are read and written with
 * eGet and eSet on Literals features and held in dynamic settings.
 */
package com.alrarix.tools.ide.bugreport.impl;

import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.Reporter;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** A reporter; its features are kept reflectively. */
public class ReporterImpl extends MinimalEObjectImpl.Container implements Reporter {

	@Override
	protected EClass eStaticClass() {
		// Returning the Reporter class here is what lets the reflective calls below find its
		// features.
		return Literals.REPORTER;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(Literals.REPORTER__NAME, true);
	}

	public void setName(String newName) {
		eSet(Literals.REPORTER__NAME, newName);
	}

	public String getEmail() {
		return (String) eGet(Literals.REPORTER__EMAIL, true);
	}

	public void setEmail(String newEmail) {
		eSet(Literals.REPORTER__EMAIL, newEmail);
	}
}
