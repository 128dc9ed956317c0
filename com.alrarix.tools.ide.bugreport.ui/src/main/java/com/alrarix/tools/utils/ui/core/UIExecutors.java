package com.alrarix.tools.utils.ui.core;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Display;

/** Executors that run on the user interface thread. */
public final class UIExecutors {

	private UIExecutors() {
	}

	/** @return an executor that runs each task with {@link Display#syncExec}, while the display lives */
	public static Executor sync(final Display display) {
		return task -> {
			// Tasks given after the display is disposed are dropped without an error.
			if (!display.isDisposed()) {
				display.syncExec(task);
			}
		};
	}
}
