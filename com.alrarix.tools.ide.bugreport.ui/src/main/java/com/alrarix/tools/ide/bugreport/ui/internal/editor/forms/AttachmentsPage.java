/*
 * Shows one AttachmentsSectionPart filling the form body and keeps the page title in the form
 * "Attachments (n)", where n is the report's current attachment count. A NotificationBroker
 * registration on the report's attachments feature recomputes the title on each notification, and
 * dispose releases that registration.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.BugReportEditor;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker;
import com.alrarix.tools.utils.collect.Block;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;

/**
 * Editor page for the attachments form.
 */
public class AttachmentsPage
        extends AbstractFormPage {

    public static final String ID = "attachments";

    /**
     * Set only once createFormContent has run.
     */
    private NotificationBroker.Registration titleReg;

    public AttachmentsPage(BugReportEditor editor) {
        super(editor, ID, "Attachments");
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        // Runs first to build the heading, the toolbar and the GridLayout body that the GridData
        // below depends on.
        super.createFormContent(managedForm);

        Composite composite = new Composite(managedForm.getForm().getBody(), SWT.NONE);
        getToolkit().adapt(composite);
        composite.setLayout(new GridLayout());
        // Fills and grabs space in both directions, so the section takes up the whole body.
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL));
        managedForm.addPart(new AttachmentsSectionPart(composite, getEditorHelper(), 0));

        // The title is set here for the current count, for example "Attachments (3)" with three
        // attachments; the registration below keeps it updated on later notifications.
        setPartName(computeTitle());
        titleReg = NotificationBroker.on(getReport()).register(new Block<Notification>() {
            @Override
            public void apply(Notification input) {
                setPartName(computeTitle());
            }
        }, BugReportPackage.Literals.REPORT__ATTACHMENTS).register();
    }

    /**
     * Counts the report's attachments at call time; an empty list gives "Attachments (0)".
     */
    private String computeTitle() {
        return String.format("Attachments (%d)", getReport().getAttachments().size());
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
