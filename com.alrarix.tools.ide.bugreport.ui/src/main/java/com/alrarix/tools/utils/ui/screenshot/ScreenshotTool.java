/*
 * Provides a small window that stays on top, whose Capture button hides it, waits CAPTURE_DELAY
 * milliseconds, copies the whole display into an image, hands that image to each registered
 * listener and then shows the window again. Listeners are held in a list owned by the window and
 * are also attached to its shell as shell listeners, either when the shell is built or when they
 * are added while it is open. Saving writes one image to a PNG file while a busy cursor is shown.
 */
package com.alrarix.tools.utils.ui.screenshot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Captures the screen and saves the pictures. */
public final class ScreenshotTool {
	/** How long the window stays hidden before the screen is copied, so that what lies below repaints. */
	private static final int CAPTURE_DELAY = 300;

	private ScreenshotTool() {
	}

	public static IScreenshotWindow newScreenshotWindow() {
		return new ScreenshotWindow();
	}

	/** Saves the image to the file as PNG. */
	public static void saveScreenshot(Shell shell, Image image, File file) throws IOException {
		final ImageLoader loader = new ImageLoader();
		// A single frame, which ImageLoader.save writes out.
		loader.data = new ImageData[] { image.getImageData() };
		try {
			// Runs on the calling thread under a busy cursor; an SWTException from save is
			// rethrown as an IOException naming the file.
			BusyIndicator.showWhile(shell.getDisplay(), () -> loader.save(file.getAbsolutePath(), SWT.IMAGE_PNG));
		} catch (SWTException e) {
			throw new IOException("Failed to save the screenshot to " + file + ".", e);
		}
	}

	private static class ScreenshotWindow implements IScreenshotWindow {
		/**
		 * Copy-on-write, so a listener may add or remove listeners while capture loops over them.
		 */
		private final List<IScreenshotListener> listeners = new CopyOnWriteArrayList<IScreenshotListener>();
		private Shell shell;

		@Override
		public void open() {
			open(null);
		}

		@Override
		public void open(Shell parent) {
			// Only one shell per window: a second open activates the existing shell, even if a
			// different parent is passed.
			if (shell != null && !shell.isDisposed()) {
				shell.setActive();
				return;
			}
			shell = parent == null ? new Shell(Display.getCurrent(), SWT.TITLE | SWT.CLOSE | SWT.ON_TOP)
					: new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.ON_TOP);
			shell.setText("Screenshot");
			shell.setLayout(new GridLayout(2, true));
			Label label = new Label(shell, SWT.WRAP);
			label.setText("Arrange the screen, then press Capture.\nEach capture is attached to the report.");
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			Button capture = new Button(shell, SWT.PUSH);
			capture.setText("Capture");
			capture.addListener(SWT.Selection, event -> capture());
			Button close = new Button(shell, SWT.PUSH);
			close.setText("Close");
			close.addListener(SWT.Selection, event -> close());
			// Listeners added before open are attached here, since addScreenshotListener attaches
			// only to a live shell.
			for (IScreenshotListener listener : listeners) {
				shell.addShellListener(listener);
			}
			shell.setDefaultButton(capture);
			shell.pack();
			shell.open();
		}

		private void capture() {
			// Held in a local so the timer works on this shell even if close clears the field or a
			// later open replaces it.
			final Shell captureShell = shell;
			final Display display = captureShell.getDisplay();
			// Hidden first so that the window itself is not in the picture.
			captureShell.setVisible(false);
			display.timerExec(CAPTURE_DELAY, () -> {
				// If the window was closed during the delay, nothing is captured.
				if (captureShell.isDisposed()) {
					return;
				}
				Rectangle bounds = display.getBounds();
				Image image = new Image(display, bounds.width, bounds.height);
				GC gc = new GC(display);
				try {
					gc.copyArea(image, bounds.x, bounds.y);
				} finally {
					gc.dispose();
				}
				try {
					for (IScreenshotListener listener : listeners) {
						listener.screenshotCaptured(image);
					}
				} finally {
					// Disposed as soon as the listeners return, so a listener must save or copy
					// the picture before returning rather than keep the image.
					image.dispose();
				}
				captureShell.setVisible(true);
			});
		}

		@Override
		public void close() {
			if (shell != null && !shell.isDisposed()) {
				shell.close();
			}
			// Cleared so that the next open builds a new shell.
			shell = null;
		}

		@Override
		public void addScreenshotListener(IScreenshotListener listener) {
			listeners.add(listener);
			// Attached at once only to a live shell; otherwise open attaches it later.
			if (shell != null && !shell.isDisposed()) {
				shell.addShellListener(listener);
			}
		}

		@Override
		public void removeScreenshotListener(IScreenshotListener listener) {
			listeners.remove(listener);
			if (shell != null && !shell.isDisposed()) {
				shell.removeShellListener(listener);
			}
		}
	}
}
