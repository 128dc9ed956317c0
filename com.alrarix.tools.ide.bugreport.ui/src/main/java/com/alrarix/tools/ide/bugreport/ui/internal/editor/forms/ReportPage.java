/*
 * Builds the main report page as a grid of two equal-width columns. Details and Reporter sections
 * sit side by side, then the Description section spans both columns below them. An Error section
 * spanning both columns follows only if the report's error is not blank when the page content is
 * built. Each section is registered with the managed form as a part.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.alrarix.tools.ide.bugreport.ui.internal.editor.BugReportEditor;
import com.alrarix.tools.utils.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;

public class ReportPage extends AbstractFormPage {

    public static final String ID = "report";

    public ReportPage(BugReportEditor editor) {
        super(editor, ID, "Bug Report");
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        Composite composite = new Composite(managedForm.getForm().getBody(), SWT.NONE);
        getToolkit().adapt(composite);

        // true makes the two columns equal in width, with 15 pixel gaps between cells in both
        // directions.
        GridLayout layout = new GridLayout(2, true);
        layout.verticalSpacing = 15;
        layout.horizontalSpacing = 15;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        DetailsSectionPart detailsSectionPart = new DetailsSectionPart(composite, getEditorHelper(), 0);
        managedForm.addPart(detailsSectionPart);

        ReporterSectionPart reporterSectionPart = new ReporterSectionPart(composite, getEditorHelper(), 0);
        managedForm.addPart(reporterSectionPart);

        DescriptionSectionPart descriptionSectionPart = new DescriptionSectionPart(composite, getEditorHelper(), 0);
        // The span is set on the GridData the section installed in initSection, so its FILL_BOTH
        // is kept; the cast relies on that data being a GridData.
        GridData gd = (GridData) descriptionSectionPart.getSection().getLayoutData();
        gd.horizontalSpan = 2;
        descriptionSectionPart.getSection().setLayoutData(gd);
        managedForm.addPart(descriptionSectionPart);

        // the error section is only shown when the report carries an error
        if (!StringUtil.isBlank(getReport().getError())) {
            // The check runs only while the content is built, so an error set later does not add
            // the section.
            ErrorSectionPart errorSectionPart = new ErrorSectionPart(composite, getEditorHelper(), 0);
            gd = (GridData) errorSectionPart.getSection().getLayoutData();
            gd.horizontalSpan = 2;
            errorSectionPart.getSection().setLayoutData(gd);
            managedForm.addPart(errorSectionPart);
        }
    }

}
