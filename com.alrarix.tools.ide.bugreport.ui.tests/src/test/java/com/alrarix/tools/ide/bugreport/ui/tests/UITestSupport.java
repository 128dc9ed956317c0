package com.alrarix.tools.ide.bugreport.ui.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** Drives the user interface in the tests. */
final class UITestSupport {

	private UITestSupport() {
	}

	/** Runs the event loop until the condition holds; fails after ten seconds. */
	static void waitUntil(BooleanSupplier condition) {
		// Must run on the UI thread; there Display.getCurrent() is not null.
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			// When no event is pending, sleep 10 ms rather than spin.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set for the caller.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** @return the controls of the type under the root that match, in the order of the widget tree */
	static <T extends Control> List<T> findAll(Control root, Class<T> type, Predicate<T> filter) {
		List<T> result = new ArrayList<T>();
		// The root itself is included, then each child depth first.
		if (type.isInstance(root) && filter.test(type.cast(root))) {
			result.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				result.addAll(findAll(child, type, filter));
			}
		}
		return result;
	}

	static Button button(Control root, String text) {
		// The first button with exactly this text; throws if there is none.
		return findAll(root, Button.class, b -> text.equals(b.getText())).get(0);
	}

	static void click(Button button) {
		// setSelection notifies no one, so a check box is toggled first, as a user click would.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Acts on each shell with the title that opens from now on, until {@link Watcher#stop()}: the
	 * modal dialogs that the code under test opens and waits for.
	 */
	static Watcher whenOpened(String title, Consumer<Shell> action) {
		Watcher watcher = new Watcher(title, action);
		// Polls every 50 ms from the event loop, also from a modal dialog's nested loop, so the
		// action runs while the code that opened the dialog is still waiting.
		Display.getCurrent().timerExec(50, watcher);
		return watcher;
	}

	static class Watcher implements Runnable {
		private final String title;
		private final Consumer<Shell> action;
		private final List<Shell> seen = new ArrayList<Shell>();
		private boolean stopped;

		Watcher(String title, Consumer<Shell> action) {
			this.title = title;
			this.action = action;
		}

		public void run() {
			for (Shell shell : Display.getCurrent().getShells()) {
				// seen keeps a shell from being acted on twice; stopped is checked per shell, so
				// stop() inside an action takes effect at once.
				if (!stopped && shell.isVisible() && title.equals(shell.getText()) && !seen.contains(shell)) {
					seen.add(shell);
					action.accept(shell);
				}
			}
			// Reschedules itself until stopped; one pending run may still fire after stop() but
			// does nothing.
			if (!stopped) {
				Display.getCurrent().timerExec(50, this);
			}
		}

		int count() {
			return seen.size();
		}

		void stop() {
			stopped = true;
		}
	}
}
