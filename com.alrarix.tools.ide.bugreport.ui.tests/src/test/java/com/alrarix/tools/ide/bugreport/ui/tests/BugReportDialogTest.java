/*
 * Exercises the bug report dialog on a fresh report. Each test opens the dialog without blocking
 * on the workbench window's shell. It then drives the text fields and buttons through the
 * UITestSupport helpers and runs the event loop until the dialog's error message or Submit state
 * changes. Tests that activate TestAdapter also get its contributed Title field, and find
 * submitted reports in TestAdapter.SENT. After each test, close() disposes the dialog if it is
 * still open and restores the default adapter.
 */
package com.alrarix.tools.ide.bugreport.ui.tests;

import static com.alrarix.tools.ide.bugreport.ui.tests.BugReportEditorTest.texts;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.button;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.click;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.findAll;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.waitUntil;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.whenOpened;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportFactory;
import com.alrarix.tools.ide.bugreport.Property;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.converters.OSConverter;
import com.alrarix.tools.ide.bugreport.ui.internal.dialog.BugReportDialog;
import com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.Watcher;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class BugReportDialogTest {
	/**
	 * Set by open(). close() dereferences it after every test, so each test must call open().
	 */
	private BugReportDialog dialog;

	@AfterEach
	public void close() {
		// The shell is null once the dialog has closed itself after a successful submit, so
		// close() is skipped then.
		if (dialog.getShell() != null) {
			dialog.close();
		}
		// Restores the default adapter and empties SENT, so the next test starts with no sent
		// reports.
		TestAdapter.activate(false);
	}

	private Report open() {
		Report report = BugReportUtil.createReport();
		dialog = new BugReportDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), report);
		// open() would run the dialog's own event loop until it closes
		dialog.setBlockOnOpen(false);
		// With blocking off, open() returns at once and the test drives the dialog from its own
		// code.
		dialog.open();
		return report;
	}

	private List<Text> fields() {
		// Editable text fields only, in widget tree order, so index 0 is the first editable field
		// in the dialog.
		return findAll(dialog.getShell(), Text.class, text -> (text.getStyle() & SWT.READ_ONLY) == 0);
	}

	private Text description() {
		// The description is taken as the first text field with a vertical scroll bar.
		return findAll(dialog.getShell(), Text.class, text -> (text.getStyle() & SWT.V_SCROLL) != 0).get(0);
	}

	@Test
	public void reportIsFilledTrimmedAndSubmittedFromTheDialog() throws Exception {
		TestAdapter.activate(true);
		Report report = open();
		// The dialog shows the report's OS as the converter formats it.
		assertTrue(texts(dialog.getShell()).contains(new OSConverter().convert(report.getOs())));
		Button submit = button(dialog.getShell(), "Submit");
		fields().get(0).setText("Crash on save");
		// Waits instead of asserting, because Submit's state only changes once queued events are
		// processed.
		waitUntil(submit::isEnabled);

		// The log is not empty because the validator flags missing or empty attachment files, and
		// that would disable Submit.
		File log = File.createTempFile("app", ".log");
		log.deleteOnExit();
		Files.writeString(log.toPath(), "line 1");
		Attachment attachment = BugReportFactory.eINSTANCE.createAttachment();
		attachment.setSourcePath(log.getPath());
		report.getAttachments().add(attachment);

		Property first = report.getProperties().get(0);
		// Registered before the click because the Properties Manager is modal; the watcher's timer
		// acts on it from inside that dialog's event loop.
		Watcher properties = whenOpened("Properties Manager", shell -> {
			Table table = findAll(shell, Table.class, t -> true).get(0);
			table.select(0);
			// Table.select sends no Selection event, so listeners are notified by hand for the
			// manager to see the chosen row.
			table.notifyListeners(SWT.Selection, new Event());
			click(button(shell, "Remove"));
			click(button(shell, "Close"));
		});
		click(button(dialog.getShell(), "Properties"));
		// Stopped so it does not act on any later shell with the same title.
		properties.stop();
		assertFalse(report.getProperties().contains(first));

		// Submitting opens a modal confirmation, which is dismissed with OK.
		Watcher submitted = whenOpened("Issue Submitted", shell -> click(button(shell, IDialogConstants.OK_LABEL)));
		click(submit);
		submitted.stop();
		assertEquals(1, submitted.count());
		// The adapter received the very report object the dialog edited.
		assertSame(report, TestAdapter.SENT.get(0));
		assertEquals(1, report.getAttachments().size());
		// A successful submit closes the dialog.
		assertNull(dialog.getShell());
	}

	@Test
	public void errorsAreCountedAndKeepSubmitDisabled() {
		open();
		Button submit = button(dialog.getShell(), "Submit");
		// Without the test adapter, a new report starts with one error.
		waitUntil(() -> "1 error detected".equals(dialog.getErrorMessage()));
		assertFalse(submit.isEnabled());
		description().setText("");
		// Clearing the description adds a second error, and the message switches to the plural
		// form.
		waitUntil(() -> "2 errors detected".equals(dialog.getErrorMessage()));
		fields().get(0).setText("Crash on save");
		description().setText("Steps");
		waitUntil(() -> dialog.getErrorMessage() == null);
		assertTrue(submit.isEnabled());
	}

	@Test
	public void contributedFieldsShowAndTheirDiagnosticsAreCounted() {
		TestAdapter.activate(true);
		open();
		// With the contributor's field present, two errors are counted at open.
		waitUntil(() -> "2 errors detected".equals(dialog.getErrorMessage()));
		// summary, then the contributor's title
		fields().get(1).setText("Crash on save");
		waitUntil(() -> dialog.getErrorMessage() == null);
		// Typing only into the contributed Title clears both errors and shows up in the dialog's
		// own first field, because both are bound to the report's summary.
		assertEquals("Crash on save", fields().get(0).getText());
	}
}
