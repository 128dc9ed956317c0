/*
 * Contract for a configuration panel: callers create its control under a parent, read its message,
 * error message and validity, apply defaults or OK, and register listeners to hear about changes.
 */
package com.alrarix.tools.ide.bugreport.ui.adapters;

import com.alrarix.tools.ide.bugreport.util.ReportOnError;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

public interface IAdapterConfiguration {

	/**
	 *
	 * @return the control created by {@link #createControl(Composite)} or null
	 */
	Control getControl();

	Control createControl( final Composite parent );

	void dispose();

	String getMessage();

	String getErrorMessage();

	boolean isValid();

	void setReportOnError( ReportOnError reportOnError );

	void performDefaults();

	boolean performOk();

	void addListener( final Listener l );

	void removeListener( final Listener l );
}
