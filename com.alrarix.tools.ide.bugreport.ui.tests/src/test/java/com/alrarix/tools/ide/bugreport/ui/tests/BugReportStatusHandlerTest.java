/*
 * Tests the status handler that offers a bug report for errors passed to StatusManager. With the
 * test adapter active and PROMPT stored, a logged error from org.eclipse.ui opens a prompt titled
 * with JFace's Problem_Occurred text. Watchers press the prompt's buttons, and the tests then
 * check the editor that opens, what TestAdapter received, and the stored ReportOnError. setUp
 * purges the ErrorCache and unique() appends the nano time to each message, so errors from earlier
 * tests never suppress a prompt.
 */
package com.alrarix.tools.ide.bugreport.ui.tests;

import static com.alrarix.tools.ide.bugreport.ui.tests.BugReportEditorTest.form;
import static com.alrarix.tools.ide.bugreport.ui.tests.BugReportEditorTest.page;
import static com.alrarix.tools.ide.bugreport.ui.tests.BugReportEditorTest.texts;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.button;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.click;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.findAll;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.waitUntil;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.whenOpened;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.internal.adapters.BugReportAdapterRegistry;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.BugReportEditor;
import com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.Watcher;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;
import com.alrarix.tools.ide.bugreport.util.ErrorCache;
import com.alrarix.tools.ide.bugreport.util.ReportOnError;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BugReportStatusHandlerTest {
	private static final String PROMPT = JFaceResources.getString("Problem_Occurred");

	@BeforeEach
	public void setUp() {
		TestAdapter.activate(true);
		BugReportUtil.setReportOnError(ReportOnError.PROMPT);
		ErrorCache.INSTANCE.purge();
	}

	@AfterEach
	public void tearDown() {
		TestAdapter.activate(false);
		BugReportUtil.setReportOnError(ReportOnError.PROMPT);
		page().closeAllEditors(false);
	}

	private static IStatus error(String message) {
		// The exception's message becomes part of the summary: a message M gives "M - broken
		// state".
		return new Status(IStatus.ERROR, "org.eclipse.ui", message, new IllegalStateException("broken state"));
	}

	private static String unique(String message) {
		// Adds System.nanoTime() so no two calls give the same message.
		return message + " " + System.nanoTime();
	}

	private static Watcher cancelPrompts() {
		// Cancels every prompt while counting them.
		return whenOpened(PROMPT, shell -> click(button(shell, IDialogConstants.CANCEL_LABEL)));
	}

	@Test
	public void loggedErrorPromptsAndEditReportOpensTheEditor() {
		String message = unique("Failed to paint");
		Watcher prompt = whenOpened(PROMPT, shell -> click(button(shell, "Edit Report")));
		StatusManager.getManager().handle(error(message), StatusManager.LOG);
		prompt.stop();

		// The count is checked right after handle returns, with no wait, so the prompt has already
		// been answered by then.
		assertEquals(1, prompt.count());
		BugReportEditor editor = (BugReportEditor) page().getActiveEditor();
		Report report = editor.getReport();
		assertEquals(message + " - broken state", report.getSummary());
		// The error text, which starts with the exception's class and message, is shown in the
		// editor's form.
		assertTrue(texts(form(editor)).contains(report.getError()));
		assertTrue(report.getError().startsWith("java.lang.IllegalStateException: broken state"));
	}

	@Test
	public void sendReportSendsWhatTheUserWroteAndDoNotAskStoresNever() {
		Watcher prompt = whenOpened(PROMPT, shell -> {
			// The first text field in the prompt holds what the user writes; it becomes the
			// report's description.
			findAll(shell, Text.class, text -> true).get(0).setText("Open any file.");
			// The check box is toggled by click before sending.
			click(button(shell, "Do not ask me again"));
			click(button(shell, "Send Report"));
		});
		StatusManager.getManager().handle(error(unique("Failed")), StatusManager.LOG);
		prompt.stop();

		assertEquals("Open any file.", TestAdapter.SENT.get(0).getDescription());
		// "Do not ask me again" stores NEVER.
		assertEquals(ReportOnError.NEVER, BugReportUtil.getReportOnError());
	}

	@Test
	public void statusesThatAreNotConsideredOrExcludedAreNotOffered() {
		Watcher prompt = cancelPrompts();
		// the workbench's own handling of a fatal error asks whether to exit
		Watcher exit = whenOpened("Internal Error", shell -> click(button(shell, IDialogConstants.NO_LABEL)));
		StatusManager manager = StatusManager.getManager();
		// Cases that must not prompt follow: a warning, an error from another plug-in, an error
		// handled without LOG, an empty message with no exception, a fatal OutOfMemoryError, and
		// an error the test tracker is named as excluding.
		manager.handle(new Status(IStatus.WARNING, "org.eclipse.ui", unique("warning")), StatusManager.LOG);
		manager.handle(new Status(IStatus.ERROR, "org.example", unique("other plug-in")), StatusManager.LOG);
		manager.handle(error(unique("not logged")), StatusManager.NONE);
		manager.handle(new Status(IStatus.ERROR, "org.eclipse.ui", "", null), StatusManager.LOG);
		manager.handle(new Status(IStatus.ERROR, "org.eclipse.ui", unique("fatal"), new OutOfMemoryError()), StatusManager.LOG);
		manager.handle(error(unique("excluded by the test tracker")), StatusManager.LOG);
		// Waits until the workbench's own exit question for the fatal error has been answered with
		// No.
		waitUntil(() -> exit.count() == 1);
		exit.stop();
		prompt.stop();

		// None of the cases opened the prompt.
		assertEquals(0, prompt.count());
		assertTrue(BugReportAdapterRegistry.getInstance().accept(null));
	}

	@Test
	public void aRepeatedErrorIsOfferedOnceUntilTheCacheIsPurged() {
		Watcher prompt = cancelPrompts();
		IStatus status = error(unique("repeated"));
		// The same status handled twice opens a prompt only once; after the purge it opens again,
		// so the count is 2.
		StatusManager.getManager().handle(status, StatusManager.LOG);
		StatusManager.getManager().handle(status, StatusManager.LOG);
		ErrorCache.INSTANCE.purge();
		StatusManager.getManager().handle(status, StatusManager.LOG);
		prompt.stop();

		assertEquals(2, prompt.count());
	}

	@Test
	public void neverOffersNothingAndBackgroundSendsWithoutAsking() {
		Watcher prompt = cancelPrompts();
		// With NEVER, handling an error prompts for nothing and sends nothing.
		BugReportUtil.setReportOnError(ReportOnError.NEVER);
		StatusManager.getManager().handle(error(unique("never")), StatusManager.LOG);
		assertTrue(TestAdapter.SENT.isEmpty());

		// With BACKGROUND, the report is sent with no prompt, and its summary follows the same
		// "message - cause" rule.
		BugReportUtil.setReportOnError(ReportOnError.BACKGROUND);
		String message = unique("background");
		StatusManager.getManager().handle(error(message), StatusManager.LOG);
		prompt.stop();

		assertEquals(0, prompt.count());
		assertEquals(message + " - broken state", TestAdapter.SENT.get(0).getSummary());
	}
}
