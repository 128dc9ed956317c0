package com.alrarix.tools.ide.bugreport;

import org.eclipse.emf.ecore.EFactory;

/** Creates the objects of the bug report model. */
public interface BugReportFactory extends EFactory {
	/**
	 * The factory of the package's singleton; model objects are created through it.
	 */
	BugReportFactory eINSTANCE = BugReportPackage.eINSTANCE.getBugReportFactory();

	Report createReport();

	OS createOS();

	Product createProduct();

	Reporter createReporter();

	Property createProperty();

	Attachment createAttachment();
}
