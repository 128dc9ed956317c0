/*
 * Command handler whose execution opens a new bug report editor through BugReportUIUtil, ignoring
 * the event.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.actions;

import com.alrarix.tools.ide.bugreport.ui.utils.BugReportUIUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/** Opens a new bug report editor. */
public class BugReportCommandHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		BugReportUIUtil.createAndOpenReportEditor();
		// Returns null because the handler produces no result value.
		return null;
	}
}
