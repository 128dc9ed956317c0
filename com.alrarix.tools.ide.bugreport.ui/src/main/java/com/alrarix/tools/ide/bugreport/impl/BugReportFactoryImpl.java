/*
 * Creates the model's objects, either through the type-specific methods or reflectively from an
 * EClass, and turns text into PropertyType values when values are read from strings.
 */
package com.alrarix.tools.ide.bugreport.impl;

import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportFactory;
import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.OS;
import com.alrarix.tools.ide.bugreport.Product;
import com.alrarix.tools.ide.bugreport.Property;
import com.alrarix.tools.ide.bugreport.PropertyType;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.Reporter;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/** Creates the objects of the bug report model. */
public class BugReportFactoryImpl extends EFactoryImpl implements BugReportFactory {

	@Override
	public EObject create(EClass eClass) {
		// Dispatch goes by class name only, so an EClass named like one of these six yields this
		// model's implementation, and any other name throws IllegalArgumentException.
		switch (eClass.getName()) {
			case "Report": return createReport();
			case "OS": return createOS();
			case "Product": return createProduct();
			case "Reporter": return createReporter();
			case "Property": return createProperty();
			case "Attachment": return createAttachment();
			default: throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		// PropertyType.get matches the display literal, so "User" gives USER, while "USER" or any
		// unknown text gives null. Other data types use EFactoryImpl's default conversion.
		if (eDataType == BugReportPackage.Literals.PROPERTY_TYPE) {
			return PropertyType.get(initialValue);
		}
		return super.createFromString(eDataType, initialValue);
	}

	@Override
	public Report createReport() {
		// Each create method returns a new object that has no container and no features set.
		return new ReportImpl();
	}

	@Override
	public OS createOS() {
		return new OSImpl();
	}

	@Override
	public Product createProduct() {
		return new ProductImpl();
	}

	@Override
	public Reporter createReporter() {
		return new ReporterImpl();
	}

	@Override
	public Property createProperty() {
		return new PropertyImpl();
	}

	@Override
	public Attachment createAttachment() {
		return new AttachmentImpl();
	}
}
