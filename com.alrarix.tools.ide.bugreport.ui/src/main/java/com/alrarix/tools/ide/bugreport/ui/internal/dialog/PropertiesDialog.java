/*
 * Lists the report's properties in a three-column table and lets the user delete selected ones
 * from the report's own property list. The table's input is report.getProperties() itself, so a
 * removal edits that list and a refresh redraws the rows. The Remove button is enabled only while
 * rows are selected, and it is disabled again after each removal. Close is the default button and
 * cancels the dialog.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.dialog;

import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.Report;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Shows the properties of the report, and removes those the user does not want to send.
 */
public class PropertiesDialog extends TitleAreaDialog {

    /**
     * Taken from the helper in the constructor; removals act on its property list directly.
     */
    Report report;
    TableViewer viewer;
    Button removeButton;

    public PropertiesDialog(Shell parentShell, DialogHelper helper) {
        super(parentShell);
        this.report = helper.getReport();
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // Adds RESIZE to whatever style the superclass asks for, so the user can resize the
        // dialog; the table takes the extra room through its GridData.
        super.setShellStyle(newShellStyle | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Properties Manager");
    }

    @Override
    public void create() {
        // The title and message are set only after super.create(), because that call builds the
        // title area they go into.
        super.create();
        setTitle("Properties");
        setMessage(DialogHelper.PROPS_TOOLTIP, IMessageProvider.NONE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setHelpAvailable(false);

        // MULTI lets several properties be removed at once; FULL_SELECTION selects whole rows.
        viewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        createColumn("Name", 180, Literals.PROPERTY__NAME);
        createColumn("Value", 260, Literals.PROPERTY__VALUE);
        createColumn("Type", 80, Literals.PROPERTY__TYPE);

        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        // removeButton is created later, in createButtonsForButtonBar, but this listener runs only
        // on user selection, after the button bar exists.
        table.addListener(SWT.Selection, event -> removeButton.setEnabled(table.getSelectionCount() > 0));

        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // ArrayContentProvider accepts a collection, so the live list serves as input without
        // copying.
        viewer.setInput(report.getProperties());

        return parent;
    }

    private void createColumn(String title, int width, final EAttribute attribute) {
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setWidth(width);
        col.getColumn().setText(title);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // String.valueOf shows an unset attribute as the text "null" instead of failing.
                return String.valueOf(((EObject) element).eGet(attribute));
            }
        });
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // NO_ID is not OK_ID or CANCEL_ID, so JFace's default buttonPressed does nothing with it
        // and the dialog stays open.
        removeButton = createButton(parent, IDialogConstants.NO_ID, "Remove", false);
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeProperties();
            }
        });
        removeButton.setEnabled(false);

        // CANCEL_ID closes the dialog through cancelPressed; being the default button, Enter does
        // the same.
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", true);
    }

    private void removeProperties() {
        // The selected elements are the list's own objects, because the list is the viewer input,
        // so removeAll finds them.
        report.getProperties().removeAll(((IStructuredSelection) viewer.getSelection()).toList());
        viewer.refresh();

        // SWT sends no Selection event when the refresh drops the selection, so the table listener
        // cannot disable the button; it is disabled here instead.
        removeButton.setEnabled(false);
    }
}
