package com.alrarix.tools.utils.ui.screenshot;

import org.eclipse.swt.widgets.Shell;

/** A small window from which the user captures the screen. */
public interface IScreenshotWindow {

	/** Opens the window, or brings it to the front. */
	void open();

	/** Opens the window above the parent, or brings it to the front. */
	void open(Shell parent);

	/**
	 * Does nothing when the window is not open; a later open builds a new window.
	 */
	void close();

	/**
	 * While the window is open, the listener also hears its shell's events.
	 */
	void addScreenshotListener(IScreenshotListener listener);

	void removeScreenshotListener(IScreenshotListener listener);
}
