package com.alrarix.tools.ide.bugreport.ui.tests;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.adapters.IBugReportAdapter;
import com.alrarix.tools.ide.bugreport.internal.adapters.BugReportAdapterRegistry;
import com.alrarix.tools.ide.bugreport.util.ReportOnError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/** An adapter of the test bundle: it keeps the reports it is sent, and can do all on errors. */
public class TestAdapter implements IBugReportAdapter {
	public static final String ID = "com.alrarix.tools.ide.bugreport.ui.tests.adapter";

	/**
	 * Cleared by every activate call.
	 */
	public static final List<Report> SENT = new CopyOnWriteArrayList<Report>();

	public boolean provides(ReportOnError onError) {
		// Offers every on-error choice, background sending among them.
		return true;
	}

	public String send(Report report, IProgressMonitor monitor) {
		SENT.add(report);
		// The returned reference ends with the number of reports sent so far, 1 for the first.
		return "https://tracker.invalid/issues/" + SENT.size();
	}

	/** Makes this adapter the active one, or the default one again for false. */
	public static void activate(boolean active) {
		BugReportAdapterRegistry registry = BugReportAdapterRegistry.getInstance();
		IBugReportAdapter.Descriptor test = null;
		// If no enabled descriptor has ID, test stays null and activate(true) acts like
		// activate(false).
		for (IBugReportAdapter.Descriptor descriptor : registry.getEnabledAdapterDescriptors()) {
			if (ID.equals(descriptor.getId())) {
				test = descriptor;
			}
		}
		registry.setActiveAdapter(active ? test : null);
		SENT.clear();
	}
}
