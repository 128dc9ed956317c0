/*
 * Builds a titled, expanded Error section with one scrolling, wrapping text area bound to the
 * report's error feature. The area is always read-only, unlike the description, whatever the
 * part's mode. ReportPage creates this part only when the report's error is not blank. The widget
 * is created before bind, and diagnostics on the error feature are shown on it.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.google.common.base.Predicate;
import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.databinding.IEMFValueProperty;
import org.eclipse.emf.databinding.edit.EMFEditProperties;
import org.eclipse.jface.databinding.swt.IWidgetValueProperty;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

public class ErrorSectionPart extends BaseSectionPart {

    private Text errorText;

    public ErrorSectionPart(Composite parent, EditorHelper editorHelper, int style) {
        // TITLE_BAR and EXPANDED are OR-ed onto the caller's style, so the section always shows
        // its title and starts open.
        super(parent, editorHelper, style | ExpandableComposite.TITLE_BAR
                | ExpandableComposite.EXPANDED);
        Section section = getSection();
        section.setText("Error");
    }

    @Override
    protected void initSection(Section section) {
        super.initSection(section);
        // ReportPage reads this GridData back to make the section span both columns.
        section.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    protected void createContents(Composite parent) {
        // READ_ONLY is set always, unlike DescriptionSectionPart, which uses it only in read-only
        // mode.
        errorText = getToolkit().createText(parent, "", SWT.V_SCROLL
                | SWT.WRAP | SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.minimumWidth = 100;
        gd.widthHint = 100;
        gd.minimumHeight = 50;
        gd.heightHint = 50;
        errorText.setLayoutData(gd);

        bind();
    }

    private void bind() {
        IWidgetValueProperty prop = WidgetProperties.text(SWT.Modify);
        IEMFValueProperty errorProp = EMFEditProperties.value(getEditingDomain(),
                Literals.REPORT__ERROR);
        // Default strategies on both sides; since the widget cannot be edited, changes in practice
        // flow from the report to the text.
        addBinding(getDataBindingContext().bindValue(prop.observe(errorText),
                errorProp.observeDetail(master), null, null));
    }

    @Override
    public Predicate<? super Diagnostic> getDiagnosticFilter() {
        return select(BugReportPackage.Literals.REPORT__ERROR);
    }

    @Override
    public void doHandleValidation(Diagnostic diagnostic) {
        addMessage(diagnostic, errorText);
    }

}
