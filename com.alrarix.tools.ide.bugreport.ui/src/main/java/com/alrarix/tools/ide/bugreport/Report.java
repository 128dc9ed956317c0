package com.alrarix.tools.ide.bugreport;

import java.util.Date;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** A bug report: what went wrong, where it happened, who reports it and what goes with it. */
public interface Report extends EObject {
	String getSummary();

	void setSummary(String value);

	String getDescription();

	void setDescription(String value);

	/** @return the stack trace of the error that the report is about, or null */
	String getError();

	void setError(String value);

	Date getDate();

	void setDate(Date value);

	/**
	 * A containment with upper bound 1. Setting an OS that another report holds moves it here.
	 */
	OS getOs();

	void setOs(OS value);

	Product getProduct();

	void setProduct(Product value);

	Reporter getReporter();

	void setReporter(Reporter value);

	/**
	 * A containment list. Adding an attachment that another report holds removes it from that
	 * report.
	 */
	EList<Attachment> getAttachments();

	EList<Property> getProperties();
}
