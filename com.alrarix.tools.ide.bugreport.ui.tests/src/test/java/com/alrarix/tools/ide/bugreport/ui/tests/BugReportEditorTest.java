/*
 * Drives the bug report editor that the Report a Bug command opens. Static helpers reach the
 * active page, run the command and return the editor, get the active form page's form, and collect
 * the text of every Text control under a widget. The dialog and status handler tests reuse these
 * helpers. The tests check the OS and product lines filled in at creation, and fill, validate and
 * submit a report through TestAdapter. They also check the attachments section built on a plain
 * shell. After each test, every editor is closed without saving and the default adapter is
 * restored.
 */
package com.alrarix.tools.ide.bugreport.ui.tests;

import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.button;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.click;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.findAll;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.BugReportEditor;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.forms.AttachmentsSectionPart;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class BugReportEditorTest {

	@AfterEach
	public void closeEditors() {
		// false closes editors without prompting to save, so unsaved reports are discarded.
		page().closeAllEditors(false);
		TestAdapter.activate(false);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Runs Help > Report a Bug. */
	static BugReportEditor reportBug() throws Exception {
		// After the command runs, the newly opened editor is assumed to be the active one.
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.alrarix.tools.ide.bugreport.ui.reportBug", null);
		IEditorPart editor = page().getActiveEditor();
		assertTrue(editor instanceof BugReportEditor, "the bug report editor is open");
		return (BugReportEditor) editor;
	}

	static Control form(BugReportEditor editor) {
		// The form of whichever editor page is active. Its parent is cast to a CTabFolder below to
		// read the page tabs.
		return editor.getActivePageInstance().getManagedForm().getForm();
	}

	static List<String> texts(Control root) {
		// Includes read-only texts, in widget tree order.
		return findAll(root, Text.class, text -> true).stream().map(Text::getText).collect(Collectors.toList());
	}

	@Test
	public void reportABugOpensTheEditorOnANewReport() throws Exception {
		BugReportEditor editor = reportBug();
		assertNull(editor.getReport().getSummary());
		List<String> texts = texts(form(editor));
		// The expected OS line is the OS name, then ", " and the architecture, then " - " and the
		// OS version.
		String os = System.getProperty("os.name") + ", " + Platform.getOSArch() + " - " + System.getProperty("os.version");
		assertTrue(texts.contains(os), texts::toString);
		IProduct product = Platform.getProduct();
		// The expected product line is the product name, then " - " and the version of its
		// defining bundle.
		assertTrue(texts.contains(product.getName() + " - " + product.getDefiningBundle().getVersion()), texts::toString);
	}

	@Test
	public void reportIsFilledValidatedAndSubmitted() throws Exception {
		TestAdapter.activate(true);
		BugReportEditor editor = reportBug();
		Button submit = button(form(editor), "Submit");
		// A new report has no summary, so Submit starts disabled.
		assertFalse(submit.isEnabled());
		// summary, reporter name, e-mail, description
		List<Text> fields = findAll(form(editor), Text.class, text -> (text.getStyle() & SWT.READ_ONLY) == 0);
		fields.get(0).setText("Crash on save");
		// The reporter name and e-mail fields stay empty, so the wait below shows they are not
		// needed for Submit to enable.
		fields.get(3).setText("Press Ctrl+S.");
		waitUntil(submit::isEnabled);

		// a capture from the Bug Report page's toolbar is attached, the Attachments page never shown
		editor.getEditorHelper().getScreenshotWindow().open();
		// The screenshot window is found among all shells by its title.
		Shell window = Arrays.stream(Display.getCurrent().getShells()).filter(s -> "Screenshot".equals(s.getText())).findFirst().get();
		click(button(window, "Capture"));
		// The capture becomes an attachment later, so the test waits for it.
		waitUntil(() -> editor.getReport().getAttachments().size() == 1);
		// The second tab's label carries the attachment count.
		assertEquals("Attachments (1)", ((CTabFolder) form(editor).getParent()).getItem(1).getText());

		click(button(form(editor), "Submit"));
		// Submitting closes the editor, so the test waits until no editor references remain.
		waitUntil(() -> page().getEditorReferences().length == 0);
		Report sent = TestAdapter.SENT.get(0);
		assertEquals("Crash on save", sent.getSummary());
		assertEquals("Press Ctrl+S.", sent.getDescription());
		// The first capture is stored as screenshot1.png.
		assertEquals("screenshot1.png", sent.getAttachments().get(0).getTargetPath());
	}

	@Test
	public void openIsDisabledWithoutASelectionInAReadOnlyEditor() {
		Shell shell = new Shell();
		EditorHelper helper = new EditorHelper(shell, true);
		Report report = BugReportUtil.createReport();
		// The report is put in a resource before the helper is initialized with it.
		new ResourceImpl().getContents().add(report);
		helper.initialize(report);
		new AttachmentsSectionPart(shell, helper, SWT.NONE);
		try {
			// No attachment is selected, so Open must be disabled.
			assertFalse(button(shell, "Open").isEnabled());
		} finally {
			// The finally block disposes the shell and the helper even when the assertion fails.
			shell.dispose();
			helper.dispose();
		}
	}
}
