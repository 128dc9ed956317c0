package com.alrarix.tools.ide.bugreport.internal.adapters;

import com.alrarix.tools.ide.bugreport.adapters.IBugReportAdapter;
import com.alrarix.tools.ide.bugreport.internal.BugReportModelPlugin;
import com.alrarix.tools.utils.RegistryReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Keeps track of the bug report adapters contributed through the extension point
 * <code>bugReportAdapter</code>, of the one that is active, and of the texts that the
 * contributions exclude from reporting.
 */
public class BugReportAdapterRegistry extends RegistryReader {
	/** Extension point name. */
	private static final String EXT_PT = "bugReportAdapter";

	/** The adapter that this plug-in ships, used unless the user chose another. */
	private static final String DEFAULT_ADAPTER_ID = "com.alrarix.tools.ide.bugreport.ui.zipFileAdapter";

	private static final String PREF_ACTIVE_ADAPTER = "activeAdapter";

	private static BugReportAdapterRegistry instance;

	/**
	 * Keeps contribution order. A later adapter with the same id replaces the earlier one but
	 * keeps its position.
	 */
	private final Map<String, AdapterDescriptor> descriptors = new LinkedHashMap<String, AdapterDescriptor>();

	private final List<Pattern> excludes = new ArrayList<Pattern>();

	private class AdapterDescriptor extends ExtensionDescriptor<IBugReportAdapter> implements IBugReportAdapter.Descriptor {
		private final String id;
		private final String name;
		private final String description;
		/**
		 * Marks an attempt, so a failed creation is not retried on every call.
		 */
		private boolean created;
		private IBugReportAdapter adapter;

		AdapterDescriptor(IConfigurationElement element, String id, String name, String description) {
			super(element, "class", IBugReportAdapter.class);
			this.id = id;
			this.name = name;
			this.description = description;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		/** @return the adapter, created on the first call; null when it can not be created */
		public synchronized IBugReportAdapter getAdapter() {
			if (!created) {
				created = true;
				// A null result is kept as well, and the descriptor stays disabled.
				adapter = get();
			}
			return adapter;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private BugReportAdapterRegistry() {
		super(BugReportModelPlugin.PLUGIN_ID, EXT_PT);
		// Contributions are read once, when the single instance is created.
		readRegistry();
	}

	public static synchronized BugReportAdapterRegistry getInstance() {
		if (instance == null) {
			instance = new BugReportAdapterRegistry();
		}
		return instance;
	}

	@Override
	protected boolean doAdd(IConfigurationElement element, String extensionId, String extensionName) {
		if ("adapter".equals(element.getName())) {
			String id = requireAttribute(element, "id");
			String name = requireAttribute(element, "name");
			// id, name and class are all required. An element missing any of them is rejected.
			if (id == null || name == null || requireAttribute(element, "class") == null) {
				return false;
			}
			descriptors.put(id, new AdapterDescriptor(element, id, name, getAttribute(element, "description", "")));
			return true;
		}
		if ("exclude".equals(element.getName())) {
			String pattern = requireAttribute(element, "pattern");
			if (pattern == null) {
				return false;
			}
			// An invalid pattern throws PatternSyntaxException here.
			excludes.add(Pattern.compile(pattern));
			return true;
		}
		return false;
	}

	/** @return the adapters that could be created */
	public Iterable<IBugReportAdapter.Descriptor> getEnabledAdapterDescriptors() {
		List<IBugReportAdapter.Descriptor> result = new ArrayList<IBugReportAdapter.Descriptor>();
		for (AdapterDescriptor descriptor : descriptors.values()) {
			// getAdapter creates each adapter, so listing loads every contributed class.
			if (descriptor.getAdapter() != null) {
				result.add(descriptor);
			}
		}
		return result;
	}

	public IBugReportAdapter.Descriptor getDefaultAdapterDescriptor() {
		return getEnabledAdapterDescriptor(DEFAULT_ADAPTER_ID);
	}

	/** @return the adapter that the user chose, else the default one */
	public IBugReportAdapter.Descriptor getActiveAdapterDescriptor() {
		// A stored id that is no longer enabled falls back to the default. The result is null when
		// the default is not enabled either.
		IBugReportAdapter.Descriptor active = getEnabledAdapterDescriptor(
				BugReportModelPlugin.getPreferences().get(PREF_ACTIVE_ADAPTER, DEFAULT_ADAPTER_ID));
		return active != null ? active : getDefaultAdapterDescriptor();
	}

	public void setActiveAdapter(IBugReportAdapter.Descriptor descriptor) {
		// Null removes the stored choice, so the default becomes active again.
		if (descriptor == null) {
			BugReportModelPlugin.getPreferences().remove(PREF_ACTIVE_ADAPTER);
		} else {
			BugReportModelPlugin.getPreferences().put(PREF_ACTIVE_ADAPTER, descriptor.getId());
		}
		BugReportModelPlugin.savePreferences();
	}

	/** @return false for a text that a contribution excludes from reporting; true for null */
	public boolean accept(String text) {
		if (text != null) {
			for (Pattern exclude : excludes) {
				// find, not matches: a pattern anywhere in the text excludes it. For example,
				// "OutOfMemory" excludes any trace that contains it.
				if (exclude.matcher(text).find()) {
					return false;
				}
			}
		}
		return true;
	}

	private IBugReportAdapter.Descriptor getEnabledAdapterDescriptor(String id) {
		AdapterDescriptor descriptor = descriptors.get(id);
		return descriptor != null && descriptor.getAdapter() != null ? descriptor : null;
	}
}
