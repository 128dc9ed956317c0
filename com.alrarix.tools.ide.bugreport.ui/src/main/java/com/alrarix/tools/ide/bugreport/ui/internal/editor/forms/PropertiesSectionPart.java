/*
 * Shows the report's properties in a three-column table of name, value and type, bound live to the
 * report's properties list, with Add and Remove buttons beside it only when the part is editable.
 * Add opens a dialog that rejects an empty name, a name already present and an empty value, then
 * creates a property of type USER. Adds and removals run as commands on the editing domain's
 * command stack; the table is never changed directly but refreshes from the bound model. Remove is
 * enabled only while rows are selected.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.alrarix.tools.ide.bugreport.BugReportFactory;
import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.Property;
import com.alrarix.tools.ide.bugreport.PropertyType;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.databinding.edit.EMFEditProperties;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.jface.databinding.viewers.ViewerSupport;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

public class PropertiesSectionPart extends BaseSectionPart {

    private TableViewer viewer;
    private TableViewerColumn nameColumn;
    private TableViewerColumn valueColumn;
    private TableViewerColumn typeColumn;
    /**
     * Both buttons are created only when the part is editable and stay null in read-only mode.
     */
    private Button addButton;
    private Button removeButton;

    public PropertiesSectionPart(Composite parent, EditorHelper editorHelper, int style) {
        // NO_TITLE removes the title bar, and the text is set empty to match.
        super(parent, editorHelper, style | ExpandableComposite.NO_TITLE);
        Section section = getSection();
        section.setText("");
    }

    @Override
    protected void initSection(Section section) {
        super.initSection(section);
        section.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    protected Composite createSectionClient(Section section) {
        Composite composite = super.createSectionClient(section);
        // Two columns: the table composite in the first, the button column in the second; in
        // read-only mode only the first is filled.
        composite.setLayout(new GridLayout(2, false));
        return composite;
    }

    @Override
    protected void createContents(Composite parent) {
        // The table gets its own composite because TableColumnLayout must be the layout of the
        // table's parent, and that parent should hold only the table.
        Composite tableComposite = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.minimumWidth = 100;
        gd.widthHint = 100;
        gd.minimumHeight = 50;
        gd.heightHint = 50;
        tableComposite.setLayoutData(gd);

        // MULTI lets several rows be selected so removeProperties can remove them in one command.
        viewer = new TableViewer(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | (isReadOnly() ? SWT.READ_ONLY : SWT.NONE));
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);

        TableColumnLayout tableColumnLayout = new TableColumnLayout();

        nameColumn = new TableViewerColumn(viewer, SWT.NONE);
        nameColumn.getColumn().setText("Name");
        // Weights 2, 2 and 1 split the width 40%, 40% and 20% across name, value and type.
        tableColumnLayout.setColumnData(nameColumn.getColumn(),
                new ColumnWeightData(2));

        valueColumn = new TableViewerColumn(viewer, SWT.NONE);
        valueColumn.getColumn().setText("Value");
        tableColumnLayout.setColumnData(valueColumn.getColumn(),
                new ColumnWeightData(2));

        typeColumn = new TableViewerColumn(viewer, SWT.NONE);
        typeColumn.getColumn().setText("Type");
        tableColumnLayout.setColumnData(typeColumn.getColumn(),
                new ColumnWeightData(1));

        tableComposite.setLayout(tableColumnLayout);

        // The listener and buttons exist only when editable, since updateButtons dereferences
        // removeButton.
        if (!isReadOnly()) {
            viewer.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    updateButtons();
                }
            });

            Composite buttonsComposite = new Composite(parent, SWT.NONE);
            getToolkit().adapt(buttonsComposite);

            GridLayout layout = new GridLayout();
            // Zero margins keep the buttons aligned with the table's top edge.
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            buttonsComposite.setLayout(layout);
            buttonsComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

            addButton = getToolkit().createButton(buttonsComposite, "Add...", SWT.PUSH);
            addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            addButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    addProperty();
                }
            });

            removeButton = getToolkit().createButton(buttonsComposite, "Remove", SWT.PUSH);
            removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            removeButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    removeProperties();
                }
            });

            // No row is selected yet, so Remove starts disabled.
            updateButtons();
        }

        // Binding runs in both modes, after the viewer and its three columns exist.
        bind();
    }

    private void bind() {
        IListProperty prop = EMFEditProperties.list(getEditingDomain(), Literals.REPORT__PROPERTIES);
        // ViewerSupport.bind gives the viewer content and label providers: each list element
        // becomes a row, and the three value properties give the column texts in order, which must
        // match the column order above.
        ViewerSupport.bind(viewer, prop.observeDetail(master),
                new IValueProperty[] {EMFEditProperties.value(getEditingDomain(), Literals.PROPERTY__NAME),
                EMFEditProperties.value(getEditingDomain(), Literals.PROPERTY__VALUE),
                EMFEditProperties.value(getEditingDomain(), Literals.PROPERTY__TYPE)});
    }

    private void updateButtons() {
        // Enabled exactly when at least one row is selected.
        removeButton.setEnabled(!viewer.getSelection().isEmpty());
    }

    private void addProperty() {
        // The dialog collects existing names when it is constructed, so duplicates are checked
        // against the list as it was when Add was pressed.
        AddPropertyDialog dialog = new AddPropertyDialog(getSection().getShell());

        // Cancel or closing the dialog leaves the report untouched.
        if (dialog.open() == Window.OK) {
            Property property = BugReportFactory.eINSTANCE.createProperty();
            property.setName(dialog.getName());
            property.setValue(dialog.getValue());
            property.setType(PropertyType.USER);

            // AddCommand without an index appends the property at the end; running it on the
            // command stack rather than changing the list directly makes it undoable.
            Command command = AddCommand.create(getEditingDomain(), getReport(),
                    BugReportPackage.eINSTANCE.getReport_Properties(),
                    property);
            getEditingDomain().getCommandStack().execute(command);
        }
    }

    private void removeProperties() {
        // The rows are the bound list's own elements, so the selected objects can be handed
        // straight to RemoveCommand.
        Object[] properties = ((IStructuredSelection) viewer.getSelection()).toArray();
        Command command = RemoveCommand.create(getEditingDomain(), getReport(),
                BugReportPackage.eINSTANCE.getReport_Properties(),
                Arrays.asList(properties));
        getEditingDomain().getCommandStack().execute(command);
    }

    /**
     * Dialog asking for a name and value; OK is enabled only while both pass the checks in
     * modifyText.
     */
    private class AddPropertyDialog extends TitleAreaDialog implements ModifyListener {

        private String name;
        private String value;
        private Text nameText;
        private Text valueText;
        /**
         * Names of the report's properties when the dialog was built; matching is exact and
         * case-sensitive on the trimmed name.
         */
        private Set<String> existingProperties;

        public AddPropertyDialog(Shell parentShell) {
            super(parentShell);
            setHelpAvailable(false);
            existingProperties = new HashSet<String>();
            for (Property property: getReport().getProperties()) {
                existingProperties.add(property.getName());
            }
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            super.createButtonsForButtonBar(parent);
            // Both fields start empty, so OK starts disabled; only setErrorMessage enables it
            // later.
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            setTitle("Add Property");
            setMessage("Enter a property name and value.");

            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));
            composite.setLayout(new GridLayout(2, false));

            (new Label(composite, SWT.NONE)).setText("Name:");
            nameText = new Text(composite, SWT.BORDER);
            nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // Both fields share this listener, so a change to either one re-checks both.
            nameText.addModifyListener(this);

            (new Label(composite, SWT.NONE)).setText("Value:");
            valueText = new Text(composite, SWT.BORDER);
            valueText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            valueText.addModifyListener(this);

            return composite;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public void modifyText(ModifyEvent e) {
            // The trimmed texts are stored on every change, so getName and getValue return what
            // was last typed, e.g. "  build  " becomes "build".
            name = nameText.getText().trim();
            value = valueText.getText().trim();

            String message = null;
            // Checks run in order and the first failure wins; e.g. an empty name with an empty
            // value gives "Specify a name.", and a new name with an empty value gives "Specify a
            // value.".
            if (name == null || name.length() == 0) {
                message = "Specify a name.";
            } else if (existingProperties.contains(name)) {
                message = "A property with this name already exists.";
            } else if (value.length() == 0) {
                message = "Specify a value.";
            }

            // The prompt is cleared so the error, or nothing once input is valid, replaces it.
            setMessage(null);
            setErrorMessage(message);
        }

        @Override
        public void setErrorMessage(String newErrorMessage) {
            super.setErrorMessage(newErrorMessage);
            // Each error-message change also sets OK: enabled exactly when the message is null.
            getButton(IDialogConstants.OK_ID).setEnabled(newErrorMessage == null);
        }

    }
}
