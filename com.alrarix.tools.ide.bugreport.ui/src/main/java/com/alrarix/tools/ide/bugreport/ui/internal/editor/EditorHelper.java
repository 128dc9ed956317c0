package com.alrarix.tools.ide.bugreport.ui.internal.editor;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.provider.BugReportItemProviderAdapterFactory;
import com.alrarix.tools.ide.bugreport.ui.internal.validation.ProblemDecorator;
import com.alrarix.tools.ide.bugreport.util.BugReportSender;
import com.alrarix.tools.ide.bugreport.util.BugReportValidator;
import com.alrarix.tools.utils.concurrent.Hysteresis;
import com.alrarix.tools.utils.ui.core.UIExecutors;
import com.alrarix.tools.utils.ui.screenshot.IScreenshotWindow;
import com.alrarix.tools.utils.ui.screenshot.ScreenshotTool;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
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
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A helper class for the {@link ReportEditor} and the {@link SendableReportEditor}.
 * Contains helper objects such as the {@link EditingDomain}, data binding context, screenshot
 * widget, and model validation.
 * The validation is performed asynchronously on the UI thread to prevent overloading the
 * UI. It can also be forced to perform its validation immediately, such as when sending
 * the report. See {@link Hysteresis}.
 */
public class EditorHelper {
	/**
	 * Gives the display for the toolkit and the validation executor, and is the parent of the
	 * progress and error dialogs.
	 */
	private final Shell shell;
	private Report report;
	private Hysteresis validate;

	private AdapterFactoryEditingDomain editingDomain;
	private ComposedAdapterFactory adapterFactory;
	private EMFDataBindingContext dataBindingContext;

	/**
	 * Copy-on-write, so listeners can register or unregister during notification.
	 */
	private final CopyOnWriteArrayList<IModelValidationListener> validationListeners
				= new CopyOnWriteArrayList<IModelValidationListener>();
	/**
	 * Stays OK until initialize() runs the first validation.
	 */
	private Diagnostic diagnostic = Diagnostic.OK_INSTANCE;

	private ProblemDecorator problemDecorator;

	private IScreenshotWindow screenshotWindow;

	private FormToolkit toolkit;
	private boolean readOnly;

	/**
	 * Creates a new helper without a report. Call {@link #initialize(Report)} before use.
	 *
	 * @param shell The shell for the editor.
	 */
	public EditorHelper(Shell shell, boolean readOnly) {
		this.shell = shell;
		this.readOnly = readOnly;
	}

	/**
	 * Creates a new helper wrapping a bug report.
	 *
	 * @param shell The shell for the editor.
	 * @param report The bug report, which must be in a resource.
	 */
	public EditorHelper(Shell shell, Report report, boolean readOnly) {
		this(shell, readOnly);
		initialize(report);
	}

