/*
 * Replaces the standard workbench status handling so that logged ERROR statuses from the
 * org.eclipse.ui plugin become bug reports, and passes every other status to the superclass
 * handler. handle filters the status and builds a Report from its message and exception stack
 * trace. It drops the report if the adapter registry rejects its text or the ErrorCache matches
 * it, and otherwise acts on the configured ReportOnError mode. In PROMPT mode a dialog asks first,
 * and the button the user presses decides whether the report is sent in the background, opened in
 * the editor or dropped. The superclass handler receives the status on each path.
 */
package com.alrarix.tools.ide.bugreport.ui.internal;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.internal.adapters.BugReportAdapterRegistry;
import com.alrarix.tools.ide.bugreport.ui.utils.BugReportUIUtil;
import com.alrarix.tools.ide.bugreport.util.BugReportSender;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;
import com.alrarix.tools.ide.bugreport.util.ErrorCache;
import com.alrarix.tools.ide.bugreport.util.ReportOnError;
import com.alrarix.tools.utils.concurrent.Hysteresis;
import com.alrarix.tools.utils.ui.core.UIExecutors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.WorkbenchErrorHandlerProxy;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;

@SuppressWarnings( "restriction" )
public class BugReportStatusHandler extends WorkbenchErrorHandlerProxy {

	@Override
	public void handle( final StatusAdapter statusAdapter, final int style) {
		// Records whether super.handle has already been given this status, so the catch block does
		// not hand it over a second time.
		boolean handled = false;
		try {
			if ( !BugReportUtil.isGenReportEnabled() ) {			
				super.handle( statusAdapter, style );
				return;
			}

			final IStatus status = statusAdapter.getStatus();

			// Note: Only attempt to report logged error status that comes from the org.eclipse.ui plugin.
			if ( ( style & StatusManager.LOG ) != StatusManager.LOG 
							|| status == null || status.getSeverity() != IStatus.ERROR 
							|| !"org.eclipse.ui".equals( status.getPlugin() )
							|| ( ( ( status.getMessage() == null || status.getMessage().length() <= 0 ) && status.getException() == null ) ) )
			{
				// Statuses that are not logged, are not ERROR severity, do not come from
				// org.eclipse.ui, or have neither a message nor an exception get only the default
				// handling.
				super.handle( statusAdapter, style );
			}
			else if ( isFatal( statusAdapter ) ) {
				// Fatal errors, meaning VM errors and SWT errors, are never reported and get only
				// the default handling.
				super.handle( statusAdapter, style );
			}
			else {				
				// Read once here; in PROMPT mode it is later replaced by the user's choice in the
				// dialog.
				ReportOnError onError = BugReportUtil.getReportOnError();
				String summary = null;
				String stackTrace = null;
				
				if ( status.getMessage() != null && status.getMessage().length() > 0 ) {
					summary = status.getMessage();
				}
				
				if ( status.getException() != null ) {
					String exMessage = status.getException().getMessage();
					if ( exMessage == null || exMessage.length() == 0 ) {
						// With no usable message, the exception's toString is used instead; for a
						// bare NullPointerException that is the class name.
						exMessage = status.getException().toString();
					}
					// The exception text is added only when it differs from the status message:
					// message "Save failed" with exception message "disk full" gives "Save failed
					// - disk full".
					if ( exMessage != null && exMessage.length() > 0 && !exMessage.equals( summary ) ) {
						if ( summary == null || summary.length() == 0 ) {
							summary = exMessage;
						}
						else {
							summary += " - " + exMessage;
						}
					}
					// The stack trace is captured as text by printing it into an in-memory stream;
					// with no exception, stackTrace stays null.
					final ByteArrayOutputStream baout = new ByteArrayOutputStream(); 
					final PrintStream printStream = new PrintStream( baout );
					status.getException().printStackTrace( printStream );
					printStream.flush();
					stackTrace = baout.toString();					
				}

				Report report = BugReportUtil.createReport();
				// The summary is never null on the report; it is empty when neither a message nor
				// exception text exists.
				report.setSummary( summary == null ? "" : summary );
				report.setError( stackTrace );
				
				// The registry must accept both the summary and the stack trace; if it rejects
				// either one, nothing is reported.
				if ( !BugReportAdapterRegistry.getInstance().accept( report.getSummary() )
								|| !BugReportAdapterRegistry.getInstance().accept( stackTrace ) ) {
					super.handle( statusAdapter, style );
					return;
				}

				// If the report matches the one in the cache then do not report it
				if ( ErrorCache.INSTANCE.match( report ) ) {
					super.handle( statusAdapter, style );
					return;
				}

				// each branch below hands the status to the superclass handler first
				handled = true;
				if ( onError == ReportOnError.PROMPT ) {
					// Keeps LOG but clears SHOW and BLOCK, so the status is still logged while the
					// prompt takes the place of the standard error dialog.
					super.handle( statusAdapter, style & ~( StatusManager.SHOW | StatusManager.BLOCK ) );
					// A one-element array lets the dialog replace the report, for example after
					// the preference page closes, and the new instance is read back here.
					Report[] tmp = { report }; 
					onError = prompt( statusAdapter, tmp );
					report = tmp[0];
				}
				else {
					super.handle( statusAdapter, style );
				}
								
				// Reached when BACKGROUND was configured or when Send Report was pressed; a send
				// failure is printed to stderr and not rethrown.
				if ( onError == ReportOnError.BACKGROUND ) {
					try {
						BugReportSender.INSTANCE.send( report, new NullProgressMonitor() );
					} catch ( final IOException ignore ) {
						System.err.println( "Failed to send bug report." );
						ignore.printStackTrace();
					}
				}
				else if ( onError == ReportOnError.PROMPT ) {
					// PROMPT here means the user pressed Edit Report; Cancel or closing the dialog
					// yields NEVER, so nothing further happens.
					BugReportUIUtil.openEditor( report );
				}
			}
		} catch ( final Exception ignore ) {
			ignore.printStackTrace();
			// Any failure while reporting is printed, and the status falls back to default
			// handling only if the superclass has not already had it.
			if ( !handled ) {
				super.handle( statusAdapter, style );
			}
		}
	}

