/*
 * Shows a bug report's attachments in a table and lets the user open, add, remove and capture
 * screenshots as attachments. Additions and removals go through the editing domain's command
 * stack, so they can be undone. The base constructor calls createContents, which builds the table,
 * its columns and the buttons, registers a screenshot listener when the editor is editable, and
 * then calls bind(). bind() connects the viewer to the report's attachment list through the shared
 * master value, so rows appear once the form input is set. Selection changes refresh the buttons,
 * and captured screenshots are saved to temporary files and added the same way as picked files.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.google.common.base.Predicate;
import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportFactory;
import com.alrarix.tools.ide.bugreport.BugReportPackage;
import com.alrarix.tools.ide.bugreport.ui.internal.BugReportUIPlugin;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;
import com.alrarix.tools.ide.bugreport.ui.internal.utils.AttachmentSelectionDialog;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.ui.screenshot.IScreenshotListener;
import com.alrarix.tools.utils.ui.screenshot.ScreenshotListenerAdapter;
import com.alrarix.tools.utils.ui.screenshot.ScreenshotTool;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.databinding.edit.EMFEditProperties;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class AttachmentsSectionPart extends BaseSectionPart {

	private TableViewerColumn sourcePathColumn;

	private TableViewerColumn targetPathColumn;

	private TableViewer viewer;

	private Button addButton;

	private Button removeButton;

	private Button addScreenshotButton;

	private IScreenshotListener screenshotListener;

	private Button openButton;

	private AttachmentSourcePathLabelProvider sourcePathLabelProvider;

	public AttachmentsSectionPart(Composite parent, EditorHelper editorHelper, int style) {
		// NO_TITLE is OR'd into any caller style so the section never shows a title bar, and the
		// text is cleared to match.
		super(parent, editorHelper, style | Section.NO_TITLE);
		getSection().setText("");
	}

	@Override
	protected void initSection(Section section) {
		super.initSection(section);
		// Replaces the base layout data, which only fills horizontally and aligns to the top, so
		// this section can also grow vertically with the table.
		section.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_VERTICAL));
	}

	@Override
	protected Composite createSectionClient(Section section) {
		Composite composite = super.createSectionClient(section);
		// Two columns: the table composite goes on the left and the button column on the right,
		// matching the two children created in createContents.
		composite.setLayout(new GridLayout(2, false));
		return composite;
	}

	@Override
	protected void createContents(Composite parent) {
		Composite tableComposite = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Minimums and hints of 100 pixels keep the table's preferred size small, while FILL_BOTH
		// still lets it stretch into whatever space the section gets.
		gd.minimumWidth = 100;
		gd.widthHint = 100;
		gd.minimumHeight = 100;
		gd.heightHint = 100;
		tableComposite.setLayoutData(gd);

		// MULTI allows several rows to be selected, which removeAttachments relies on; READ_ONLY
		// is added only for a read-only editor.
		viewer = new TableViewer(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | (isReadOnly() ? SWT.READ_ONLY : 0));
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		ColumnViewerToolTipSupport.enableFor(viewer);

		// The TableColumnLayout has to be set on the composite that wraps the table. With weight 1
		// on each column the width is split evenly, or the source column takes all of it when it
		// is alone.
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		sourcePathColumn = new TableViewerColumn(viewer, SWT.NONE);
		sourcePathColumn.getColumn().setText("Source Path");
		tableColumnLayout.setColumnData(sourcePathColumn.getColumn(), new ColumnWeightData(1));

		// The target column exists only when the editor is editable, which is why bind() checks
		// targetPathColumn for null.
		if (!isReadOnly()) {
			targetPathColumn = new TableViewerColumn(viewer, SWT.NONE);
			targetPathColumn.getColumn().setText("Target Path");
			targetPathColumn.setEditingSupport(new AttachmentTargetPathEditingSupport(viewer));
			tableColumnLayout.setColumnData(targetPathColumn.getColumn(), new ColumnWeightData(1));
		}

		tableComposite.setLayout(tableColumnLayout);

		viewer.addOpenListener(new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				openAttachment();
			}
		});

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();
			}
		});

		Composite buttonsComposite = new Composite(parent, SWT.NONE);
		getToolkit().adapt(buttonsComposite);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonsComposite.setLayout(layout);
		buttonsComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		openButton = getToolkit().createButton(buttonsComposite, "Open", SWT.PUSH);
		openButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		openButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openAttachment();
			}
		});

		if (!isReadOnly()) {
			addButton = getToolkit().createButton(buttonsComposite, "Add...", SWT.PUSH);
			addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			addButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					addAttachment();
				}
			});

			addScreenshotButton = getToolkit().createButton(buttonsComposite, "Add Screenshot...", SWT.PUSH);
			addScreenshotButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			addScreenshotButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					addScreenshot();
				}
			});

			removeButton = getToolkit().createButton(buttonsComposite, "Remove", SWT.PUSH);
			removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			removeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					removeAttachments();
				}
			});

			// Registered only when the editor is editable, so dispose checks for null before
			// removing it.
			screenshotListener = new ScreenshotListener();
			getEditorHelper().getScreenshotWindow().addScreenshotListener(screenshotListener);
		}
		// Runs before bind() so the buttons start in the state for an empty selection, with Open
		// and Remove both disabled.
		updateButtons();
		bind();
	}

	/**
	 * The content provider's known-elements set tracks the attachments currently shown. Each
	 * observable map watches one attribute of those elements, so cell labels refresh when that
	 * attribute changes. The input is the attachments list observed as a detail of master, so it
	 * follows whatever report doSetFormInput stores and stays empty until then.
	 */
	private void bind() {
		ObservableListContentProvider contentProvider = new ObservableListContentProvider();
		viewer.setContentProvider(contentProvider);

		IObservableMap attributeMap = EMFEditProperties.value(getEditingDomain(), BugReportPackage.Literals.ATTACHMENT__SOURCE_PATH)
				.observeDetail(contentProvider.getKnownElements());
		sourcePathLabelProvider = new AttachmentSourcePathLabelProvider(attributeMap);
		// The problem decorator wraps the provider, but the unwrapped provider is kept in a field
		// so dispose can release its WorkbenchLabelProvider.
		sourcePathColumn.setLabelProvider(getEditorHelper().getProblemDecorator().decorate(CellLabelProvider.class,
				sourcePathLabelProvider));

		if (targetPathColumn != null) {
			// Shows the effective target path rather than the stored one, which can be null, as
			// the check in setValue shows.
			attributeMap = EMFEditProperties.value(getEditingDomain(), BugReportPackage.Literals.ATTACHMENT__EFFECTIVE_TARGET_PATH)
					.observeDetail(contentProvider.getKnownElements());
			targetPathColumn.setLabelProvider(new ObservableMapCellLabelProvider(attributeMap));
		}

		IListProperty prop = EMFEditProperties.list(getEditingDomain(), BugReportPackage.Literals.REPORT__ATTACHMENTS);
		viewer.setInput(prop.observeDetail(master));
	}

	private void updateButtons() {
		// Open needs exactly one selected attachment with a non-null absolute source path, and
		// Remove needs at least one selected row. For example, selecting two rows enables Remove
		// and disables Open. removeButton is null in read-only mode.
		int size = ((IStructuredSelection) viewer.getSelection()).size();
		Attachment attachment = size == 1 ? (Attachment) ((IStructuredSelection) viewer.getSelection()).getFirstElement() : null;
		openButton.setEnabled(attachment != null && attachment.getAbsoluteSourcePath() != null);
		if (removeButton != null) {
			removeButton.setEnabled(size > 0);
		}
	}

	/**
	 * Files that are null or no longer exist on disk are skipped without notice. Each remaining
	 * file goes through the duplicate check in addAttachment(File, String).
	 */
	private void addAttachment() {
		AttachmentSelectionDialog dlg = new AttachmentSelectionDialog(getSection().getShell());
		if (dlg.open() == Window.OK) {
			for (File file : dlg.getFiles()) {
				if (file != null && file.exists()) {
					addAttachment(file, null);
				}
			}
		}
	}

	/**
	 * A file counts as a duplicate when its absolute path equals an attachment's stored source
	 * path. In that case the existing row is selected and nothing is added. targetPath may be
	 * null, as it is for files picked in the dialog. The new row is selected only after the
	 * command runs, once the list holds it.
	 */
	private void addAttachment(File file, String targetPath) {
		for (Attachment attachment : getReport().getAttachments()) {
			if (file.getAbsolutePath().equals(attachment.getSourcePath())) {
				viewer.setSelection(new StructuredSelection(attachment));
				return;
			}
		}

		BugReportFactory factory = BugReportPackage.eINSTANCE.getBugReportFactory();
		Attachment attachment = factory.createAttachment();
		attachment.setSourcePath(file.getAbsolutePath());
		attachment.setTargetPath(targetPath);

		Command command = AddCommand.create(getEditingDomain(), getReport(), BugReportPackage.eINSTANCE.getReport_Attachments(),
				attachment);
		getEditingDomain().getCommandStack().execute(command);
		viewer.setSelection(new StructuredSelection(attachment));
	}

	protected void addScreenshot() {
		// The button stays disabled while the screenshot window is open, and the listener's
		// shellClosed enables it again.
		addScreenshotButton.setEnabled(false);
		getEditorHelper().getScreenshotWindow().open();
	}

	private void removeAttachments() {
		// All selected rows go into one RemoveCommand, so a single undo restores them together.
		Object[] attachments = ((IStructuredSelection) viewer.getSelection()).toArray();
		Command command = RemoveCommand.create(getEditingDomain(), getReport(), BugReportPackage.eINSTANCE.getReport_Attachments(),
				Arrays.asList(attachments));
		getEditingDomain().getCommandStack().execute(command);
	}

	private void openAttachment() {
		// Uses the first selected element. It is reached from an open event on a row or from the
		// Open button, which updateButtons enables only for a single attachment that has an
		// absolute path.
		Attachment attachment = (Attachment) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		String absSourcePath = attachment.getAbsoluteSourcePath();
		if (absSourcePath != null) {
			// The absolute path becomes a local file store URI, so IDE can open files outside the
			// workspace in a matching editor.
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(absSourcePath).toFile().toURI());
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				IDE.openEditorOnFileStore(page, fileStore);
			} catch (PartInitException e) {
				// A failure to open the editor is only logged; the user sees no dialog.
				BugReportUIPlugin.log(e);
			}
		}
	}

	@Override
	public void dispose() {
		if (screenshotListener != null) {
			getEditorHelper().getScreenshotWindow().removeScreenshotListener(screenshotListener);
			// Clearing the field after removal keeps a second dispose call from removing the
			// listener again.
			screenshotListener = null;
		}
		if (sourcePathLabelProvider != null) {
			sourcePathLabelProvider.dispose();
		}
		super.dispose();
	}

	@Override
	public Predicate<? super Diagnostic> getDiagnosticFilter() {
		// Only validation children whose data contains an Attachment instance are reported for
		// this section.
		return select(BugReportPackage.Literals.ATTACHMENT);
	}

	/**
	 * Picks an icon for each source path. It tries a workspace file, then a workspace container at
	 * that location, and falls back to a java.io.File when neither gives an existing resource.
	 * WorkbenchLabelProvider is asked first, and shared folder or file images are used when it
	 * returns nothing.
	 */
	private class AttachmentSourcePathLabelProvider extends ObservableMapLabelProvider {

		private final WorkbenchLabelProvider workbenchLabelProvider = new WorkbenchLabelProvider();

		private final ISharedImages images = PlatformUI.getWorkbench().getSharedImages();

		private final IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();

		public AttachmentSourcePathLabelProvider(IObservableMap attributeMap) {
			super(attributeMap);
		}

		@Override
		public void dispose() {
			workbenchLabelProvider.dispose();
			super.dispose();
		}

		@Override
		public Image getImage(Object element) {
			Image image = null;
			Attachment attachment = (Attachment) element;
			IPath path = new Path(attachment.getAbsoluteSourcePath());

			Object file = wsRoot.getFileForLocation(path);
			if (file == null) {
				file = wsRoot.getContainerForLocation(path);
			}
			// A lookup can return a handle for a resource that does not exist, so existence is
			// checked too. A path outside the workspace yields null from both lookups and becomes
			// a plain File.
			if (file == null || !((IResource) file).exists()) {
				file = path.toFile();
			}
			image = workbenchLabelProvider.getImage(file);
			if (image != null) {
				return image;
			}

			// A workspace folder or a directory on disk gets the generic folder image; anything
			// else, including a missing path, gets the generic file image.
			if (file instanceof IFolder || (file instanceof File && ((File) file).isDirectory())) {
				return images.getImage(ISharedImages.IMG_OBJ_FOLDER);
			}

			return images.getImage(ISharedImages.IMG_OBJ_FILE);
		}
	}

	private class AttachmentTargetPathEditingSupport extends EditingSupport {

		private TextCellEditor targetPathEd;

		public AttachmentTargetPathEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected void setValue(Object element, Object value) {
			Attachment attachment = (Attachment) element;

			String targetPath = attachment.getTargetPath();
			// When no explicit target is stored and the user commits the displayed effective path
			// unchanged, nothing is written, so the target path stays null.
			if (targetPath == null && value.equals(attachment.getEffectiveTargetPath())) {
				return;
			}

			IPath path = new Path((String) value);

			// A typed value without an extension takes the source file's extension. For example,
			// with source /tmp/log.txt, typing report stores report.txt, while report.log is kept
			// as typed.
			if (StringUtil.isBlank(path.getFileExtension())) {
				path = path.addFileExtension(new Path(attachment.getSourcePath()).getFileExtension());
			}

			attachment.setTargetPath(path.toString());
		}

		@Override
		protected Object getValue(Object element) {
			Attachment attachment = (Attachment) element;
			String targetPath = attachment.getEffectiveTargetPath();
			// TextCellEditor needs a String value, so a null effective path is shown as an empty
			// string.
			return targetPath == null ? "" : targetPath;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// A single text cell editor is created on first use and reused for every row.
			if (targetPathEd == null) {
				targetPathEd = new TextCellEditor((Table) getViewer().getControl());
			}
			return targetPathEd;
		}

		@Override
		protected boolean canEdit(Object element) {
			return isReadOnly() == false;
		}
	}

	/**
	 * Turns each captured image into an attachment and keeps the Add Screenshot button disabled
	 * while the screenshot window is active, enabling it again when the window closes.
	 */
	private class ScreenshotListener extends ScreenshotListenerAdapter {
		@Override
		public void screenshotCaptured(Image image) {
			File file = null;
			try {
				// The temporary file is deleted when the JVM exits; the attachment refers to it
				// only by its absolute path.
				file = File.createTempFile("screenshot", ".png");
				file.deleteOnExit();

				ScreenshotTool.saveScreenshot(getSection().getShell(), image, file);

				// pick the first screenshotN.png target path not used by another attachment
				String targetPath = "screenshot1.png";
				int i = 2;
				// Worked example: with targets screenshot1.png and screenshot2.png present, the
				// first pass matches screenshot1 and moves to screenshot2 with i=3. The next pass
				// matches that and moves to screenshot3 with i=4, then finds no match and breaks.
				// Each rename restarts the scan, since an attachment earlier in the list could
				// hold the new name.
				outer: while (true) {
					for (Attachment attachment : getReport().getAttachments()) {
						if (targetPath.equals(attachment.getTargetPath())) {
							targetPath = NLS.bind("screenshot{0}.png", i);
							i++;
							continue outer;
						}
					}
					break;
				}

				// createTempFile gives a fresh path each time, so the duplicate check in
				// addAttachment normally lets the screenshot through as a new attachment.
				addAttachment(file, targetPath);
			} catch (IOException e) {
				// If creating or saving the file fails, any partly written temporary file is
				// deleted, the error is logged and nothing is attached.
				if (file != null) {
					file.delete();
				}
				BugReportUIPlugin.log("Failed to save screenshot.", e);
			}
		}

		@Override
		public void shellActivated(ShellEvent event) {
			addScreenshotButton.setEnabled(false);
		}

		@Override
		public void shellClosed(ShellEvent event) {
			addScreenshotButton.setEnabled(true);
		}
	}
}
