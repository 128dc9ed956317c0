/*
 * Builds the bug report metamodel in code: the package, its six classes and their attributes, the
 * PropertyType enum, and the containment references of Report. init() is the entry point. It
 * reuses a package already registered under the namespace URI; otherwise it constructs one with a
 * new factory, fills it, freezes it and registers it together with a validator. Report's two list
 * references are kept in fields for their getters, and the rest of the model is found by name
 * through BugReportPackage.Literals.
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
import com.alrarix.tools.ide.bugreport.util.BugReportValidator;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/** The bug report package, built in code. */
public class BugReportPackageImpl extends EPackageImpl implements BugReportPackage {
	private EReference report_Attachments;

	private EReference report_Properties;

	private BugReportPackageImpl() {
		super(eNS_URI, new BugReportFactoryImpl());
	}

	/** Creates, registers and returns the package, with its validator. */
	public static BugReportPackage init() {
		// Anything registered under the URI that is not a BugReportPackage is overwritten by the
		// package built below.
		Object registered = EPackage.Registry.INSTANCE.get(eNS_URI);
		if (registered instanceof BugReportPackage) {
			return (BugReportPackage) registered;
		}
		BugReportPackageImpl thePackage = new BugReportPackageImpl();
		thePackage.createPackageContents();
		// Freezing tells EMF that the metamodel is complete, so all contents are created before
		// this call.
		thePackage.freeze();
		EPackage.Registry.INSTANCE.put(eNS_URI, thePackage);
		// The validator is registered under the package object, so EMF diagnostics apply it to
		// objects of this model.
		EValidator.Registry.INSTANCE.put(thePackage, new BugReportValidator());
		return thePackage;
	}

	@Override
	public EReference getReport_Attachments() {
		return report_Attachments;
	}

	@Override
	public EReference getReport_Properties() {
		return report_Properties;
	}

	@Override
	public BugReportFactory getBugReportFactory() {
		return (BugReportFactory) getEFactoryInstance();
	}

	private void createPackageContents() {
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);
		EClassifier string = EcorePackage.Literals.ESTRING;

		EClass os = addClass("OS", OS.class);
		addAttribute(os, "name", string);
		addAttribute(os, "architecture", string);
		addAttribute(os, "version", string);

		EClass product = addClass("Product", Product.class);
		addAttribute(product, "name", string);
		addAttribute(product, "version", string);

		EClass reporter = addClass("Reporter", Reporter.class);
		addAttribute(reporter, "name", string);
		addAttribute(reporter, "email", string);

		// The enum's literals are copied from PropertyType.values(), so each Java constant's
		// value, name, literal and instance stay in step, and a constant added to PropertyType
		// appears here too.
		EEnum propertyType = EcoreFactory.eINSTANCE.createEEnum();
		propertyType.setName("PropertyType");
		propertyType.setInstanceClass(PropertyType.class);
		for (PropertyType type : PropertyType.values()) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(type.getName());
			literal.setValue(type.getValue());
			literal.setLiteral(type.getLiteral());
			literal.setInstance(type);
			propertyType.getELiterals().add(literal);
		}
		getEClassifiers().add(propertyType);

		EClass property = addClass("Property", Property.class);
		addAttribute(property, "name", string);
		addAttribute(property, "value", string);
		addAttribute(property, "type", propertyType);

		EClass attachment = addClass("Attachment", Attachment.class);
		addAttribute(attachment, "sourcePath", string);
		addAttribute(attachment, "targetPath", string);
		EAttribute effectiveTargetPath = addAttribute(attachment, "effectiveTargetPath", string);
		// No value is stored or saved for this attribute, and it cannot be set; AttachmentImpl
		// computes it on each read.
		effectiveTargetPath.setDerived(true);
		effectiveTargetPath.setTransient(true);
		effectiveTargetPath.setVolatile(true);
		effectiveTargetPath.setChangeable(false);

		// Report is built last because its containment references need the classes created above.
		EClass report = addClass("Report", Report.class);
		addAttribute(report, "summary", string);
		addAttribute(report, "description", string);
		addAttribute(report, "error", string);
		addAttribute(report, "date", EcorePackage.Literals.EDATE);
		// Upper bound 1 makes a single-valued containment, and the default lower bound of 0 leaves
		// it optional.
		addContainment(report, "os", os, 1);
		addContainment(report, "product", product, 1);
		addContainment(report, "reporter", reporter, 1);
		report_Attachments = addContainment(report, "attachments", attachment, EReference.UNBOUNDED_MULTIPLICITY);
		report_Properties = addContainment(report, "properties", property, EReference.UNBOUNDED_MULTIPLICITY);
	}

	/**
	 * Each helper adds the new element to its owner before returning it, so the order of the calls
	 * fixes the order of classifiers and features, and with it the feature IDs.
	 */
	private EClass addClass(String name, Class<?> instanceClass) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setInstanceClass(instanceClass);
		getEClassifiers().add(eClass);
		return eClass;
	}

	private EAttribute addAttribute(EClass owner, String name, EClassifier type) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	private EReference addContainment(EClass owner, String name, EClass type, int upperBound) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(true);
		reference.setUpperBound(upperBound);
		owner.getEStructuralFeatures().add(reference);
		return reference;
	}
}
