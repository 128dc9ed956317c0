/*
 * Static helpers that open a bug report in the workbench editor and save a report as a zip
 * archive. createAndOpenReportEditor builds a new report and passes it to openEditor, which wraps
 * it in an editor input and opens it on the active workbench page.
 */
package com.alrarix.tools.ide.bugreport.ui.utils;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.ui.internal.BugReportUIPlugin;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.BugReportEditorInput;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class BugReportUIUtil {
	public static IEditorPart createAndOpenReportEditor() {
		return openEditor(BugReportUtil.createReport());
	}

	public static IEditorPart openEditor(final Report report) {
		final BugReportEditorInput editorInput = new BugReportEditorInput(
				report);
		final IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		try {
			return IDE.openEditor(page, editorInput,
					"com.alrarix.tools.ide.bugreport.editor", true);
		} catch (final PartInitException e) {
			BugReportUIPlugin.log("Failed to open bug report editor.", e);
			// Callers get null when the editor cannot be initialized; the failure is only logged,
			// not rethrown.
			return null;
		}
	}

	public static File zipReport(Shell shell, Report report,
			IProgressMonitor monitor) throws IOException {
		final FileDialog dlg = new FileDialog(shell, SWT.SAVE);
		// When the chosen file already exists, the dialog asks the user to confirm overwriting it.
		dlg.setOverwrite(true);
		dlg.setFilterExtensions(new String[] { "*.bugreport.zip" });
		// open returns null when the user cancels, which leads to the cancellation branch below.
		final String path = dlg.open();
		if (path != null) {
			final File file = new File(path);
			// Progress goes to the caller's monitor, and any IOException propagates to the caller.
			BugReportUtil.zipReport(report, file, null, monitor);
			return file;
		}
		// dialog dismissed: report the operation as cancelled
		monitor.setCanceled(true);
		return null;
	}
}
