/*
 * Serves as an IStatus that is also a forms IMessage, so validators can attach a control, key,
 * data and prefix to a status. The constructors that wrap an existing IStatus copy its severity,
 * plugin, code, message and exception, and keep it as a delegate. getChildren, matches and
 * isMultiStatus then answer from that delegate. The static helpers convert between status
 * severities and message provider types.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IMessage;

/**
 * Field message returned by the validators and added to the IMessageManager.
 */
public class MessageStatus extends Status implements IMessage {
	
	/**
	 * Null unless built from another IStatus.
	 */
	private IStatus delegate;
	private Object key;
	private Object data;
	private Control control;
	private String prefix;

	public MessageStatus(IStatus status, Control control) {
		// The values are copied through the chained constructor first, because the delegate can
		// only be assigned after this() returns.
		this(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(), status.getException(), control);
		this.delegate = status;
	}
	
	public MessageStatus(IStatus status, Control control, Object key, Object data, String prefix) {
		this(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(), status.getException(), control, key, data, prefix);
		this.delegate = status;
	}
	
	public MessageStatus(int severity, String pluginId, int code, String message, Throwable exception, Control control) {
		super(severity, pluginId, code, message, exception);
		this.control = control;
	}
	
	public MessageStatus(int severity, String pluginId, int code, String message, Throwable exception, Control control, Object key, Object data, String prefix) {
		super(severity, pluginId, code, message, exception);
		this.control = control;
		this.key = key;
		this.data = data;
		this.prefix = prefix;
	}

	public MessageStatus(int severity, String pluginId, String message, Throwable exception, Control control) {
		super(severity, pluginId, message, exception);
		this.control = control;
	}

	public MessageStatus(int severity, String pluginId, String message, Throwable exception, Control control, Object key, Object data, String prefix) {
		super(severity, pluginId, message, exception);
		this.control = control;
		this.key = key;
		this.data = data;
		this.prefix = prefix;
	}

	public MessageStatus(int severity, String pluginId, String message, Control control) {
		super(severity, pluginId, message);
		this.control = control;
	}

	public MessageStatus(int severity, String pluginId, String message, Control control, Object key, Object data, String prefix) {
		super(severity, pluginId, message);
		this.control = control;
		this.key = key;
		this.data = data;
		this.prefix = prefix;
	}
	
	/**
	 * For a wrapped MultiStatus, this returns the wrapped children, so callers that unwrap single
	 * children, such as FormValidationSupport, see them.
	 */
	@Override
	public IStatus[] getChildren() {
		if(delegate != null) {
			return delegate.getChildren();
		}
		return super.getChildren();
	}
	
	@Override
	public boolean matches(int severityMask) {		
		if(delegate != null) {
			return delegate.matches(severityMask);
		}
		return super.matches(severityMask);
	}
	
	@Override
	public boolean isMultiStatus() {
		if(delegate != null) {
			return delegate.isMultiStatus();
		}
		return super.isMultiStatus();
	}
	
	/**
	 * The type is derived from the severity every time, so it cannot drift from it.
	 */
	@Override
	public int getMessageType() {
		return convertStatusSeverityToMessageType(getSeverity());
	}

	@Override
	public Object getKey() {
		return key;
	}

	protected void setKey(Object key) {
		this.key = key;
	}

	@Override
	public Object getData() {
		return data;
	}

	protected void setData(Object data) {
		this.data = data;
	}

	@Override
	public Control getControl() {
		return control;
	}

	protected void setControl(Control control) {
		this.control = control;
	}

	public String getPrefix() {
		return prefix;
	}

	protected void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * CANCEL and INFO both map to INFORMATION, and OK or any unknown value maps to NONE.
	 */
	public static int convertStatusSeverityToMessageType(int severity) {
		switch (severity) {
			case IStatus.CANCEL:
				return IMessageProvider.INFORMATION;
			case IStatus.ERROR:
				return IMessageProvider.ERROR;
			case IStatus.WARNING:
				return IMessageProvider.WARNING;
			case IStatus.INFO:
				return IMessageProvider.INFORMATION;
			default:
				return IMessageProvider.NONE;
		}
	}

	/**
	 * This is not an exact inverse: CANCEL becomes INFORMATION and then INFO, and NONE or any
	 * unknown type becomes OK.
	 */
	public static int convertMessageTypeToStatusSeverity(int type) {
		switch (type) {
			case IMessageProvider.INFORMATION:
				return IStatus.INFO;
			case IMessageProvider.ERROR:
				return IStatus.ERROR;
			case IMessageProvider.WARNING:
				return IStatus.WARNING;
			default:
				return IStatus.OK;
		}
	}
	
	/**
	 * Wraps the shared OK status, so the result reports isOK() while still naming the control.
	 */
	public static MessageStatus okStatus(Control control) {
		return new MessageStatus(Status.OK_STATUS, control);
	}

}
