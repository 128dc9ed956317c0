package com.alrarix.tools.ide.bugreport.ui.internal.adapters;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.adapters.IBugReportAdapter;
import com.alrarix.tools.ide.bugreport.ui.utils.BugReportUIUtil;
import com.alrarix.tools.ide.bugreport.util.ReportOnError;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PlatformUI;

/** The adapter that this plug-in ships: saves the report with its attachments to a zip file that the user picks. */
public class ZipFileBugReportAdapter implements IBugReportAdapter {

	@Override
	public boolean provides(ReportOnError onError) {
		// the user picks the file, so nothing is sent in the background
		return onError != ReportOnError.BACKGROUND;
	}

	@Override
	public String send(final Report report, final IProgressMonitor monitor) throws IOException {
		final File[] file = new File[1];
		final IOException[] failure = new IOException[1];
		// zipReport needs a shell, so it runs on the UI thread. The one-element arrays carry its
		// result and its checked exception out of the lambda, and the exception is rethrown on the
		// calling thread.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				file[0] = BugReportUIUtil.zipReport(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
						report, monitor);
			} catch (IOException e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		// A null file maps to null. Otherwise the result is a file URI string such as
		// "file:/tmp/report.zip".
		return file[0] == null ? null : file[0].toURI().toString();
	}
}
