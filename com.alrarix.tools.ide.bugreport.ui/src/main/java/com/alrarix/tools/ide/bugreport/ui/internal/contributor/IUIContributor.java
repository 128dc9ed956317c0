/*
 * Declares a UI section that plugs into the bug report dialog. An implementation builds its
 * widgets under a parent, is bound to a dialog helper and a report, maps a validation diagnostic
 * to a control, and returns an array of structural features as a diagnostic filter.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.contributor;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.ui.internal.dialog.DialogHelper;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IUIContributor {

    void createContents(Composite parent);
    
    void bind(DialogHelper helper, Report report);
    
    Control doHandleValidation(Diagnostic diagnostic);
    
    EStructuralFeature[] getDiagnosticFilter();
}
