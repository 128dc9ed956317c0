/*
 * Holds one screenshot window in a public constant. ScreenshotTool creates it when this class is
 * first initialized.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.utils;

import com.alrarix.tools.utils.ui.screenshot.IScreenshotWindow;
import com.alrarix.tools.utils.ui.screenshot.ScreenshotTool;

/**
 * Bug report screenshot window singleton 
 */
public class BugReportScreenshotWindow {

    public static final IScreenshotWindow INSTANCE = ScreenshotTool.newScreenshotWindow();

}
