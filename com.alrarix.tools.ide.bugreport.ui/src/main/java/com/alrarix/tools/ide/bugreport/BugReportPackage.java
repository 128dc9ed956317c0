/*
 * Declares the identity of the bug report metamodel (name, namespace URI and prefix) and its one
 * shared instance, and exposes each class, attribute, reference and enum of the model as a
 * constant in Literals. The instance comes from BugReportPackageImpl.init(). Each Literals
 * constant is looked up by name in that instance, so these names must match the ones
 * createPackageContents gives, and a name that does not match yields a null constant.
 */
package com.alrarix.tools.ide.bugreport;

import com.alrarix.tools.ide.bugreport.impl.BugReportPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/** The package of the bug report model. */
public interface BugReportPackage extends EPackage {
	String eNAME = "bugreport";

	/**
	 * The key under which init() looks for an existing package in the global package registry and
	 * registers a new one.
	 */
	String eNS_URI = "http://www.alrarix.com/tools/ide/bugreport";

	String eNS_PREFIX = "bugreport";

	/**
	 * Initializing this interface runs init(), which returns a package already registered for
	 * eNS_URI instead of building a second one.
	 */
	BugReportPackage eINSTANCE = BugReportPackageImpl.init();

	EReference getReport_Attachments();

	EReference getReport_Properties();

	BugReportFactory getBugReportFactory();

	/** The meta objects of the model. */
	interface Literals {
		/**
		 * Filled on the first use of Literals, whose initialization reads eINSTANCE and so makes
		 * sure the package is built before any name is looked up.
		 */
		EClass REPORT = (EClass) eINSTANCE.getEClassifier("Report");
		EAttribute REPORT__SUMMARY = (EAttribute) REPORT.getEStructuralFeature("summary");
		EAttribute REPORT__DESCRIPTION = (EAttribute) REPORT.getEStructuralFeature("description");
		EAttribute REPORT__ERROR = (EAttribute) REPORT.getEStructuralFeature("error");
		EAttribute REPORT__DATE = (EAttribute) REPORT.getEStructuralFeature("date");
		EReference REPORT__OS = (EReference) REPORT.getEStructuralFeature("os");
		EReference REPORT__PRODUCT = (EReference) REPORT.getEStructuralFeature("product");
		EReference REPORT__REPORTER = (EReference) REPORT.getEStructuralFeature("reporter");
		/**
		 * Unlike the name lookups around them, these two come from the fields that
		 * createPackageContents sets, so they are the same reference objects the package built.
		 */
		EReference REPORT__ATTACHMENTS = eINSTANCE.getReport_Attachments();
		EReference REPORT__PROPERTIES = eINSTANCE.getReport_Properties();

		EClass OS = (EClass) eINSTANCE.getEClassifier("OS");
		EAttribute OS__NAME = (EAttribute) OS.getEStructuralFeature("name");
		EAttribute OS__ARCHITECTURE = (EAttribute) OS.getEStructuralFeature("architecture");
		EAttribute OS__VERSION = (EAttribute) OS.getEStructuralFeature("version");

		EClass PRODUCT = (EClass) eINSTANCE.getEClassifier("Product");
		EAttribute PRODUCT__NAME = (EAttribute) PRODUCT.getEStructuralFeature("name");
		EAttribute PRODUCT__VERSION = (EAttribute) PRODUCT.getEStructuralFeature("version");

		EClass REPORTER = (EClass) eINSTANCE.getEClassifier("Reporter");
		EAttribute REPORTER__NAME = (EAttribute) REPORTER.getEStructuralFeature("name");
		EAttribute REPORTER__EMAIL = (EAttribute) REPORTER.getEStructuralFeature("email");

		EClass PROPERTY = (EClass) eINSTANCE.getEClassifier("Property");
		EAttribute PROPERTY__NAME = (EAttribute) PROPERTY.getEStructuralFeature("name");
		EAttribute PROPERTY__VALUE = (EAttribute) PROPERTY.getEStructuralFeature("value");
		EAttribute PROPERTY__TYPE = (EAttribute) PROPERTY.getEStructuralFeature("type");

		EClass ATTACHMENT = (EClass) eINSTANCE.getEClassifier("Attachment");
		EAttribute ATTACHMENT__SOURCE_PATH = (EAttribute) ATTACHMENT.getEStructuralFeature("sourcePath");
		EAttribute ATTACHMENT__TARGET_PATH = (EAttribute) ATTACHMENT.getEStructuralFeature("targetPath");
		EAttribute ATTACHMENT__EFFECTIVE_TARGET_PATH = (EAttribute) ATTACHMENT.getEStructuralFeature("effectiveTargetPath");

		EEnum PROPERTY_TYPE = (EEnum) eINSTANCE.getEClassifier("PropertyType");
	}
}
