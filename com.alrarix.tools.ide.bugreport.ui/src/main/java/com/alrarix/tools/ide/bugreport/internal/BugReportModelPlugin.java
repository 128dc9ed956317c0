/*
 * Static helpers for the model side: errors go to the platform log under the plug-in ID, and
 * preferences live in the instance-scope node of that ID. Changes to that node, such as the active
 * adapter set through BugReportAdapterRegistry, reach storage only when savePreferences is called.
 */
package com.alrarix.tools.ide.bugreport.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/** Logging and preferences of the bug report model. */
public final class BugReportModelPlugin {
	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bugreport.ui";

	private BugReportModelPlugin() {
	}

	public static void log(String message, Throwable exception) {
		Platform.getLog(BugReportModelPlugin.class).log(new Status(IStatus.ERROR, PLUGIN_ID, message, exception));
	}

	public static IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}

	public static void savePreferences() {
		try {
			getPreferences().flush();
		} catch (BackingStoreException e) {
			// A failed flush is logged rather than thrown, so callers go on with the in-memory
			// values.
			log("Failed to save the bug report preferences.", e);
		}
	}
}
