/*
 * Base validator bound to one SWT control, whose subclasses report results as a MessageStatus that
 * carries that control.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.validation;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Control;

public abstract class ControlValidator implements IValidator {

    private final Control control;

    public ControlValidator(Control control) {
        this.control = control;
    }

    /**
     * Final, so every caller of validate gets the subclass's doValidate result.
     */
    @Override
    public final IStatus validate(Object value) {
        return doValidate(value);
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    abstract MessageStatus doValidate(Object value);

    public Control getControl() {
        return control;
    }

}
