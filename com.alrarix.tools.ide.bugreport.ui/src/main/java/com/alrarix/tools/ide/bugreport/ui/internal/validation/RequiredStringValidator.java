/*
 * Reports an error unless the value is a non-empty string, with the status tied to the validated
 * control.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Control;

public class RequiredStringValidator extends ControlValidator {
	
	private final String errorMessage;

	public RequiredStringValidator(Control control, String errorMessage) {
		super(control);
		this.errorMessage = errorMessage;
	}

	@Override
	public MessageStatus doValidate(Object value) {
		// Null and non-String values fail. A string containing only a space passes, since only its
		// length is checked.
		if(value instanceof String) {
			if(((String)value).length() > 0) {
				return MessageStatus.okStatus(getControl());
			}
		}
		// Built from the constructor's message and control, at ERROR severity.
		return new MessageStatus(IStatus.ERROR, "com.alrarix.tools.ide.bugreport.ui", errorMessage, getControl()); //$NON-NLS-1$
	}

}
