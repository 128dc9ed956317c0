/*
 * Tests the bug report preference page, opened on its own in a non-blocking preference dialog. The
 * page's first combo picks the tool and its second picks what to do on errors. Each test starts
 * and ends with the default adapter and PROMPT stored, so each result depends only on what the
 * test selects. Selections are made by index and then announced with a Selection event, because
 * Combo.select sends none. The test tracker's options, from TestAdapterConfiguration, add the
 * "Valid options" check box.
 */
package com.alrarix.tools.ide.bugreport.ui.tests;

import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.button;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.click;
import static com.alrarix.tools.ide.bugreport.ui.tests.UITestSupport.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bugreport.ui.internal.preferences.BugReportPreferencePage;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;
import com.alrarix.tools.ide.bugreport.util.ReportOnError;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BugReportPreferencePageTest {
	/**
	 * Offered only when the selected tool provides it: Zip File does not, while TestAdapter
	 * provides every choice.
	 */
	private static final String BACKGROUND = "Send error report in the background";

	private PreferenceDialog dialog;

	private Control page;

	@BeforeEach
	public void open() {
		TestAdapter.activate(false);
		BugReportUtil.setReportOnError(ReportOnError.PROMPT);
		// The filter array keeps the bug report page as the only page in the dialog's tree.
		dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				BugReportPreferencePage.ID, new String[] { BugReportPreferencePage.ID }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The page's control is the root for finding the combos and the options check box.
		page = ((IPreferencePage) dialog.getSelectedPage()).getControl();
	}

	@AfterEach
	public void close() {
		dialog.close();
		TestAdapter.activate(false);
		BugReportUtil.setReportOnError(ReportOnError.PROMPT);
	}

	private Combo tool() {
		return findAll(page, Combo.class, combo -> true).get(0);
	}

	private Combo onError() {
		return findAll(page, Combo.class, combo -> true).get(1);
	}

	private static void select(Combo combo, String item) {
		// indexOf gives -1 for an unknown item, and Combo.select ignores that, so the selection
		// stays unchanged.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private Button ok() {
		// OK is found by its OK_ID data rather than by its label.
		return findAll(dialog.getShell(), Button.class, b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).get(0);
	}

	@Test
	public void onErrorChosenIsStoredOnOk() {
		select(onError(), "Never send error report");
		click(ok());
		// The choice is stored when OK is pressed.
		assertEquals(ReportOnError.NEVER, BugReportUtil.getReportOnError());
	}

	@Test
	public void onErrorOffersWhatTheSelectedToolProvides() {
		assertEquals("Zip File", tool().getText());
		assertFalse(Arrays.asList(onError().getItems()).contains(BACKGROUND));
		select(tool(), "Test Tracker");
		assertTrue(Arrays.asList(onError().getItems()).contains(BACKGROUND));
	}

	@Test
	public void invalidOptionsOfTheSelectedToolDisableOk() {
		select(tool(), "Test Tracker");
		Button valid = button(page, "Valid options");
		assertTrue(valid.isVisible());
		click(valid);
		// The check box starts valid, so the first click makes the options invalid and disables
		// OK; the second click enables it again.
		assertFalse(ok().isEnabled());
		click(valid);
		assertTrue(ok().isEnabled());
	}

	@Test
	public void restoreDefaultsSelectsTheDefaultToolAndPrompt() {
		// The flag is static and keeps its value across tests, so it is reset first.
		TestAdapterConfiguration.defaultsPerformed = false;
		select(tool(), "Test Tracker");
		select(onError(), "Never send error report");
		// Restore Defaults is found by the JFace label stored under the "defaults" key.
		click(button(dialog.getShell(), JFaceResources.getString("defaults")));
		assertEquals("Zip File", tool().getText());
		assertEquals("Prompt to send error report", onError().getText());
		// Restoring defaults also reaches the selected tool's configuration.
		assertTrue(TestAdapterConfiguration.defaultsPerformed);
	}
}
