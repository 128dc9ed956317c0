/*
 * Holds the EMF state behind a bug report dialog: the report, an editing domain, a data binding
 * context, a form toolkit and a screenshot window, most created lazily. initialize validates once,
 * then adds a content adapter to the report's resource so that each model change posts a debounced
 * validation through a Hysteresis delayed by 500 and run synchronously on the shell's display;
 * every result is stored and pushed to registered listeners. sendReport hurries any pending
 * validation and sends through BugReportSender under a progress dialog only when no error-severity
 * diagnostic exists, then shows the returned link or an error. initialize may be called only once,
 * and dispose releases what was created.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.dialog;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.provider.BugReportItemProviderAdapterFactory;
import com.alrarix.tools.ide.bugreport.ui.internal.BugReportUIPlugin;
import com.alrarix.tools.ide.bugreport.util.BugReportSender;
import com.alrarix.tools.ide.bugreport.util.BugReportValidator;
import com.alrarix.tools.utils.concurrent.Hysteresis;
import com.alrarix.tools.utils.ui.core.UIExecutors;
import com.alrarix.tools.utils.ui.screenshot.IScreenshotWindow;
import com.alrarix.tools.utils.ui.screenshot.ScreenshotTool;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.databinding.EMFDataBindingContext;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DialogHelper {

	/**
	 * Listener notified of model validation results
	 */
	public interface IModelValidationListener {
		/**
		 * @param diagnostic
		 */
		void handleModelValidation(Diagnostic diagnostic);
	}

	
	/**
	 * The tool tip message for the e-mail support when used in the context of the Bug Report dialog.
	 */
	public static final String EMAIL_TOOLTIP = "Provide your e-mail if you want to be contacted about the issue.";

	/**
	 * The tool tip message for the Properties button when used in the context of the Bug Report dialog.
	 */
	public static final String PROPS_TOOLTIP = "You can review the Properties list and remove anything you don't want to be transmitted.";

	private final Shell shell;
	private Report report;
	/**
	 * Null until initialize, so validateModel, sendReport and removeModelValidationListener
	 * require an initialized helper.
	 */
	private Hysteresis validate;
	private AdapterFactoryEditingDomain editingDomain;
	private ComposedAdapterFactory adapterFactory;
	private EMFDataBindingContext dataBindingContext;
	/**
	 * Iteration uses a snapshot, so a listener may add or remove listeners while being notified.
	 */
	private final CopyOnWriteArrayList<IModelValidationListener> validationListeners = new CopyOnWriteArrayList<IModelValidationListener>();
	/**
	 * Starts as OK so listeners added before initialize receive a non-null, non-error diagnostic.
	 */
	private Diagnostic diagnostic = Diagnostic.OK_INSTANCE;
	private IScreenshotWindow screenshotWindow;
	private FormToolkit toolkit;

	private boolean readOnly = false;
	
	public DialogHelper(Shell shell, boolean readOnly) {
		this.shell = shell;
		this.readOnly = readOnly;
	}
	
	public DialogHelper(Shell shell, Report report, boolean readOnly) {
		this(shell, readOnly);
		initialize(report);
	}
	
	protected EContentAdapter validationAdapter = new EContentAdapter() {
		
		@Override
		public void notifyChanged(Notification notification) {
			// The super call keeps the adapter attached to newly added contents, so edits anywhere
			// in the resource's content tree trigger validation.
			super.notifyChanged(notification);
			validate.post();
		}
	};

	public void dispose() {
		if (validate != null) {
			validate.dispose();
		}
		if (report != null) {
			report.eAdapters().remove(validationAdapter);
			// the adapter is registered on the report's resource
			if (report.eResource() != null) {
				report.eResource().eAdapters().remove(validationAdapter);
			}
		}
		if (adapterFactory != null) {
			adapterFactory.dispose();
		}
		if (screenshotWindow != null) {
			screenshotWindow.close();
		}
		if (dataBindingContext != null) {
			dataBindingContext.dispose();
		}
		if (toolkit != null) {
			toolkit.dispose();
		}
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	/**
	 * @return data binding context
	 */

	public EMFDataBindingContext getDataBindingContext() {
		if (dataBindingContext == null) {
			dataBindingContext = new EMFDataBindingContext();
		}
		return dataBindingContext;
	}
	
	public FormToolkit getToolkit() {
		if (toolkit == null) {
			// Bound to the shell's display and disposed in dispose.
			toolkit = new FormToolkit(shell.getDisplay());
		}
		return toolkit;
	}
	
	/** 
	 * @param report
	 */
	public void initialize(Report report) {
		if (this.report != null) {
			throw new IllegalStateException("Already initialized.");
		}
		this.report = report;
		// Validates once immediately, before the adapter and debouncer exist, so listeners see a
		// real diagnostic from the start.
		doValidateModel();
		report.eResource().eAdapters().add(validationAdapter);
		validate = Hysteresis.Builder.on(new Runnable() {
			
			@Override
			public void run() {
				doValidateModel();
				
			}
		}).delayedBy(500)
		.executingWith(UIExecutors.sync(shell.getDisplay()))
		.build();
	}

	/** 
	 * @return model
	 */

	public Report getReport() {
		return report;
	}

	/**
	 * 
	 * @return editing domain
	 */

	public AdapterFactoryEditingDomain getEditingDomain() {
		if (editingDomain == null) {
			// Factories are added in order: resource, bug report, then the reflective factory,
			// which covers types the others do not.
			adapterFactory = new ComposedAdapterFactory(
					ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
			adapterFactory
					.addAdapterFactory(new ResourceItemProviderAdapterFactory());
			adapterFactory
					.addAdapterFactory(new BugReportItemProviderAdapterFactory());
			adapterFactory
					.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
			BasicCommandStack commandStack = new BasicCommandStack();
			editingDomain = new AdapterFactoryEditingDomain(adapterFactory,
					commandStack, new HashMap<Resource, Boolean>());
		}
		return editingDomain;
	}

	/**
	 * 
	 * @return validationDiagnostic
	 */
	public Diagnostic getValidationDiagnostic() {
		return diagnostic;
	}

	/**
	 * 
	 * @param listener
	 */

	public void addModelValidationListener(IModelValidationListener listener) {
		validationListeners.add(listener);
		// The new listener is called at once with the latest diagnostic so its state matches the
		// model without waiting for a change.
		listener.handleModelValidation(diagnostic);
	}

	/**
	 * 
	 * @param listener
	 */
	public void removeModelValidationListener(IModelValidationListener listener) {
		validationListeners.remove(listener);
		if (validationListeners.isEmpty()) {
			// With nobody left to notify, any pending validation is cancelled.
			validate.cancel();
		}
	}

	/**
	 * Notify model validation listeners
	 */
	private void notifyValidationListeners() {
		for (Iterator<IModelValidationListener> iterator = validationListeners
				.iterator(); iterator.hasNext();) {
			IModelValidationListener next = iterator.next();
			next.handleModelValidation(this.diagnostic);
		}
	}

	public Diagnostic validateModel() {
		validate.hurryUp();
		// Returns whatever doValidateModel last stored; hurryUp only affects the pending run
		// scheduled by the Hysteresis.
		return diagnostic;
	}
	
	
	/**
	 * Do the model validation
	 */
	private Diagnostic doValidateModel() {
		Diagnostician diagnostician = new Diagnostician();
		// The Diagnostician validates the report and its contents; the result replaces the stored
		// diagnostic before every listener is notified on the calling thread.
		diagnostic = diagnostician.validate(report);
		notifyValidationListeners();
		return diagnostic;
	}
	
	/**
	 * Send the report
	 */
	public boolean sendReport() {
		// The screenshot window is closed before the progress and result dialogs open.
		if (screenshotWindow != null) {
			screenshotWindow.close();
		}

		// validate the model
		validate.hurryUp();
		// sends only if it is valid
		if(diagnostic.getSeverity() != Diagnostic.ERROR) {
			try {
				// A one-element array lets the anonymous runnable hand the returned link back to
				// this method.
				final String issueLink[] = new String[1];
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
				// Forked so the send runs off the UI thread; the dialog offers no cancel button,
				// so cancellation comes only from the sender's OperationCanceledException.
				dialog.run(true, false, new IRunnableWithProgress() {
					
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException,
							InterruptedException {
						try {
							issueLink[0] = BugReportSender.INSTANCE.send(report, monitor);
						} catch (OperationCanceledException e) {
							// Marks the monitor cancelled so the check below returns false
							// quietly, without a success or error dialog.
							monitor.setCanceled(true);
						} catch (IOException e) {
							// Wrapping lets the IOException reach the InvocationTargetException
							// handler, which shows its message.
							throw new InvocationTargetException(e);
						}
						}
				});
				
				if (dialog.getProgressMonitor().isCanceled()) {
					return false;
				}
	
				MessageDialog dlg = new MessageDialog(shell, "Issue Submitted", null,
				  "Your issue has been submitted, here is the link:", MessageDialog.INFORMATION, new String[] {
				    IDialogConstants.OK_LABEL }, 0) {
				  protected Control createDialogArea(Composite parent) {
				    Composite composite = (Composite) super.createDialogArea(parent);
				    Link link = new Link(composite, SWT.NONE);
				    // The returned link is shown as the anchor text of a Link widget.
				    link.setText("<a>" + issueLink[0] + "</a>");
				    link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				    link.addSelectionListener(new SelectionAdapter() {
				      public void widgetSelected(SelectionEvent e) {
				        try {
				        	IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
				        	// Opens the link in a workbench browser; any failure is only logged
				        	// and the dialog stays open.
				        	browserSupport.createBrowser("bugreport").openURL(new URL(issueLink[0]));
				        } catch (Exception e2) {
							BugReportUIPlugin.log("Failed to open browser.", e2);
						}
				      }
				    });
				    return composite;
				  }
				};
				dlg.open();
				return true;
			} catch (InvocationTargetException e) {
				Throwable t = e;
				// Shows the cause thrown inside the runnable, such as the wrapped IOException,
				// rather than the wrapper.
				if (e.getTargetException() != null) {
					t = e.getTargetException();
				}
				ErrorDialog.openError(shell, "Error sending report", "An error occured sending the report. Please try again.", new Status(IStatus.ERROR, "com.alrarix.tools.ide.bugreport.ui", t.getMessage()));
			} catch (InterruptedException e) {
				ErrorDialog.openError(shell, "Error sending report", e.getMessage(), new Status(IStatus.ERROR, "com.alrarix.tools.ide.bugreport.ui", e.getCause() == null ? null : e.getCause().getMessage()));
			}
		} else {
			// An invalid report is never sent; the diagnostic is converted to an IStatus and
			// shown, and the method returns false.
			IStatus status = BugReportValidator.convert(diagnostic);
			ErrorDialog.openError(shell, "Report Validation Error", status.getMessage(), status);
		}
		return false;
	}

	/**
	 * @return screenshot window.
	 */
	public IScreenshotWindow getScreenshotWindow() {
		if (screenshotWindow == null) {
			// Created on first request and closed both before sending and on dispose.
			screenshotWindow = ScreenshotTool.newScreenshotWindow();
		}
		return screenshotWindow;	
	}
	
}
