package com.alrarix.tools.utils.ui.screenshot;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.graphics.Image;

/** An {@link IScreenshotListener} that does nothing, to extend. */
public class ScreenshotListenerAdapter extends ShellAdapter implements IScreenshotListener {

	/**
	 * Subclasses override only the events they need; ShellAdapter already ignores the shell
	 * events.
	 */
	@Override
	public void screenshotCaptured(Image image) {
		// nothing to do
	}
}
