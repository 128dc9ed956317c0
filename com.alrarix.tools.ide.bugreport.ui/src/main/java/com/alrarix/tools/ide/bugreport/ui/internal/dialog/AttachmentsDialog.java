/*
 * Shows the report's attachment list in a resizable dialog with a two-column table of source path
 * and target path. The user can add files chosen in an AttachmentSelectionDialog, remove selected
 * rows, or capture screenshots through the helper's screenshot window. A listener is registered on
 * that window while the buttons are built and removed in close. It saves each captured image to a
 * temporary PNG, adds it under the first free screenshotN.png name, and disables the capture
 * button while the window's shell is active. Every edit goes straight into
 * report.getAttachments(), after which the table is re-bound and refreshed.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.dialog;

import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportFactory;
import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.ui.internal.BugReportUIPlugin;
import com.alrarix.tools.ide.bugreport.ui.internal.utils.AttachmentSelectionDialog;
import com.alrarix.tools.utils.ui.screenshot.ScreenshotListenerAdapter;
import com.alrarix.tools.utils.ui.screenshot.ScreenshotTool;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class AttachmentsDialog extends TitleAreaDialog {

    /**
     * Taken from the helper, so edits made here change the helper's report directly, whichever
     * button closes the dialog.
     */
    Report report;
    DialogHelper dialogHelper;
    TableViewer viewer;
    Button addScreenshotButton;
    Button removeButton;
    /**
     * Created in configureShell. JFace calls that before creating the button bar, so the listener
     * exists when createButtonsForButtonBar registers it.
     */
    ScreenshotListener screenshotListener;

    protected AttachmentsDialog(Shell parentShell, DialogHelper helper) {
        super(parentShell);
        this.report = helper.getReport();
        this.dialogHelper = helper;
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // Adds SWT.RESIZE to whatever style is requested, instead of replacing that style.
        super.setShellStyle(newShellStyle | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Attachments Manager");
        screenshotListener = new ScreenshotListener();
    }

    @Override
    public void create() {
        // setTitle and setMessage need the title area, which exists only after super.create() has
        // built the contents.
        super.create();
        setTitle("Attachments");
        setMessage("Add/remove attachments or take a screenshot", IMessageProvider.NONE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setHelpAvailable(false);

        // Build Viewer
        viewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        createColumns(parent);

        final Table table = viewer.getTable();
        // The Remove button is enabled only while at least one row is selected. It is created
        // later, in createButtonsForButtonBar, so the null check covers events that arrive before
        // it exists.
        table.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (removeButton != null) {
                    TableItem[] selection = table.getSelection();
                    if (selection != null && selection.length > 0) {
                        removeButton.setEnabled(true);
                    } else {
                        removeButton.setEnabled(false);
                    }
                }
            }
        });

        GridData gridData = new GridData(503, 130);
        table.setLayoutData(gridData);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // viewer.getControl() is the same table, so this layout data is the one in effect: the
        // table fills the dialog area and grows with it.
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // The input is the report's own attachment list; ArrayContentProvider shows one row per
        // element.
        viewer.setInput(report.getAttachments());

        return parent;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.horizontalSpan = 4;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.RIGHT;
        parent.setLayoutData(gridData);

        // Dialog.buttonPressed acts only on the OK and Cancel ids, so the PROCEED, YES and NO ids
        // here only tell the buttons apart. Their actions come from the selection listeners added
        // below. This button shows an image instead of a label.
        addScreenshotButton = createButton(parent, IDialogConstants.PROCEED_ID, "", false);
        addScreenshotButton.setImage(BugReportUIPlugin.getDefault().getImageRegistry().get("capture"));
        addScreenshotButton.setToolTipText("Capture Screenshot");

        addScreenshotButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The window opens over this dialog's shell; captured images come back through
                // screenshotListener.
                dialogHelper.getScreenshotWindow().open(getShell());
            }
        });

        addScreenshotButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        // Paired with the removal in close(), so the listener does not stay on the helper's window
        // after this dialog is gone.
        dialogHelper.getScreenshotWindow().addScreenshotListener(screenshotListener);

        createButton(parent, IDialogConstants.YES_ID, "Add", false).addSelectionListener(
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addAttachment();
                    }
                });
        removeButton = createButton(parent, IDialogConstants.NO_ID, "Remove", false);
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeAttachments();
            }
        });
        // No row is selected when the dialog opens.
        removeButton.setEnabled(false);

        // Close is the default button. Cancel goes through close(), which removes the screenshot
        // listener.
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", true);
    }

    private void createColumns(Composite parent) {
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setWidth(400);
        col.getColumn().setText("Source Path");
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Attachment attachment = (Attachment) element;
                // The first column shows the absolute source path, while duplicate detection in
                // addAttachment(File, String) compares getSourcePath.
                return attachment.getAbsoluteSourcePath();
            }
        });

        col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setWidth(120);
        col.getColumn().setText("Target Path");
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Attachment attachment = (Attachment) element;
                return attachment.getTargetPath();
            }
        });
    }

    private void addAttachment() {
        AttachmentSelectionDialog dlg = new AttachmentSelectionDialog(getShell());
        // Cancelling the file chooser leaves the report unchanged.
        if (dlg.open() != Window.OK) {
            return;
        }

        for (File file : dlg.getFiles()) {
            // Null entries, missing paths and directories are skipped without any message.
            if (file == null || !file.exists() || !file.isFile()) {
                // If the path doesn't match an existing resource,
                // simply ignore it
                continue;
            }
            // Zero-length files are refused with an error dialog. The loop then continues with the
            // remaining files.
            if(file.length() == 0L) {
                ErrorDialog.openError(getShell(), "Attachment can not be empty",
                        "The attachment '" + file.getName() + "' is an empty file, and it is not allowed by the Jira server.",
                        new Status(IStatus.ERROR, "com.alrarix.tools.ide.bugreport.ui", "Attachment is empty."));
                continue;
            } else {
                String path = file.getPath();
                // The target path is the last path segment, e.g. "/tmp/logs/app.log" gives
                // "app.log". A path without a separator gives lastIndexOf -1, so the whole path is
                // used.
                addAttachment(file, path.substring(path.lastIndexOf(File.separator) + 1));
            }
        }
    }

    private void addAttachment(File file, String targetPath) {
        // Check to make sure that the file hasn't already been added
        for (Attachment a : report.getAttachments()) {
            if (file.getAbsolutePath().equals(a.getSourcePath())) {
                // simply display the already existing attachment in the list.
                viewer.setSelection(new StructuredSelection(a));
                return;
            }
        }

        BugReportFactory factory = BugReportPackage.eINSTANCE.getBugReportFactory();
        Attachment att = factory.createAttachment();
        att.setSourcePath(file.getAbsolutePath());
        att.setTargetPath(targetPath);

        List<Attachment> atts = report.getAttachments();
        // Adds to the report's list itself. setInput and refresh make the table redraw with the
        // new row, which is then selected.
        atts.add(att);
        viewer.setInput(atts);
        viewer.refresh();
        viewer.setSelection(new StructuredSelection(att));
    }

    private void removeAttachments() {
        TableItem[] items = viewer.getTable().getSelection();
        for (TableItem i : items) {
            // Each row's data is its Attachment, so that object is removed from the report list.
            report.getAttachments().remove(i.getData());
        }
        viewer.setInput(report.getAttachments());
        viewer.refresh();

        // The rebuilt table has no selection, so Remove is disabled again.
        removeButton.setEnabled(false);
    }

    @Override
    public boolean close() {
        // The listener is unregistered before the shell is disposed.
        dialogHelper.getScreenshotWindow().removeScreenshotListener(screenshotListener);
        return super.close();
    }

    private class ScreenshotListener extends ScreenshotListenerAdapter {

        @Override
        public void screenshotCaptured(Image image) {
            File f = null;

            try {
                // Saves screenshot to tmp folder
                // NOTE: the temp file is deleted on JVM shutdown
                f = File.createTempFile("screenshot", ".png");
                f.deleteOnExit();
                ScreenshotTool.saveScreenshot(getShell(), image, f);

                // The loop looks for the first target name not already in use. For example, if
                // screenshot1.png and screenshot2.png exist: pass one finds 1 and tries
                // screenshot2 (count becomes 3), pass two finds 2 and tries screenshot3, and pass
                // three finds no match, so screenshot3.png is used.
                String targetPath = "screenshot1.png";
                int count = 2;
                boolean found;
                do {
                    found = false;
                    for (Attachment a : report.getAttachments()) {
                        if (targetPath.equals(a.getTargetPath())) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        targetPath = NLS.bind("screenshot{0}.png", count++);
                    }

                } while (found);

                addAttachment(f, targetPath);
            } catch (IOException e) {
                // If saving fails, the partial temporary file is deleted and the failure is
                // logged; nothing is added to the report.
                if (f != null) {
                    f.delete();
                }
                BugReportUIPlugin.log("Failed to save screenshot.", e);
            }
        }

        @Override
        public void shellActivated(ShellEvent e) {
            // The capture button cannot be pressed while the screenshot window's shell is active.
            // It is re-enabled when that shell closes.
            addScreenshotButton.setEnabled(false);
        }

        @Override
        public void shellClosed(ShellEvent e) {
            addScreenshotButton.setEnabled(true);
        }
    }
}
