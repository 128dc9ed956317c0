/*
 * Sets up a file selection dialog for choosing a bug report attachment. It fixes the title and
 * limits the choice to files only.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.utils;

import com.alrarix.tools.ide.bugreport.ui.internal.BugReportUIPlugin;
import com.alrarix.tools.utils.ui.dialogs.FileSelectionAdvancedDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Attachment selection dialog 
 */
public class AttachmentSelectionDialog extends FileSelectionAdvancedDialog {

    public AttachmentSelectionDialog(Shell parent) {
        // Both the plugin instance and this class's fully qualified name go to the base dialog, so
        // every instance passes the same identifier.
        super(
        	parent, 
        	BugReportUIPlugin.getDefault(),
        	AttachmentSelectionDialog.class.getName());
        setTitle("Select attachment"); //$NON-NLS-1$
        setFileOnly(true);
    }

}
