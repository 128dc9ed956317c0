/*
 * Backs the Product interface through EMF reflection: name and version are read and written with
 * eGet and eSet on Literals features and held as dynamic settings.
 */
package com.alrarix.tools.ide.bugreport.impl;

import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.Product;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** A product; its features are kept reflectively. */
public class ProductImpl extends MinimalEObjectImpl.Container implements Product {

	@Override
	protected EClass eStaticClass() {
		return Literals.PRODUCT;
	}

	@Override
	protected int eStaticFeatureCount() {
		// With no static features, each feature ID of the Product class maps directly onto a
		// dynamic setting.
		return 0;
	}

	public String getName() {
		return (String) eGet(Literals.PRODUCT__NAME, true);
	}

	public void setName(String newName) {
		eSet(Literals.PRODUCT__NAME, newName);
	}

	public String getVersion() {
		return (String) eGet(Literals.PRODUCT__VERSION, true);
	}

	public void setVersion(String newVersion) {
		eSet(Literals.PRODUCT__VERSION, newVersion);
	}
}
