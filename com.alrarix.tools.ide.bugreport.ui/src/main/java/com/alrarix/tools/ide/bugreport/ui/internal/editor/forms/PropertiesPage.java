/*
 * Editor page with one table section for the report's properties, whose tab name reads "Properties
 * (n)", n being the current property count. The name is set when the form content is built and
 * again on every notification for the report's properties feature. That listener is held in a
 * registration that dispose removes.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.BugReportEditor;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker.Registration;
import com.alrarix.tools.utils.collect.Block;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;

public class PropertiesPage extends AbstractFormPage {

    public static final String ID = "properties";

    /**
     * Stays null until createFormContent runs.
     */
    private Registration titleReg;

    public PropertiesPage(BugReportEditor editor) {
        super(editor, ID, "Properties");
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        Composite composite = new Composite(managedForm.getForm().getBody(), SWT.NONE);
        getToolkit().adapt(composite);
        // A single-column grid, so the one section fills the form body.
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        PropertiesSectionPart part = new PropertiesSectionPart(composite, getEditorHelper(), 0);
        managedForm.addPart(part);


        // Set before registering, so the name is right even if no change ever arrives.
        setPartName(computeTitle());
        // keep the page title's property count in sync with the report
        titleReg = NotificationBroker.on(getReport())
                .register(new Block<Notification>() {

                    @Override
                    public void apply(Notification input) {
                        setPartName(computeTitle());
                    }}, Literals.REPORT__PROPERTIES)
                .register();
    }

    private String computeTitle() {
        // Example: a report with three properties gives "Properties (3)".
        return String.format("Properties (%d)", getReport().getProperties().size());
    }

    @Override
    public void dispose() {
        // the form content is created lazily, so the registration may not exist
        if (titleReg != null) {
            titleReg.unregister();
        }
        super.dispose();
    }


}
