/*
 * Builds a titled, expanded section holding one scrolling, wrapping text area, bound both ways to
 * the report's description through the editing domain, so typing changes the model. The
 * constructor adds its styles to the caller's. createContents creates the widget and only then
 * binds it. Validation diagnostics selected for the description feature are attached to that same
 * text area.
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

public class DescriptionSectionPart extends BaseSectionPart {

    private Text descriptionText;

    public DescriptionSectionPart(Composite parent, EditorHelper editorHelper, int style) {
        // The caller's style bits are kept and OR-ed with TITLE_BAR and EXPANDED, so the section
        // always has a title bar and starts open.
        super(parent, editorHelper, style | ExpandableComposite.TITLE_BAR
                | ExpandableComposite.EXPANDED);
        Section section = getSection();
        section.setText("Description");
    }

    @Override
    protected void initSection(Section section) {
        super.initSection(section);
        // ReportPage reads this GridData back to span two columns, so it has to stay a GridData.
        section.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    protected void createContents(Composite parent) {
        // When the part is read-only the text gets SWT.READ_ONLY; otherwise SWT.NONE adds no bits.
        descriptionText = getToolkit().createText(parent, "", SWT.V_SCROLL
                | SWT.WRAP | (isReadOnly() ? SWT.READ_ONLY : SWT.NONE));
        GridData gd = new GridData(GridData.FILL_BOTH);
        // A 100 by 50 pixel hint and minimum keep a long description from inflating the preferred
        // size, while FILL_BOTH still stretches the area to the space available.
        gd.minimumWidth = 100;
        gd.widthHint = 100;
        gd.minimumHeight = 50;
        gd.heightHint = 50;
        descriptionText.setLayoutData(gd);

        bind();
    }

    private void bind() {
        // SWT.Modify sends every keystroke to the model, not only on focus loss.
        IWidgetValueProperty prop = WidgetProperties.text(SWT.Modify);
        IEMFValueProperty descProp = EMFEditProperties.value(getEditingDomain(),
                Literals.REPORT__DESCRIPTION);
        // The two null strategies mean default updates in both directions, and
        // observeDetail(master) follows whichever report the master observable currently holds.
        addBinding(getDataBindingContext().bindValue(prop.observe(descriptionText),
                descProp.observeDetail(master), null, null));
    }

    @Override
    public Predicate<? super Diagnostic> getDiagnosticFilter() {
        return select(BugReportPackage.Literals.REPORT__DESCRIPTION);
    }

    @Override
    public void doHandleValidation(Diagnostic diagnostic) {
        addMessage(diagnostic, descriptionText);
    }

}
