/*
 * Backs the Property interface through EMF reflection, storing name, value and type in dynamic
 * settings through eGet and eSet on Literals features.
 */
package com.alrarix.tools.ide.bugreport.impl;

import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.Property;
import com.alrarix.tools.ide.bugreport.PropertyType;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** A property; its features are kept reflectively. */
public class PropertyImpl extends MinimalEObjectImpl.Container implements Property {

	@Override
	protected EClass eStaticClass() {
		return Literals.PROPERTY;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(Literals.PROPERTY__NAME, true);
	}

	public void setName(String newName) {
		eSet(Literals.PROPERTY__NAME, newName);
	}

	public String getValue() {
		return (String) eGet(Literals.PROPERTY__VALUE, true);
	}

	public void setValue(String newValue) {
		eSet(Literals.PROPERTY__VALUE, newValue);
	}

	public PropertyType getType() {
		// The stored value is a PropertyType constant, either set directly or produced by
		// BugReportFactoryImpl.createFromString when the value is read from text.
		return (PropertyType) eGet(Literals.PROPERTY__TYPE, true);
	}

	public void setType(PropertyType newType) {
		eSet(Literals.PROPERTY__TYPE, newType);
	}
}
