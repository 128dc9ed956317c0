/*
 * The dialog fields the test adapter contributes: a "Title" text bound to the report's summary.
 * createContents must run before bind, which observes that text. The binding works both ways, so
 * typing the title sets the summary. doHandleValidation directs code 1 diagnostics to the title,
 * and getDiagnosticFilter names the summary feature.
 */
package com.alrarix.tools.ide.bugreport.ui.tests;

import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.ui.internal.contributor.IUIContributor;
import com.alrarix.tools.ide.bugreport.ui.internal.dialog.DialogHelper;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.databinding.EMFProperties;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** The dialog fields of the test adapter: the summary under the tracker's name, "Title". */
public class TestUIContributor implements IUIContributor {
	/**
	 * Null until createContents runs.
	 */
	private Text title;

	public void createContents(Composite parent) {
		new Label(parent, SWT.NONE).setText("Title:");
		title = new Text(parent, SWT.BORDER);
		title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public void bind(DialogHelper helper, Report report) {
		helper.getDataBindingContext().bindValue(WidgetProperties.text(SWT.Modify).observe(title),
				EMFProperties.value(Literals.REPORT__SUMMARY).observe(report));
	}

	public Control doHandleValidation(Diagnostic diagnostic) {
		// Code 1 is the blank summary diagnostic; any other code gives null.
		return diagnostic.getCode() == 1 ? title : null;
	}

	public EStructuralFeature[] getDiagnosticFilter() {
		return new EStructuralFeature[] { Literals.REPORT__SUMMARY };
	}
}
