package com.alrarix.tools.ide.bugreport.adapters;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.util.ReportOnError;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A tool that bug reports are sent with, contributed through the extension point
 * <code>com.alrarix.tools.ide.bugreport.ui.bugReportAdapter</code>.
 */
public interface IBugReportAdapter {

	/** @return whether the adapter can act on errors in this way */
	boolean provides(ReportOnError onError);

	/**
	 * Sends a report.
	 *
	 * @return a link to the sent report, or null when the user cancelled it (the monitor is then
	 *         cancelled)
	 * @throws IOException when the report can not be sent
	 */
	String send(Report report, IProgressMonitor monitor) throws IOException;

	/** Describes a contributed adapter. */
	interface Descriptor {
		/**
		 * The key of the adapter in the registry, and the value stored as the active adapter
		 * preference.
		 */
		String getId();

		/**
		 * The registry's descriptor also uses this as its text.
		 */
		String getName();

		String getDescription();

		/** @return the adapter, or null when it could not be created */
		IBugReportAdapter getAdapter();
	}
}
