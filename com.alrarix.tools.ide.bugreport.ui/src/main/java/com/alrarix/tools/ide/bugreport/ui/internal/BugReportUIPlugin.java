/*
 * Activator that keeps the running instance in a static field between start and stop, registers
 * the capture image and logs errors under the plug-in ID.
 */
package com.alrarix.tools.ide.bugreport.ui.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** The activator of the bug report plug-in. */
public class BugReportUIPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bugreport.ui";

	private static BugReportUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The field is set after super.start and cleared before super.stop, so getDefault() is
		// null outside that span and log works only while the plug-in runs.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static BugReportUIPlugin getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// AbstractUIPlugin calls this on the first use of the image registry, and the image is
		// then found under the key capture.
		registry.put("capture", imageDescriptorFromPlugin(PLUGIN_ID, "icons/capture.png"));
	}

	public static void log(String message, Throwable exception) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, exception));
	}

	public static void log(Throwable exception) {
		log(exception.getMessage(), exception);
	}
}
