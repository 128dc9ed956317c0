/*
 * Editor input that holds a Report and derives its name and tooltip from the report's date and
 * summary, offering no image, adapter or persistence.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor;

import com.alrarix.tools.ide.bugreport.Report;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/** Wraps a {@link Report} in an {@link IEditorInput}. */
public class BugReportEditorInput implements IEditorInput {
	private Report report;

	public BugReportEditorInput(Report report) {
		this.report = report;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		// With a date the name is "Bug Report " followed by the date's toString; without one it is
		// just "Bug Report".
		if (getReport().getDate() != null) {
			return "Bug Report " + getReport().getDate().toString();
		} else {
			return "Bug Report";
		}
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		// A null summary gives an empty tooltip.
		return getReport().getSummary() == null ? "" : getReport().getSummary();
	}

	public Report getReport() {
		return report;
	}
}
