/*
 * Extends EMF's default object validation with its own checks: a report needs a non-blank summary
 * and description, and an attachment must name an existing, non-empty file. Each failure adds an
 * ERROR diagnostic with DIAGNOSTIC_SOURCE and one of the three codes below. validate returns false
 * if any check fails, and convert turns the collected diagnostic into a status.
 */
package com.alrarix.tools.ide.bugreport.util;

import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.utils.StringUtil;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectValidator;

/** Validates bug reports: the required texts and the attached files. */
public class BugReportValidator extends EObjectValidator {
	/**
	 * The source of every diagnostic this class adds.
	 */
	public static final String DIAGNOSTIC_SOURCE = "com.alrarix.tools.ide.bugreport";

	/** A blank summary. */
	public static final int SUMMARY_REQUIRED = 1;

	/** A blank description. */
	public static final int DESCRIPTION_REQUIRED = 2;

	/** An attachment whose file is missing or empty. */
	public static final int ATTACHMENT_FILE = 3;

	@Override
	protected EPackage getEPackage() {
		// The package whose classes this validator is asked to check.
		return BugReportPackage.eINSTANCE;
	}

	@Override
	public boolean validate(EClass eClass, EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// The default constraints run first, and every later check is combined with &=, so all
		// checks run and report even after an earlier one fails.
		boolean result = validate_EveryDefaultConstraint(eObject, diagnostics, context);
		if (eObject instanceof Report) {
			result &= validateRequired(eObject, Literals.REPORT__SUMMARY, SUMMARY_REQUIRED, "The summary is required.", diagnostics);
			result &= validateRequired(eObject, Literals.REPORT__DESCRIPTION, DESCRIPTION_REQUIRED, "The description is required.", diagnostics);
		} else if (eObject instanceof Attachment) {
			String path = ((Attachment) eObject).getAbsoluteSourcePath();
			String message = null;
			// A null path, a missing file, and a directory all count as "does not exist"; a null
			// path prints as 'null' in the message.
			if (path == null || !new File(path).isFile()) {
				message = "The attached file '" + path + "' does not exist.";
			} else if (new File(path).length() == 0L) {
				message = "The attached file '" + path + "' is empty.";
			}
			if (message != null) {
				result = false;
				// diagnostics may be null when the caller only wants the boolean.
				if (diagnostics != null) {
					diagnostics.add(new BasicDiagnostic(Diagnostic.ERROR, DIAGNOSTIC_SOURCE, ATTACHMENT_FILE, message, new Object[] { eObject }));
				}
			}
		}
		return result;
	}

	private boolean validateRequired(EObject eObject, EStructuralFeature feature, int code, String message,
			DiagnosticChain diagnostics) {
		// Casts the feature value to String; text of only white space counts as blank.
		if (!StringUtil.isBlank((String) eObject.eGet(feature))) {
			return true;
		}
		if (diagnostics != null) {
			diagnostics.add(new BasicDiagnostic(Diagnostic.ERROR, DIAGNOSTIC_SOURCE, code, message,
					new Object[] { eObject, ((InternalEObject) eObject).eSetting(feature) }));
		}
		return false;
	}

	/** @return the diagnostic as a status, for the error dialogs */
	public static IStatus convert(Diagnostic diagnostic) {
		// Severities and children of the diagnostic map onto the returned status.
		return BasicDiagnostic.toIStatus(diagnostic);
	}
}
