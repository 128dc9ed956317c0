package com.alrarix.tools.utils.ui.dialogs;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Selects files, or a folder, starting where the last selection with the same settings id was
 * made.
 */
public class FileSelectionAdvancedDialog {
	private static final String LAST_PATH = "lastPath";

	private final Shell parent;
	private final IDialogSettings settings;
	private String title;
	private boolean fileOnly;
	/**
	 * Empty until open succeeds; a cancel keeps the previous selection.
	 */
	private File[] files = new File[0];

	public FileSelectionAdvancedDialog(Shell parent, AbstractUIPlugin plugin, String settingsId) {
		this.parent = parent;
		IDialogSettings section = plugin.getDialogSettings().getSection(settingsId);
		// The section is created on first use, so each settings id keeps its own last path.
		this.settings = section != null ? section : plugin.getDialogSettings().addNewSection(settingsId);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** @param fileOnly true to select files, false to select a folder */
	public void setFileOnly(boolean fileOnly) {
		this.fileOnly = fileOnly;
	}

	/** @return {@link Window#OK} once files are selected, else {@link Window#CANCEL} */
	public int open() {
		if (fileOnly) {
			FileDialog dialog = new FileDialog(parent, SWT.OPEN | SWT.MULTI);
			dialog.setText(title);
			// Null until a selection has been made under this settings id.
			dialog.setFilterPath(settings.get(LAST_PATH));
			if (dialog.open() == null) {
				return Window.CANCEL;
			}
			String[] names = dialog.getFileNames();
			files = new File[names.length];
			for (int i = 0; i < names.length; i++) {
				// Names come relative to the filter path, which the dialog sets to the folder the
				// user chose.
				files[i] = new File(dialog.getFilterPath(), names[i]);
			}
		} else {
			DirectoryDialog dialog = new DirectoryDialog(parent);
			dialog.setText(title);
			dialog.setFilterPath(settings.get(LAST_PATH));
			String path = dialog.open();
			if (path == null) {
				return Window.CANCEL;
			}
			files = new File[] { new File(path) };
		}
		// For a folder, its parent is remembered, so the next dialog opens one level up; a root
		// folder stores null.
		settings.put(LAST_PATH, files[0].getParent());
		return Window.OK;
	}

	/** @return the selected files */
	public File[] getFiles() {
		return files;
	}
}
