/*
 * Shows a titled "Reporter" form section with two text fields that edit the current report's
 * reporter name and e-mail through EMF edit data binding. createContents builds the widgets once,
 * and doSetFormInput rebinds them each time a new report is set. Both bindings follow the path
 * from the report's reporter reference to the reporter's own attribute, so they go through that
 * reference and the editing domain. When the input is null, the old bindings are disposed and the
 * fields are left unbound.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;

import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.databinding.IEMFValueProperty;
import org.eclipse.emf.databinding.edit.EMFEditProperties;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.databinding.swt.IWidgetValueProperty;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class ReporterSectionPart extends BaseSectionPart {
  private Text reporterText;
  private Text emailText;

  public ReporterSectionPart(Composite parent, EditorHelper editorHelper, int style) {
    // The title-bar and expanded flags are OR'd into whatever style the caller passes, so this
    // section always has a title bar and starts open.
    super(parent, editorHelper, style | ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
    this.getSection().setText("Reporter");
  }

  @Override
  protected void createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    this.getToolkit().adapt(composite);
    composite.setLayout(new GridLayout(2, false));
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.widthHint = 50; 
    composite.setLayoutData(gd);
    
    this.getToolkit().createLabel(composite, "Name:");
    reporterText = this.getToolkit().createText(composite, "", isReadOnly() ? SWT.READ_ONLY : SWT.NONE);
    // Each text field gets its own copy of gd instead of sharing the composite's instance, because
    // GridData keeps per-control cached sizes.
    reporterText.setLayoutData(GridDataFactory.copyData(gd));
    
    this.getToolkit().createLabel(composite, "E-mail:");
    emailText = this.getToolkit().createText(composite, "", isReadOnly() ? SWT.READ_ONLY : SWT.NONE);      
    emailText.setLayoutData(GridDataFactory.copyData(gd));
  }  
  
  @Override
  protected void doSetFormInput(EObject report) {
    // Old bindings are removed first so that setting a new input never leaves fields still wired
    // to the previous report.
    disposeBindings();
    super.doSetFormInput(report);
    if (report != null) {
      // Bind reporter name text
      IWidgetValueProperty prop = WidgetProperties.text(SWT.Modify);
      IEMFValueProperty reporterProp = EMFEditProperties.value(this.getEditingDomain(), FeaturePath.fromList(
            new EStructuralFeature[] {BugReportPackage.Literals.REPORT__REPORTER, BugReportPackage.Literals.REPORTER__NAME}));            
      // observeDetail(master) resolves the name path against whatever object master currently
      // holds, so the field follows master's changes.
      addBinding(getDataBindingContext().bindValue(prop.observe(reporterText), 
                                                   reporterProp.observeDetail(master)));
      // Bind reporter email text
      IEMFValueProperty emailProp = EMFEditProperties.value(this.getEditingDomain(), FeaturePath.fromList(
          new EStructuralFeature[] {BugReportPackage.Literals.REPORT__REPORTER, BugReportPackage.Literals.REPORTER__EMAIL}));            
      addBinding(getDataBindingContext().bindValue(prop.observe(emailText), 
                                                   emailProp.observeDetail(master)));      
    }
  }    
}
