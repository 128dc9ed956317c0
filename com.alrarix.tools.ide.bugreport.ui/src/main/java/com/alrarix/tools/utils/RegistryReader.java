package com.alrarix.tools.utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/** Reads the contributions to an extension point, an element at a time. */
public abstract class RegistryReader {
	private final String pluginId;
	private final String extensionPoint;

	/** Creates the executable extension of one element when it is asked for. */
	protected class ExtensionDescriptor<T> {
		private final IConfigurationElement element;
		private final String attribute;
		private final Class<T> type;

		protected ExtensionDescriptor(IConfigurationElement element, String attribute, Class<T> type) {
			this.element = element;
			this.attribute = attribute;
			this.type = type;
		}

		/** @return a new extension; null when it can not be created */
		public T get() {
			// Each call creates a new instance; nothing is cached.
			T extension = createExtension(element, attribute, type);
			if (extension != null) {
				// The hook is called only for a created extension; a null answer keeps the
				// original.
				T replacement = extensionCreated(extension, element);
				if (replacement != null) {
					extension = replacement;
				}
			}
			return extension;
		}

		/**
		 * Called once the extension is created.
		 *
		 * @return the object to give in its place, or null to keep it
		 */
		protected T extensionCreated(T extensionObject, IConfigurationElement configuration) {
			return extensionObject;
		}
	}

	protected RegistryReader(String pluginId, String extensionPoint) {
		this.pluginId = pluginId;
		this.extensionPoint = extensionPoint;
	}

	/** Hands each element contributed to the extension point to {@link #doAdd}. */
	public void readRegistry() {
		// Null when no plug-in declares the point; nothing is then read or logged.
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(pluginId, extensionPoint);
		if (point == null) {
			return;
		}
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				// Elements are offered in registry order; a rejected one is logged and the rest
				// are still read.
				if (!doAdd(element, extension.getUniqueIdentifier(), extension.getLabel())) {
					logError(element, "Invalid element '" + element.getName() + "'.", null);
				}
			}
		}
	}

	/** @return whether the element was understood and kept */
	protected abstract boolean doAdd(IConfigurationElement element, String extensionId, String extensionName);

	/** @return the attribute's value; null, and an error logged, when it is missing */
	protected String requireAttribute(IConfigurationElement element, String name) {
		String value = element.getAttribute(name);
		if (value == null) {
			logError(element, "Missing attribute '" + name + "'.", null);
		}
		return value;
	}

	protected String getAttribute(IConfigurationElement element, String name, String defaultValue) {
		String value = element.getAttribute(name);
		return value == null ? defaultValue : value;
	}

	/** @return the executable extension named by the attribute; null, and an error logged, when it fails */
	protected <T> T createExtension(IConfigurationElement element, String attribute, Class<T> type) {
		try {
			Object extension = element.createExecutableExtension(attribute);
			// An object of the wrong type is logged with both class names and answered with null,
			// as a failed creation is.
			if (type.isInstance(extension)) {
				return type.cast(extension);
			}
			logError(element, extension.getClass().getName() + " is not a " + type.getName() + ".", null);
		} catch (CoreException e) {
			logError(element, "Failed to create the extension.", e);
		}
		return null;
	}

	private void logError(IConfigurationElement element, String message, Throwable exception) {
		// Logged under the contributing plug-in's name; for example, pluginId "a.b" and
		// extensionPoint "c" give "Extension point a.b.c: Missing attribute 'class'."
		Platform.getLog(RegistryReader.class).log(new Status(IStatus.ERROR, element.getContributor().getName(),
				"Extension point " + pluginId + "." + extensionPoint + ": " + message, exception));
	}
}
