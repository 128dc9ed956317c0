/*
 * Mirrors the data binding context's validation results into a forms message manager. The
 * constructor builds an aggregate status over all validation status providers, keeping the worst
 * severity. It hands the aggregate to the observables manager, so its lifecycle follows that
 * manager. Each change of the aggregate rebuilds every message from the providers' current
 * statuses.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.validation;

import java.util.Iterator;

import org.eclipse.core.databinding.AggregateValidationStatus;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.ObservablesManager;
import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.forms.IMessage;
import org.eclipse.ui.forms.IMessageManager;

/**
 * Provides simple mechanism to add custom messages to the IMessageManager.
 */
public class FormValidationSupport {
	
	private final IMessageManager messageManager;
	private final DataBindingContext dataBindingContext;
	
	public FormValidationSupport(
			IMessageManager messageManager, 
			ObservablesManager observablesManager,
			DataBindingContext dataBindingContext) {
		this.messageManager = messageManager;
		this.dataBindingContext = dataBindingContext;
		
		// MAX_SEVERITY makes the aggregate change whenever the worst severity among the providers
		// changes.
		final AggregateValidationStatus status = 
			new AggregateValidationStatus(
				dataBindingContext.getValidationStatusProviders(), 
				AggregateValidationStatus.MAX_SEVERITY);
		status.addValueChangeListener(new IValueChangeListener() {
			@Override
			public void handleValueChange(ValueChangeEvent event) {
				handleStateChange((IStatus)event.diff.getNewValue());
			}
		});
		observablesManager.addObservable(status);
	}

	/**
	 * Turning auto update off first lets all messages be removed and re-added before a single
	 * refresh when it is turned back on.
	 */
	private void handleStateChange(IStatus currentStatus) {
		messageManager.setAutoUpdate(false);
		messageManager.removeAllMessages();
		// A null or OK aggregate leaves the manager empty.
		if(currentStatus != null && currentStatus.getSeverity() != IStatus.OK) {
			for(Iterator<?> it=dataBindingContext.getValidationStatusProviders().iterator();it.hasNext();) {
				ValidationStatusProvider validationStatusProvider = (ValidationStatusProvider)it.next();
				IStatus status = validationStatusProvider.getValidationStatus().getValue();
				if(!status.isOK()) {
					IMessage message = null;
					// A status that is an IMessage, or a status with exactly one IMessage child,
					// supplies its own key, data, type and control. A null key falls back to the
					// status's identity hash, and null data falls back to the status itself.
					if(status instanceof IMessage) {
						message = (IMessage)status;
					} else if(status.getChildren().length == 1 && status.getChildren()[0] instanceof IMessage) {
						message = (IMessage)status.getChildren()[0];
					}
					if(message != null) {
						messageManager.addMessage(
								((message.getKey() == null) ? System.identityHashCode(status) :  message.getKey()),
								message.getMessage(), 
								message.getData() == null ? status : message.getData(), 
								message.getMessageType(), 
								message.getControl());
					} else {
						// Other statuses get no control, and their severity is converted to a
						// message type, for example WARNING to IMessageProvider.WARNING.
						messageManager.addMessage(
								System.identityHashCode(status),
								status.getMessage(), 
								status,
								MessageStatus.convertStatusSeverityToMessageType(status.getSeverity()));
					}
				}
			}
		}
		messageManager.setAutoUpdate(true);
	}

}
