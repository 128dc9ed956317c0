/*
 * Reads this plug-in's bugReportAdapterConfiguration extension point and keeps one descriptor per
 * adapter ID for each configuration element, then returns the configuration for a given ID. The
 * shared instance is built on the first getInstance call. Its constructor runs readRegistry, which
 * calls doAdd for each contributed element, and getAdapterConfiguration then looks the ID up in
 * the filled map.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.adapters;

import com.alrarix.tools.ide.bugreport.ui.adapters.IAdapterConfiguration;
import com.alrarix.tools.utils.RegistryReader;

import java.util.HashMap;

import org.eclipse.core.runtime.IConfigurationElement;

/** Keeps track of all bug report adapter configurations defined in plugin.xml files. */
public class BugReportAdapterConfigurationRegistry extends RegistryReader {
	/** Extension point name. */
	private static final String EXT_PT = "bugReportAdapterConfiguration";

	/** Configuration element. */
	private static final String E_CONFIGURATION = "configuration";

	/** Class attribute. */
	private static final String A_CLASS = "class";

	/** Adapter ID attribute. */
	private static final String A_ADAPTER_ID = "adapterId";

	/** The singleton instance. */
	private static BugReportAdapterConfigurationRegistry instance;

	private class ConfigurationDescriptor extends ExtensionDescriptor<IAdapterConfiguration> {
		protected ConfigurationDescriptor(IConfigurationElement element, String propertyName,
				Class<? extends IAdapterConfiguration> clazz) {
			super(element, propertyName, (Class) clazz);
		}

		@Override
		protected IAdapterConfiguration extensionCreated(IAdapterConfiguration extensionObject,
				IConfigurationElement configuration) {
			return null;
		}
	}

	/** Map of adapter IDs to configurations. */
	private HashMap<String, ConfigurationDescriptor> descriptors = new HashMap<String, ConfigurationDescriptor>();

	/**
	 * Create this singleton registry instance.
	 * 
	 * @see BugReportAdapterConfigurationRegistry#getInstance()
	 */
	public BugReportAdapterConfigurationRegistry() {
		super("com.alrarix.tools.ide.bugreport.ui", EXT_PT);
		// Called here rather than from the superclass constructor, because the descriptors map is
		// only assigned once super returns; doAdd would otherwise meet a null map.
		readRegistry();
	}

	public static BugReportAdapterConfigurationRegistry getInstance() {
		if (instance == null) {
			instance = new BugReportAdapterConfigurationRegistry();
		}
		return instance;
	}

	@Override
	protected boolean doAdd(IConfigurationElement config, String extensionID, String extensionName) {
		// Elements with any other name are not taken and yield false.
		if (E_CONFIGURATION.equals(config.getName())) {
			String adapterId = config.getAttribute(A_ADAPTER_ID);
			ConfigurationDescriptor descriptor = new ConfigurationDescriptor(config, A_CLASS,
					IAdapterConfiguration.class);
			// A second configuration with the same adapter ID replaces the first.
			descriptors.put(adapterId, descriptor);
			return true;
		}
		return false;
	}

	public IAdapterConfiguration getAdapterConfiguration(String adapterId) {
		ConfigurationDescriptor descriptor = descriptors.get(adapterId);
		// An ID with no configuration gives null.
		return descriptor != null ? descriptor.get() : null;
	}
}