	/**
	 * Builds a fresh report and copies only the date, summary, error and description into it;
	 * every other field comes from the new report, which is how preference changes reach it.
	 */
	final Report createReport( final Report oldReport ) {
		final Report reportTemp = BugReportUtil.createReport();
		if ( oldReport != null ) {
			reportTemp.setDate( oldReport.getDate() );
			reportTemp.setSummary( oldReport.getSummary() );
			reportTemp.setError( oldReport.getError() );
			reportTemp.setDescription( oldReport.getDescription() );			
		}
		return reportTemp;
	}

	/**
	 * Maps the dialog result to a mode: button 2 (Edit Report) gives PROMPT, button 3 (Send
	 * Report) gives BACKGROUND, and Cancel, closing the window or any other code gives NEVER.
	 * Button 1 toggles details and never closes the dialog.
	 */
	private ReportOnError prompt( final StatusAdapter status, final Report[] report ) {

		// An array so the anonymous dialog can set the flag for this method to read after open
		// returns.
		final boolean[] dontAskAgain= new boolean[1];						

		// The order of the button labels sets the ids used below (0 Cancel, 1 Details, 2 Edit, 3
		// Send); the final 3 makes Send Report the default button.
		final MessageDialog dlg = new MessageDialog( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						isFatal( status ) ? "Fatal Error Occurred" : JFaceResources.getString( "Problem_Occurred" ),
						null,
						"Would you like to send a bug report?\n\nSee 'Details' for more information.", MessageDialog.ERROR,
						new String[] { IDialogConstants.CANCEL_LABEL, IDialogConstants.SHOW_DETAILS_LABEL, "Edit Report", "Send Report" }, 3 )
		{
			// Null while the details area is hidden; updateDetails and toggleDetailsArea depend on
			// this.
			private Text detailsText = null;
			Text infoText = null;
			Hysteresis detailsUpdater;

			@Override
			protected Control createDialogArea( final Composite parent ) {
				final Composite composite = (Composite) super.createDialogArea( parent );
				( (GridData)composite.getLayoutData() ).grabExcessVerticalSpace = false;

				final Label label = new Label( composite, SWT.NONE );

				label.setText( "How to reproduce:" );
				infoText = new Text( composite, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL );
				final GridData gd = new GridData( GridData.FILL_HORIZONTAL );
				gd.heightHint = 75;


				infoText.setLayoutData( gd );
				infoText.addModifyListener( new ModifyListener() {
					
					public void modifyText( final ModifyEvent e ) {
						// Each edit stores the description in the current report and posts a
						// refresh of the details text through detailsUpdater.
						report[0].setDescription( infoText.getText() );
						detailsUpdater.post();
					}
				} );

				getShell().addShellListener( new ShellAdapter() {

					@Override
					public void shellActivated( final ShellEvent e ) {
						// Removes itself on the first activation, so focus moves to the reproduce
						// box only when the dialog first appears.
						getShell().removeShellListener( this );
						infoText.setFocus();
					}
				} );

				// Refreshes the details text through updateDetails on the shell's display thread
				// after a 500 ms delay.
				detailsUpdater = Hysteresis.Builder.on( new Runnable() {

					@Override
					public void run() {
						updateDetails();
					}
				} )
						.delayedBy( 500L )
						.executingWith( UIExecutors.sync( getShell().getDisplay() ) )
						.build();

				final Link link = new Link( composite, SWT.WRAP );
				link.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
				link.setText( "<a>Bug report preferences...</a>" );
				link.addSelectionListener( new SelectionAdapter() {

					@Override
					public void widgetSelected( final SelectionEvent e ) {
						final PreferenceDialog dlg = PreferencesUtil.createPreferenceDialogOn( getShell(),
										"com.alrarix.tools.ide.bugreport.ui.internal.preferences.BugReportPreferencePage",
										new String[] { "com.alrarix.tools.ide.bugreport.ui.internal.preferences.BugReportPreferencePage" },
										null );
						dlg.open();
						// After the preference page closes, the report is rebuilt so it reflects
						// the new settings, keeping the user's description.
						report[0] = createReport( report[0] );
						updateDetails();
					}
				} );


				final Button dontAskCb = new Button( composite, SWT.CHECK );
				dontAskCb.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
				dontAskCb.setText( "Do not ask me again" );
				dontAskCb.addSelectionListener( new SelectionAdapter() {

					@Override
					public void widgetSelected( final SelectionEvent e ) {
						// Read only after the dialog closes; when checked, reporting is set to
						// NEVER for later errors whichever button was pressed.
						dontAskAgain[0] = dontAskCb.getSelection();
					}

				} );
				
				return composite;
			}

			final void updateDetails() {
				if ( detailsText != null ) {
					detailsText.setText( BugReportUtil.reportToString( report[0] ) );
				}
			}

			@Override
			protected void buttonPressed( final int buttonId ) {
				detailsUpdater.hurryUp();
				// 1 is the index of the details button in the button labels
				if ( buttonId == 1 ) {
					toggleDetailsArea();
				}
				else {
					// The button id becomes the return code that open returns, which prompt turns
					// into a mode.
					setReturnCode( buttonId );
					close();
				}
			}

			private Button getDetailsButton() {
				return getButton( 1 );
			}

			// Grows or shrinks the window height by the change in preferred height and keeps its
			// width: with preferred heights of 200 then 480 and a 300-pixel window, the window
			// becomes 580 tall.
			private void toggleDetailsArea() {
				final Point windowSize = getShell().getSize();
				final Point oldSize = getShell().computeSize( SWT.DEFAULT, SWT.DEFAULT );
				if ( detailsText != null ) {
					detailsText.dispose();
					detailsText = null;
					getDetailsButton().setText( IDialogConstants.SHOW_DETAILS_LABEL );
				}
				else {
					detailsText = createDetails( (Composite) getContents() );
					detailsText.setText( BugReportUtil.reportToString( report[0] ) );
					getDetailsButton().setText( IDialogConstants.HIDE_DETAILS_LABEL );
					//this is here to make sure that the window resizes to a appropriate size
					getContents().getShell().layout();
				}
				final Point newSize = getShell().computeSize( SWT.DEFAULT, SWT.DEFAULT );
				getShell().setSize( new Point( windowSize.x, windowSize.y + ( newSize.y - oldSize.y ) ) );
			}

			private Text createDetails( final Composite parent ) {
				// Created inside the dialog contents, spanning two columns with a 250-pixel height
				// hint, and using the parent's font.
				final Text text = new Text( (Composite) getContents(), SWT.MULTI | SWT.WRAP
								| SWT.BORDER
								| SWT.V_SCROLL );
				final GridData gd = new GridData( GridData.FILL_BOTH );
				gd.heightHint = 250;
				gd.horizontalSpan = 2;
				text.setLayoutData( gd );
				text.setFont( parent.getFont() );
				return text;
			}

			@Override
			protected boolean isResizable() {
				return true;
			}
		};
		final int result= dlg.open() ;
		if ( dontAskAgain[0] ) {
			// Set before the result is mapped, so the current report is still sent or edited if
			// the user chose that.
			BugReportUtil.setReportOnError( ReportOnError.NEVER );
		}
		switch ( result ) {
			case 2:
				return ReportOnError.PROMPT;
			case 3:
				return ReportOnError.BACKGROUND;
			default:
				return ReportOnError.NEVER;
		}
	}

	private boolean isFatal( final StatusAdapter statusAdapter ) {
		// OutOfMemoryError and StackOverflowError are subclasses of VirtualMachineError, so any VM
		// error or SWTError counts as fatal.
		if ( statusAdapter.getStatus().getException() != null
						&& ( statusAdapter.getStatus().getException() instanceof OutOfMemoryError
										|| statusAdapter.getStatus().getException() instanceof StackOverflowError
										|| statusAdapter.getStatus().getException() instanceof VirtualMachineError
										|| statusAdapter.getStatus().getException() instanceof SWTError ) )
		{
			return true;
		}
		return false;
	}
}
