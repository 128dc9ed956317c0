/*
 * Builds the Details section, a two-column grid of labels and text fields for the report's
 * summary, operating system and product. Only the summary can be edited, and only when the part is
 * not read-only; its label then gains " *". OS and product fields are always read-only and get
 * their text from the model through OSConverter and ProductConverter. createContents builds every
 * widget before calling bind, and validation diagnostics on the summary feature are shown on the
 * summary field.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.google.common.base.Predicate;
import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.converters.OSConverter;
import com.alrarix.tools.ide.bugreport.converters.ProductConverter;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;

import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.databinding.IEMFValueProperty;
import org.eclipse.emf.databinding.edit.EMFEditProperties;
import org.eclipse.jface.databinding.swt.IWidgetValueProperty;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class DetailsSectionPart extends BaseSectionPart {

    private Text summaryText;
    private Text osText;
    private Text productText;

    public DetailsSectionPart(Composite parent, EditorHelper editorHelper, int style) {
        super(parent, editorHelper, style | ExpandableComposite.TITLE_BAR
                | ExpandableComposite.EXPANDED);
        getSection().setText("Details");
    }

    @Override
    protected void createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        getToolkit().adapt(composite);
        // Two columns, not of equal width: labels in the first, fields in the second, filled row
        // by row in creation order.
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        getToolkit().createLabel(composite,
                "Summary:" + (isReadOnly() ? "" : " *"));
        summaryText = getToolkit().createText(composite, "", isReadOnly() ? SWT.READ_ONLY : SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // A 50 pixel width hint keeps long values from widening the grid; FILL_HORIZONTAL still
        // stretches the field.
        gd.widthHint = 50;
        summaryText.setLayoutData(gd);

        getToolkit().createLabel(composite, "Operating System:");
        osText = getToolkit().createText(composite, "", SWT.READ_ONLY);
        // copyData gives each field its own GridData, as SWT layout data objects are not meant to
        // be shared between controls.
        osText.setLayoutData(GridDataFactory.copyData(gd));

        getToolkit().createLabel(composite, "Product:");
        productText = getToolkit().createText(composite, "", SWT.READ_ONLY);
        productText.setLayoutData(GridDataFactory.copyData(gd));

        bind();
    }


    private void bind() {
        IWidgetValueProperty textProp = WidgetProperties.text(SWT.Modify);
        // The event-less text property is used only for the two read-only fields, whose text comes
        // from the model.
        IWidgetValueProperty labelProp = WidgetProperties.text();

        IEMFValueProperty summaryProp = EMFEditProperties.value(getEditingDomain(), Literals.REPORT__SUMMARY);
        // A plain strategy with no converter, used for widget-to-model; the null one for
        // model-to-widget means default behaviour, so the summary updates both ways.
        UpdateValueStrategy summaryStrategyTM = new UpdateValueStrategy();
        addBinding(getDataBindingContext().bindValue(textProp.observe(summaryText),
                summaryProp.observeDetail(master), summaryStrategyTM, null));

        // The model-to-widget direction runs the report's OS value through OSConverter before it
        // is shown. The field is read-only, so it cannot be typed into.
        UpdateValueStrategy osStrategyMT = new UpdateValueStrategy();
        osStrategyMT.setConverter(new OSConverter());
        IEMFValueProperty osProp = EMFEditProperties.value(getEditingDomain(), Literals.REPORT__OS);
        addBinding(getDataBindingContext().bindValue(labelProp.observe(osText),
                osProp.observeDetail(master), null, osStrategyMT));

        UpdateValueStrategy productStrategyMT = new UpdateValueStrategy();
        // Same pattern as the OS field, with ProductConverter turning the report's product into
        // display text.
        productStrategyMT.setConverter(new ProductConverter());
        IEMFValueProperty productProp = EMFEditProperties.value(getEditingDomain(), Literals.REPORT__PRODUCT);
        addBinding(getDataBindingContext().bindValue(labelProp.observe(productText),
                productProp.observeDetail(master), null, productStrategyMT));
    }

    @Override
    public Predicate<? super Diagnostic> getDiagnosticFilter() {
        return select(BugReportPackage.Literals.REPORT__SUMMARY);
    }

    @Override
    public void doHandleValidation(Diagnostic diagnostic) {
        addMessage(diagnostic, summaryText);
    }

}
