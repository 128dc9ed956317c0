/*
 * Base implementation of IAdapterConfiguration that keeps the created control, message, error
 * message, validity flag and report-on-error mode in plain fields, with protected setters for
 * subclasses. createControl hands widget building to createContents and stores the result, so
 * getControl returns null until createControl has run. Listeners are kept without duplicates, and
 * notifyListeners sends each one an empty Event. The dispose, performDefaults and performOk
 * defaults do nothing or report success.
 */
package com.alrarix.tools.ide.bugreport.ui.adapters;

import com.alrarix.tools.ide.bugreport.util.ReportOnError;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class AbstractAdapterConfiguration implements IAdapterConfiguration {

	/**
	 * A copy on write array of listeners to minimise the amount of
	 * synchronization required.
	 */
	final private CopyOnWriteArrayList<Listener> listeners;
	private Control control;
	private String message;
	private String errorMessage;
	private boolean valid;
	private ReportOnError reportOnError;

	public AbstractAdapterConfiguration() {
		listeners = new CopyOnWriteArrayList<Listener>();
		message = null;
		errorMessage = null;
		// Starts valid, so a subclass that never calls setValid is always reported as valid.
		valid = true;
	}

	@Override
	public Control getControl() {
		return control;
	}

	/**
	 * Final so every subclass goes through the step that stores the control for getControl.
	 */
	public final Control createControl( final Composite parent ) {
		control = createContents( parent );
		return control;
	}

	protected abstract Control createContents( final Composite parent );

	@Override
	public void dispose() {}

	protected void setMessage( final String message ) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	protected void setErrorMessage( final String message ) {
		errorMessage = message;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	protected void setValid( final boolean valid ) {
		this.valid = valid;
	}

	protected ReportOnError getReportOnError() {
		return reportOnError;
	}

	@Override
	public void setReportOnError( final ReportOnError reportOnError ) {
		this.reportOnError = reportOnError;
	}

	@Override
	public void performDefaults() {}

	@Override
	public boolean performOk() {
		return true;
	}

	@Override
	public void addListener( final Listener listener ) {
		// addIfAbsent stops the same listener from being registered twice, so it receives one
		// event per notifyListeners call.
		listeners.addIfAbsent( listener );
	}

	@Override
	public void removeListener( final Listener listener ) {
		listeners.remove( listener );
	}

	protected void notifyListeners() {
		// The copy-on-write iterator walks a snapshot, so listeners added or removed inside
		// handleEvent do not change the current pass.
		for ( final Listener l : listeners ) {
			// Each listener gets a new Event with no fields set, so it learns only that something
			// changed and must query getMessage, getErrorMessage or isValid itself.
			l.handleEvent( new Event() );
		}
	}

}
