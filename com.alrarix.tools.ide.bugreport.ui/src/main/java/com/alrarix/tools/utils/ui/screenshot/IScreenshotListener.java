package com.alrarix.tools.utils.ui.screenshot;

import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;

/** Hears the events of a screenshot window's shell, and the screenshots it captures. */
public interface IScreenshotListener extends ShellListener {

	/** @param image the captured screen; disposed once all listeners heard of it */
	void screenshotCaptured(Image image);
}
