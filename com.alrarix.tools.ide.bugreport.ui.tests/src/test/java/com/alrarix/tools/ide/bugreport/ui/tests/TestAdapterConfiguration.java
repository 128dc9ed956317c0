/*
 * The test adapter's options page, used by the preference page test. It adds a single check box
 * whose state sets the configuration's validity and error message, then tells listeners so the
 * page can enable or disable OK.
 */
package com.alrarix.tools.ide.bugreport.ui.tests;

import com.alrarix.tools.ide.bugreport.ui.adapters.AbstractAdapterConfiguration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** The options of the test adapter: one check box that makes them valid. */
public class TestAdapterConfiguration extends AbstractAdapterConfiguration {
	/**
	 * Static so the preference test can reset it and read it after Restore Defaults.
	 */
	static boolean defaultsPerformed;

	@Override
	protected Control createContents(Composite parent) {
		Button valid = new Button(parent, SWT.CHECK);
		valid.setText("Valid options");
		// The box starts from the current validity.
		valid.setSelection(isValid());
		valid.addListener(SWT.Selection, event -> {
			setValid(valid.getSelection());
			// A valid state clears the error message.
			setErrorMessage(valid.getSelection() ? null : "The options are not valid.");
			notifyListeners();
		});
		return valid;
	}

	@Override
	public void performDefaults() {
		defaultsPerformed = true;
	}
}