	/** Disposes the helper. */
	public void dispose() {
		if (validate != null) {
			this.validate.dispose();
		}

		// The adapter was added to the resource, not to the report, so it is removed from the
		// resource.
		if (report != null && report.eResource() != null) {
			report.eResource().eAdapters().remove(validationAdapter);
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

	public EMFDataBindingContext getDataBindingContext() {
		if (dataBindingContext == null) {
			dataBindingContext = new EMFDataBindingContext();
		}
		return dataBindingContext;
	}

	public FormToolkit getToolkit() {
		if (toolkit == null) {
			toolkit = new FormToolkit(shell.getDisplay());
		}

		return toolkit;
	}

	public void initialize(Report report) {
		if (this.report != null) {
			throw new IllegalStateException("Already initialized.");
		}

		this.report = report;
		// Runs before the adapter is added and before validate exists, so this first run comes
		// from nothing but this call.
		doValidateModel();

		// Throws a NullPointerException when the report is not in a resource.
		report.eResource().eAdapters().add(validationAdapter);

		// Validation is usually performed synchronously, which can potentially contribute to
		// editor slowness. But it's important to validate it immediately before sending.
		// Thus, a time-delayed hysteresis is useful.
		this.validate = Hysteresis.Builder.on(new Runnable() {
			public void run() {
				doValidateModel();
			}
		})
		.delayedBy(500)
		.executingWith(UIExecutors.sync(shell.getDisplay()))
		.build();
	}

	public Report getReport() {
		return report;
	}

	public AdapterFactoryEditingDomain getEditingDomain() {
		if (editingDomain == null) {
			adapterFactory = new ComposedAdapterFactory(
					ComposedAdapterFactory.Descriptor.Registry.INSTANCE);

			adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
			adapterFactory.addAdapterFactory(new BugReportItemProviderAdapterFactory());
			adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());

			final BasicCommandStack commandStack = new BasicCommandStack();
			editingDomain = new AdapterFactoryEditingDomain(adapterFactory, commandStack,
					new HashMap<Resource, Boolean>());
		}

		return editingDomain;
	}

	public Diagnostic getValidationDiagnostic() {
		return diagnostic;
	}

	public void addModelValidationListener(IModelValidationListener l) {
		validationListeners.add(l);
		// The listener receives the current diagnostic at once.
		l.handleModelValidation(diagnostic);
	}

	public void removeModelValidationListener(IModelValidationListener l) {
		validationListeners.remove(l);

		if (validationListeners.isEmpty()) {
			// Stop validating if nobody's going to care
			validate.cancel();
		}
	}

	private void notifyValidationListeners() {
		for (IModelValidationListener l : validationListeners) {
			l.handleModelValidation(diagnostic);
		}
	}

	/**
	 * Validates the model and notifies all observers.
	 * <p>
	 * Validation is performed asynchronously to avoid making the UI unresponsive. This
	 * method does not wait for validation to complete, but forces it to do so as soon as
	 * possible.
	 * 
	 * @see Hysteresis
	 */
	public Diagnostic validateModel() {
		validate.hurryUp();
		return diagnostic;
	}

	protected EContentAdapter validationAdapter = new EContentAdapter() {
		@Override
		public void notifyChanged(Notification notification) {
			super.notifyChanged(notification);
			// Edits only schedule validation; hurryUp() makes it run as soon as possible.
			validate.post();
		}
	};

	/** Executes validation of the model and notifies all validation listeners. */
	private Diagnostic doValidateModel() {
		Diagnostician diagnostician = new Diagnostician();
		diagnostic = diagnostician.validate(report);
		notifyValidationListeners();

		return diagnostic;
	}

	/**
	 * Sends the report.
	 * Before sending, validates the model and shows errors. Does nothing if invalid.
	 * If valid, sends the report.
	 */
	public boolean sendReport() {
		if (screenshotWindow != null) {
			screenshotWindow.close();
		}

		// Validation's already been done on the model, but force it immediately
		validate.hurryUp();

		// Only ERROR severity stops the send; warnings and infos are sent.
		if (diagnostic.getSeverity() != Diagnostic.ERROR) {
			try {
				final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);

				dialog.run(true, /* fork */
						false, /* don't allow cancellation, depends on IRunnableWithProgress */
						new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException, InterruptedException {
								try {
									// The sender's return value is not used here.
									BugReportSender.INSTANCE.send(report, monitor);
								} catch (OperationCanceledException e) {
									// Cancellation is recorded on the monitor and read after run()
									// returns, so no error dialog appears.
									monitor.setCanceled(true);
								} catch (IOException e) {
									throw new InvocationTargetException(e);
								}
							}
						});

				// True only when the sender threw OperationCanceledException.
				if (dialog.getProgressMonitor().isCanceled()) {
					return false;
				}

				return true;
			} catch (InvocationTargetException e) {
				Throwable t = e;
				// An IOException from the sender arrives here wrapped, and its message is the one
				// shown.
				if (e.getTargetException() != null) {
					t = e.getTargetException();
				}

				ErrorDialog.openError(shell, "Error sending report",
						"An error occured sending the report. Please try again.", new Status(
								IStatus.ERROR, "com.alrarix.tools.ide.bugreport.ui", t.getMessage()));
			} catch (InterruptedException e) {
				ErrorDialog.openError(shell, "Error sending report", e.getMessage(), new Status(
						IStatus.ERROR, "com.alrarix.tools.ide.bugreport.ui", e.getCause() == null ? null : e
								.getCause().getMessage()));
			}

			return false;
		} else {
			IStatus status = BugReportValidator.convert(diagnostic);
			ErrorDialog.openError(shell, "Report Validation Error", status.getMessage(), status);
			return false;
		}
	}

	public ProblemDecorator getProblemDecorator() {
		if (problemDecorator == null) {
			problemDecorator = new ProblemDecorator();
			// Registers the decorator once; it receives the current diagnostic straight away.
			addModelValidationListener(problemDecorator);
		}

		return problemDecorator;
	}

	public IScreenshotWindow getScreenshotWindow() {
		if (screenshotWindow == null) {
			screenshotWindow = ScreenshotTool.newScreenshotWindow();
		}

		return screenshotWindow;
	}

	/** Listen to model validation diagnostic. */
	public static interface IModelValidationListener {
		void handleModelValidation(Diagnostic diagnostic);
	}
}
