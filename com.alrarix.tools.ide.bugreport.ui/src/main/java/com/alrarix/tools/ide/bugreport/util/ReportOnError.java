package com.alrarix.tools.ide.bugreport.util;

/** What to do when the workbench logs an error. */
public enum ReportOnError {
	/** Ask the user whether to send a report. */
	PROMPT,
	/** Send a report without asking. */
	BACKGROUND,
	/** Do not report errors. */
	NEVER
}
