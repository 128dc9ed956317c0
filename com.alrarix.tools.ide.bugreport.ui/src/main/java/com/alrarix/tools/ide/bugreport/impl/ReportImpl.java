/*
 * Backs the Report interface through EMF reflection: each scalar attribute and each single
 * containment (os, product, reporter) is read and written with eGet and eSet on the Literals
 * features, and the two lists are returned by eGet, all held in dynamic settings. Because those
 * references are containments, setting os, product or reporter makes the report the container of
 * the new object.
 */
package com.alrarix.tools.ide.bugreport.impl;

import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.OS;
import com.alrarix.tools.ide.bugreport.Product;
import com.alrarix.tools.ide.bugreport.Property;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.Reporter;

import java.util.Date;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** A report; its features are kept reflectively. */
public class ReportImpl extends MinimalEObjectImpl.Container implements Report {

	@Override
	protected EClass eStaticClass() {
		return Literals.REPORT;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getSummary() {
		return (String) eGet(Literals.REPORT__SUMMARY, true);
	}

	public void setSummary(String newSummary) {
		eSet(Literals.REPORT__SUMMARY, newSummary);
	}

	public String getDescription() {
		return (String) eGet(Literals.REPORT__DESCRIPTION, true);
	}

	public void setDescription(String newDescription) {
		eSet(Literals.REPORT__DESCRIPTION, newDescription);
	}

	public String getError() {
		return (String) eGet(Literals.REPORT__ERROR, true);
	}

	public void setError(String newError) {
		eSet(Literals.REPORT__ERROR, newError);
	}

	public Date getDate() {
		return (Date) eGet(Literals.REPORT__DATE, true);
	}

	public void setDate(Date newDate) {
		eSet(Literals.REPORT__DATE, newDate);
	}

	public OS getOs() {
		return (OS) eGet(Literals.REPORT__OS, true);
	}

	public void setOs(OS newOs) {
		eSet(Literals.REPORT__OS, newOs);
	}

	public Product getProduct() {
		return (Product) eGet(Literals.REPORT__PRODUCT, true);
	}

	public void setProduct(Product newProduct) {
		eSet(Literals.REPORT__PRODUCT, newProduct);
	}

	public Reporter getReporter() {
		return (Reporter) eGet(Literals.REPORT__REPORTER, true);
	}

	public void setReporter(Reporter newReporter) {
		eSet(Literals.REPORT__REPORTER, newReporter);
	}

	@SuppressWarnings("unchecked")
	public EList<Attachment> getAttachments() {
		// The cast is unchecked because eGet returns Object. The list is the live containment
		// list, so adding an attachment to it moves that attachment into this report.
		return (EList<Attachment>) eGet(Literals.REPORT__ATTACHMENTS, true);
	}

	@SuppressWarnings("unchecked")
	public EList<Property> getProperties() {
		// This is a live containment list as well, so properties added to it are owned by the
		// report.
		return (EList<Property>) eGet(Literals.REPORT__PROPERTIES, true);
	}
}
