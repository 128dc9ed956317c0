/*
 * Base class for editor form sections over a Report. The constructor sets up the section and calls
 * the subclass's createContents before the subclass constructor body and field initializers run.
 * setFormInput stores the report and pushes it into master, which subclasses observe for their
 * bindings. handleValidation passes the diagnostic's direct children through getDiagnosticFilter
 * and reports each match to the part container's message manager. Bindings registered with
 * addBinding are disposed together with the part.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;
import com.alrarix.tools.ide.bugreport.ui.internal.validation.MessageStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.databinding.EMFDataBindingContext;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class BaseSectionPart extends SectionPart {

	private EditorHelper editorHelper;

	private Report report;

	private final List<Binding> bindings = new ArrayList<Binding>();

	protected final IObservableValue master = new WritableValue();

	public BaseSectionPart(Composite parent, EditorHelper editorHelper, int style) {
		super(parent, editorHelper.getToolkit(), style);
		this.editorHelper = editorHelper;
		// initSection must run first, because it creates the client composite that createContents
		// fills. getReport is still null at this point, since the form input arrives later.
		initSection(getSection());
		createContents((Composite) getSection().getClient());
	}

	protected boolean isReadOnly() {
		return getEditorHelper().isReadOnly();
	}

	protected void initSection(Section section) {
		section.setLayout(new GridLayout());
		section.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL));
		section.setClient(createSectionClient(section));
	}

	protected Composite createSectionClient(Section section) {
		Composite composite = new Composite(section, SWT.NONE);
		getToolkit().adapt(composite);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return composite;
	}

	@Override
	public void dispose() {
		disposeBindings();
		super.dispose();
	}

	protected IPartContainer getPartContainer() {
		return (IPartContainer) getManagedForm().getContainer();
	}

	public EMFDataBindingContext getDataBindingContext() {
		return editorHelper.getDataBindingContext();
	}

	public EditingDomain getEditingDomain() {
		return editorHelper.getEditingDomain();
	}

	protected FormToolkit getToolkit() {
		return editorHelper.getToolkit();
	}

	protected EditorHelper getEditorHelper() {
		return editorHelper;
	}

	protected Report getReport() {
		return report;
	}

	protected abstract void createContents(Composite parent);

	@Override
	public final boolean setFormInput(Object input) {
		// The method is final so subclasses override doSetFormInput instead. Returning false tells
		// the managed form that this part did not select and reveal the input.
		report = (Report) input;
		doSetFormInput(report);
		return false;
	}

	protected void doSetFormInput(EObject report) {
		// Setting master updates every observable derived from it with observeDetail, such as the
		// attachments table input.
		master.setValue(report);
	}

	protected final void addBinding(Binding binding) {
		bindings.add(binding);
	}

	protected final void disposeBindings() {
		for (Binding binding : bindings) {
			binding.dispose();
		}
		// The list is cleared so a later call does not dispose the same bindings twice.
		bindings.clear();
	}

	public Predicate<? super Diagnostic> getDiagnosticFilter() {
		// By default no diagnostic matches, so a section that does not override this shows no
		// validation messages.
		return Predicates.alwaysFalse();
	}

	/**
	 * Matches a diagnostic when any object in its data list is an instance of eclass. A diagnostic
	 * with null or empty data never matches.
	 */
	protected Predicate<? super Diagnostic> select(final EClass eclass) {
		return new Predicate<Diagnostic>() {
			@Override
			public boolean apply(Diagnostic diagnostic) {
				if (diagnostic.getData() != null && diagnostic.getData().size() > 0) {
					for (Object data : diagnostic.getData()) {
						if (eclass.isInstance(data)) {
							return true;
						}
					}
				}
				return false;
			}
		};
	}

	protected Predicate<? super Diagnostic> select(EStructuralFeature feature, EStructuralFeature... more) {
		// The feature set is built once, when the predicate is created. A diagnostic matches when
		// its data holds a Setting for any of these features.
		final Set<EStructuralFeature> features = ImmutableSet.<EStructuralFeature> builder().add(feature).add(more).build();
		return new Predicate<Diagnostic>() {
			@Override
			public boolean apply(Diagnostic diagnostic) {
				if (diagnostic.getData() != null && diagnostic.getData().size() > 0) {
					for (Object data : diagnostic.getData()) {
						if (data instanceof EStructuralFeature.Setting
								&& features.contains(((EStructuralFeature.Setting) data).getEStructuralFeature())) {
							return true;
						}
					}
				}
				return false;
			}
		};
	}

	public final void handleValidation(Diagnostic diagnostic) {
		// Only the direct children are filtered and handled; the root diagnostic and deeper
		// descendants are not.
		for (Diagnostic child : Iterables.filter(diagnostic.getChildren(), getDiagnosticFilter())) {
			doHandleValidation(child);
		}
	}

	protected void doHandleValidation(Diagnostic diagnostic) {
		addMessage(diagnostic, null);
	}

	/**
	 * The diagnostic itself is the message key. A non-null control attaches the message to that
	 * control; otherwise it goes to the form as a whole, with severity converted through
	 * MessageStatus.
	 */
	protected void addMessage(Diagnostic diagnostic, Control control) {
		if (control == null) {
			getPartContainer().getMessageManager().addMessage(diagnostic, diagnostic.getMessage(),
					diagnostic.getData(), MessageStatus.convertStatusSeverityToMessageType(diagnostic.getSeverity()));
		} else {
			getPartContainer().getMessageManager().addMessage(diagnostic, diagnostic.getMessage(),
					diagnostic.getData(), MessageStatus.convertStatusSeverityToMessageType(diagnostic.getSeverity()), control);
		}
	}
}
