/*
 * Backs the OS interface with EMF reflection: each getter and setter passes the matching Literals
 * feature to eGet or eSet. The values live in dynamic settings because no feature is static.
 */
package com.alrarix.tools.ide.bugreport.impl;

import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.OS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** An operating system; its features are kept reflectively. */
public class OSImpl extends MinimalEObjectImpl.Container implements OS {

	@Override
	protected EClass eStaticClass() {
		// Ties instances to the OS class of the package, so eClass() and reflective access find
		// its three attributes.
		return Literals.OS;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(Literals.OS__NAME, true);
	}

	public void setName(String newName) {
		eSet(Literals.OS__NAME, newName);
	}

	public String getArchitecture() {
		return (String) eGet(Literals.OS__ARCHITECTURE, true);
	}

	public void setArchitecture(String newArchitecture) {
		eSet(Literals.OS__ARCHITECTURE, newArchitecture);
	}

	public String getVersion() {
		return (String) eGet(Literals.OS__VERSION, true);
	}

	public void setVersion(String newVersion) {
		eSet(Literals.OS__VERSION, newVersion);
	}
}
