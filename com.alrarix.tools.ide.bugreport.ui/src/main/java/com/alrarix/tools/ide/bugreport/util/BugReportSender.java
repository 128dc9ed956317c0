package com.alrarix.tools.ide.bugreport.util;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.adapters.IBugReportAdapter;
import com.alrarix.tools.ide.bugreport.internal.BugReportModelPlugin;
import com.alrarix.tools.ide.bugreport.internal.adapters.BugReportAdapterRegistry;
import com.alrarix.tools.utils.StringUtil;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/** Sends reports through the active adapter. */
public class BugReportSender {
	/**
	 * The single sender; it holds no state of its own.
	 */
	public static final BugReportSender INSTANCE = new BugReportSender();

	/**
	 * Sends a report through the active adapter and remembers the reporter's e-mail.
	 *
	 * @return the link that the adapter gives, or null when the user cancelled the sending
	 * @throws IOException when there is no adapter or it fails
	 * @throws OperationCanceledException when the monitor is cancelled before sending
	 */
	public String send(Report report, IProgressMonitor monitor) throws IOException {
		// Checked before the adapter is looked up, so a monitor cancelled beforehand sends
		// nothing.
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		IBugReportAdapter.Descriptor descriptor = BugReportAdapterRegistry.getInstance().getActiveAdapterDescriptor();
		if (descriptor == null) {
			throw new IOException("No bug report tool is available.");
		}
		String link = descriptor.getAdapter().send(report, monitor);
		// A cancel during the send answers null, and the e-mail is then not remembered.
		if (monitor.isCanceled()) {
			return null;
		}
		// Only a non-blank e-mail is stored; createReport offers it as the reporter's e-mail next
		// time.
		if (report.getReporter() != null && !StringUtil.isBlank(report.getReporter().getEmail())) {
			BugReportModelPlugin.getPreferences().put(BugReportUtil.PREF_EMAIL, report.getReporter().getEmail());
			BugReportModelPlugin.savePreferences();
		}
		return link;
	}
}
