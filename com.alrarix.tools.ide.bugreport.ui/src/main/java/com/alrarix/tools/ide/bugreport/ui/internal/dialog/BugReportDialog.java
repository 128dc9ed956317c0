/*
 * Shows a modeless, resizable dialog where the user edits a bug report's summary, optional e-mail
 * and description, sees read-only OS and product text, and submits it. The first call to
 * getDialogHelper builds the EMF model: the given report, or a newly created one, is put into a
 * resource of the helper's editing domain and handed to the helper for validation. Widgets are
 * bound to report features through the helper's data binding context. A validation listener,
 * registered once the buttons exist, decorates failing controls and enables Submit only when no
 * filtered error remains. An optional active UI contributor adds its own widgets, bindings,
 * filtered features and error controls.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.dialog;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.OS;
import com.alrarix.tools.ide.bugreport.Product;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.converters.OSConverter;
import com.alrarix.tools.ide.bugreport.converters.ProductConverter;
import com.alrarix.tools.ide.bugreport.internal.adapters.BugReportAdapterRegistry;
import com.alrarix.tools.ide.bugreport.ui.internal.contributor.registry.IUIContributorDescriptor;
import com.alrarix.tools.ide.bugreport.ui.internal.contributor.registry.IUIContributorRegistry;
import com.alrarix.tools.ide.bugreport.ui.internal.dialog.DialogHelper.IModelValidationListener;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;
import com.alrarix.tools.ide.bugreport.util.BugReportValidator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.databinding.EMFProperties;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.Resource.Factory;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BugReportDialog extends TitleAreaDialog {

	private Text summaryText;

	/**
	 * Created only when the reporter already has a non-null e-mail, so it stays null otherwise and
	 * okPressed checks for that.
	 */
	private Text emailText;

	private Text descriptionText;

	private Text osText;

	private Text productText;

	/**
	 * Enabled or disabled by validationListener; it must exist before that listener is registered,
	 * because registering calls the listener at once.
	 */
	private Button submitButton;

	private DialogHelper dialogHelper;

	/**
	 * Either passed to the constructor or filled lazily by getReport from the helper; in both
	 * cases it is the object placed in the model resource.
	 */
	private Report report;
	/**
	 * One reusable decoration per control that has ever shown an error; created lazily by
	 * addErrorMessageTo or removeErrorMessagesFromAll.
	 */
	private Map<Control, ControlDecoration> decorations;

	/**
	 * Create the dialog
	 * 
	 * @param parentShell
	 */
	public BugReportDialog(Shell parentShell) {
		// Leaves report null, so createModel builds a fresh report with BugReportUtil.createReport
		// when the helper is first needed.
		super(parentShell);
	}

	public BugReportDialog(Shell parentShell, Report report) {
		super(parentShell);
		this.report = report;
	}
	
	public void create() {
		super.create();
		setTitle("Submit Bug Report");
		setMessage("Press 'Submit' to send the report to " + BugReportAdapterRegistry.getInstance().getActiveAdapterDescriptor().getName(), IMessageProvider.NONE);
	}
	
	protected void setShellStyle(int newShellStyle) {
		// Ignores the requested style and always uses a closable, modeless, resizable titled
		// shell; with blocking off, open() returns immediately instead of running an event loop.
		super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
		setBlockOnOpen(false);
	}

	protected void configureShell(Shell newShell) {
		newShell.setText("Bug Report Sender");
		super.configureShell(newShell);

	}

	/**
	 * Create contents of the dialog
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		setHelpAvailable(false);
		
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		final Label label1 = new Label(composite, SWT.NONE);
		label1.setText("Summary: *");

		summaryText = new Text(composite, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		summaryText.setLayoutData(gd);
		
		// This getReport() call also sets the report field when no report was given, which the
		// direct report.getOs() below and bind() depend on. An empty e-mail string still shows the
		// row; only null hides it.
		String email = getReport().getReporter().getEmail();
		if (email != null) {
			final Label emailLabel = new Label(composite, SWT.NONE);
			emailLabel.setText("E-mail (optional): ");
			new DefaultToolTip(emailLabel).setText(DialogHelper.EMAIL_TOOLTIP);

			emailText = new Text(composite, SWT.BORDER);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			emailText.setLayoutData(gd);
			emailText.setText(email);
			new DefaultToolTip(emailText).setText(DialogHelper.EMAIL_TOOLTIP);
		}
		
		// Contributor controls go into the same two-column grid, between the e-mail row and the OS
		// row.
		IUIContributorDescriptor contributorDescriptor = IUIContributorRegistry.INSTANCE.getActiveUIContributorDescriptor();
		if (contributorDescriptor != null) {
			contributorDescriptor.getContributor().createContents(composite);
		}

		final Label osLabel = new Label(composite, SWT.NONE);
		osLabel.setText("Operating System:");

		osText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		OS os = report.getOs();
		// For example, name "Linux", architecture "x86_64" and version "6.1" give "Linux, x86_64 -
		// 6.1".
		osText.setText(os.getName() + ", " + os.getArchitecture() + " - "
				+ os.getVersion());
		osText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Label productLabel = new Label(composite, SWT.NONE);
		productLabel.setText("Product:");

		productText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		Product product = getReport().getProduct();
		productText
				.setText(product.getName() + " - " + product.getVersion());
		productText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Label descriptionLabel = new Label(composite, SWT.NONE);
		descriptionLabel.setText("Description: *");
		descriptionLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		// Seeds the description with the OS and product lines plus template headings before
		// binding; the binding then copies this model value into the empty text widget.
		getReport().setDescription(
				osText.getText() + "\n" + productText.getText()
						+ "\n\nDescription:\n\n\nHow to reproduce:\n\n");
		descriptionText = new Text(composite, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		descriptionText.setLayoutData(gd);
		// Must run after every bound widget exists, since bind() observes the fields directly.
		bind();
		return composite;
	}

	/**
	 * Creates the main dialog buttons.
	 *
	 * @param parent  the parent composite
	 */
	protected void createButtonsForButtonBar(final Composite parent) {
		GridData gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.RIGHT;
		parent.setLayoutData(gridData);
		// createButtonsForButtonBar runs after createDialogArea, so submitButton does not yet
		// exist while the dialog area is built.
		submitButton = createButton(parent, IDialogConstants.OK_ID, "Submit", true);

		final Button attachmentsButton = createButton(parent, IDialogConstants.YES_ID, "Attachments", false);
		attachmentsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The child dialogs get this dialog's helper, so they work on the same report,
				// editing domain and binding context.
				AttachmentsDialog attachmentsDialog = new AttachmentsDialog(getShell(), BugReportDialog.this.getDialogHelper());
				attachmentsDialog.open();
			}
		});
		final Button propertiesButton = createButton(parent, IDialogConstants.YES_ID, "Properties", false);
		propertiesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				PropertiesDialog propertiesDialog = new PropertiesDialog(getShell(), BugReportDialog.this.getDialogHelper());
				propertiesDialog.open();
			}
		});
		new DefaultToolTip(propertiesButton).setText(DialogHelper.PROPS_TOOLTIP);
		final Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setReturnCode(IDialogConstants.CANCEL_ID);
				close();
			}
			
		});
		
		// The listener fires at once with the current diagnostic, which sets Submit's enabled
		// state and the error message before any edit.
		getDialogHelper().addModelValidationListener(validationListener);
	}
	
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// The e-mail text is not data-bound, so its trimmed value is copied into the reporter only
		// when Submit is pressed.
		if (emailText != null) {
			report.getReporter().setEmail(emailText.getText().trim());
		}
		// only close the window if the report is sent successfully
		if (getDialogHelper().sendReport()) {
			// On failure sendReport has already shown its own error or validation dialog, so the
			// dialog just stays open.
			super.okPressed();
		}
	}
	
	@Override
	public boolean close() {
		// Releases the helper's adapters, binding context, toolkit and screenshot window together
		// with the dialog.
		dialogHelper.dispose();
		return super.close();
	}
	
	private void createModel(Report existing) {
		// Assigned before getEditingDomain() is called below, because that goes through
		// getDialogHelper(), which would otherwise call createModel again.
		dialogHelper = new DialogHelper(getShell(), false);
		Resource resource = null;
		File file = null;
		try {
			// use the provided report if one was supplied
			Report report;
			if (existing == null ) {
				report = BugReportUtil.createReport();
			} else {
				report  = existing;
			}
			// The temporary file only supplies a file URI for picking a resource factory; it is
			// deleted in the finally block and the resource is not saved here.
			file = File.createTempFile("bugReport", "xml");
			URI uri = URI.createFileURI(file.getAbsolutePath());
			Factory resourceFactory = getEditingDomain().getResourceSet().getResourceFactoryRegistry().getFactory(uri);
			resource = resourceFactory.createResource(uri);
			resource.getContents().add(report);
			getEditingDomain().getResourceSet().getResources().add(resource);
		} catch (IOException e) {
			// A temp-file failure surfaces as an unchecked exception from whichever getter first
			// needed the helper.
			throw new UncheckedIOException(e);
		} finally {
			if (file != null) {
				file.delete();
			}
		}
		// The report is the first and only content added above, so the helper validates and
		// observes the same object this dialog binds to.
		dialogHelper.initialize((Report)resource.getContents().get(0));
	}
	
	private void addErrorMessageTo(Control control, Diagnostic diagnostic) {
		if (decorations == null) {
			decorations = Maps.newHashMap();
		}
		// The first error on a control creates a decoration at its bottom left with the standard
		// error image; later errors only change its text.
		if (!decorations.containsKey(control)) {
			decorations.put(control, new ControlDecoration(control, SWT.BOTTOM | SWT.LEFT));
			ControlDecoration decoration = decorations.get(control);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage());
		}
		decorations.get(control).setDescriptionText(diagnostic.getMessage());
		decorations.get(control).show();
	}
	
	private void removeErrorMessagesFromAll() {
		if (decorations != null) {
			for (ControlDecoration d : decorations.values()) {
				// Decorations are hidden, not disposed, so the same ones are shown again on later
				// validations.
				d.hide();
			}
		} else {
			decorations = Maps.newHashMap();
		}
	}
	
	/**
	 * Example: a contributor returning features A and B gives {SUMMARY, A, B, DESCRIPTION}; with
	 * no contributor or a null array, only summary and description diagnostics get through.
	 */
	private Predicate<? super Diagnostic> getDiagnosticFilter() {
		IUIContributorDescriptor activeUIContributor = IUIContributorRegistry.INSTANCE.getActiveUIContributorDescriptor();
		if (activeUIContributor != null) {
			EStructuralFeature[] features = activeUIContributor.getContributor().getDiagnosticFilter();
			if (features != null) {
				EStructuralFeature[] result = new EStructuralFeature[features.length + 1];
				int i = 0;
				for (EStructuralFeature f : features) {
					result[i++] = f;
				}
				result[features.length] = BugReportPackage.Literals.REPORT__DESCRIPTION;
				return select(BugReportPackage.Literals.REPORT__SUMMARY, result);
			}
		}
		return select(BugReportPackage.Literals.REPORT__SUMMARY, BugReportPackage.Literals.REPORT__DESCRIPTION);
		
	}
	
	private Predicate<? super Diagnostic> select(final EStructuralFeature feature, final EStructuralFeature ... more) {
		// The immutable set drops duplicates, so a contributor listing summary or description
		// again changes nothing.
		final Set<EStructuralFeature> features = ImmutableSet.<EStructuralFeature>builder()
				.add(feature)
				.add(more)
				.build();
		return new Predicate<Diagnostic>() {
			@Override
			public boolean apply(Diagnostic diagnostic) {
				// A diagnostic passes only if one of its data entries is a Setting whose feature
				// is in the set; diagnostics with no data, or no Setting entries, are ignored.
				if (diagnostic.getData() != null && diagnostic.getData().size() > 0) {
					for (Object data : diagnostic.getData()) {
						if (data instanceof Setting) {
							Setting setting = (Setting)data;
							if (features.contains(setting.getEStructuralFeature())) {
								return true;
							}
						}
					}
				}
				return false;
			}
		};
	}
	
	private IModelValidationListener validationListener = new IModelValidationListener() {
		@Override
		public void handleModelValidation(Diagnostic diagnostic) {
			// All decorations are hidden first so that errors fixed since the last run disappear.
			removeErrorMessagesFromAll();
			int error = 0;
			for (Diagnostic d : Iterables.filter(diagnostic.getChildren(), getDiagnosticFilter())) {
				// The count is per decorated control: one diagnostic that is both a summary error
				// and matched by the contributor counts twice. Missing summary plus missing
				// description gives "2 errors detected".
				if (d.getCode() == BugReportValidator.SUMMARY_REQUIRED) {
					addErrorMessageTo(summaryText, d);
					error++;
				}
				if (d.getCode() == BugReportValidator.DESCRIPTION_REQUIRED) {
					addErrorMessageTo(descriptionText, d);
					error++;
				}
				IUIContributorDescriptor contributorDescriptor = IUIContributorRegistry.INSTANCE.getActiveUIContributorDescriptor();
				if (contributorDescriptor != null) {
					Control control = contributorDescriptor.getContributor().doHandleValidation(d);
					if (control != null) {
						addErrorMessageTo(control, d);
						error++;
					}
				}
			}
			// Only filtered diagnostics count, so errors on other features do not disable Submit
			// here; sendReport still refuses any error-severity diagnostic.
			if (error == 0) {
				setErrorMessage(null);
				submitButton.setEnabled(true);
			} else {
				if (error > 1) {
					setErrorMessage(error + " errors detected");
				} else {
					setErrorMessage("1 error detected");
				}
				submitButton.setEnabled(false);
			}
		}
	};

	private AdapterFactoryEditingDomain getEditingDomain() {
		return getDialogHelper().getEditingDomain();
	}
	
	/**
	 * Needs the helper to be initialized, which getDialogHelper ensures, so a report is always
	 * available after the first call.
	 */
	private Report getReport() {
		if (report == null) {
			report = getDialogHelper().getReport(); 
		}
		return report;
	}

	private DialogHelper getDialogHelper() {
		if (dialogHelper == null) {
			createModel(report);
		}
		return dialogHelper;
	}

	private void bind() {
		// Summary and description are bound both ways and update on every modification.
		getDialogHelper().getDataBindingContext().bindValue(
				WidgetProperties.text(SWT.Modify).observe(summaryText),
				EMFProperties.value(BugReportPackage.Literals.REPORT__SUMMARY)
						.observe(report));

		getDialogHelper().getDataBindingContext().bindValue(
				WidgetProperties.text(SWT.Modify).observe(descriptionText),
				EMFProperties
						.value(BugReportPackage.Literals.REPORT__DESCRIPTION)
						.observe(report));
		// The model-to-target strategy converts the OS object to text, replacing the text set in
		// createDialogArea; the target-to-model side keeps the default strategy.
		getDialogHelper().getDataBindingContext().bindValue(
				WidgetProperties.text(SWT.Modify).observe(osText),
				EMFProperties
						.value(BugReportPackage.Literals.REPORT__OS).observe(report),
				null, new UpdateValueStrategy().setConverter(new OSConverter()));
		getDialogHelper().getDataBindingContext().bindValue(
				WidgetProperties.text(SWT.Modify).observe(productText),
				EMFProperties
						.value(BugReportPackage.Literals.REPORT__PRODUCT)
						.observe(report), null, new UpdateValueStrategy().setConverter(new ProductConverter()));
		IUIContributorDescriptor contributorDescriptor = IUIContributorRegistry.INSTANCE.getActiveUIContributorDescriptor();
		if (contributorDescriptor != null) {
			// The contributor binds its own widgets against the same report and helper.
			contributorDescriptor.getContributor().bind(getDialogHelper(), report);
		}
	}

}
