package com.alrarix.tools.ide.bugreport.ui.internal.editor;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.ui.internal.BugReportUIPlugin;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.forms.AbstractFormPage;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.forms.AttachmentsPage;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.forms.PropertiesPage;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.forms.ReportPage;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * The bug report editor: the Bug Report, Attachments and Properties pages of a
 * {@link BugReportEditorInput}'s report, which it validates and sends.
 */
public class BugReportEditor extends FormEditor {
	public static final String ID = "com.alrarix.tools.ide.bugreport.editor";

	private EditorHelper editorHelper;

	private final EditorHelper.IModelValidationListener validationListener = new EditorHelper.IModelValidationListener() {
		public void handleModelValidation(Diagnostic diagnostic) {
			// pages also holds pages whose content is not yet created; forwardValidation skips
			// those.
			for (Object page : pages) {
				forwardValidation(page, diagnostic);
			}
		}
	};

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		// Any other kind of input fails here with a ClassCastException.
		Report report = ((BugReportEditorInput) input).getReport();
		editorHelper = new EditorHelper(site.getShell(), false);
		if (report.eResource() == null) {
			// the helper validates the report's resource, as in the bug report dialog
			URI uri = URI.createFileURI(new File(System.getProperty("java.io.tmpdir"), "bugReport.xmi").getAbsolutePath());
			Resource resource = editorHelper.getEditingDomain().getResourceSet().createResource(uri);
			resource.getContents().add(report);
		}
		editorHelper.initialize(report);
		setPartName(input.getName());
	}

	@Override
	protected void addPages() {
		try {
			addPage(new ReportPage(this));
			addPage(new AttachmentsPage(this));
			addPage(new PropertiesPage(this));
			// the Attachments page attaches the captures of every page's toolbar: realize it with the editor
			setActivePage(AttachmentsPage.ID);
			setActivePage(0);
		} catch (PartInitException e) {
			BugReportUIPlugin.log("Failed to add the bug report editor pages.", e);
		}
		// Registered after the pages exist; registering delivers the current diagnostic straight
		// away.
		editorHelper.addModelValidationListener(validationListener);
	}

	@Override
	public int addPage(final IFormPage page) throws PartInitException {
		int index = super.addPage(page);
		// the pages count their items in their part names: show them on the tabs
		page.addPropertyListener((source, propId) -> {
			if (propId == IWorkbenchPartConstants.PROP_TITLE) {
				// Looks up the page's index when the event fires, so it tracks the page's current
				// position.
				setPageText(page.getIndex(), page.getTitle());
			}
		});
		return index;
	}

	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		// the pages are created when first shown: hand the new one the report and its state
		IManagedForm form = getActivePageInstance() == null ? null : getActivePageInstance().getManagedForm();
		// A form without input has just been created, which happens only once for each page.
		if (form != null && form.getInput() == null) {
			form.setInput(getReport());
			forwardValidation(getActivePageInstance(), getValidationDiagnostic());
		}
	}

	private void forwardValidation(Object page, Diagnostic diagnostic) {
		// A page without a managed form has no controls yet; pageChange passes it the diagnostic
		// later.
		if (page instanceof AbstractFormPage && ((AbstractFormPage) page).getManagedForm() != null) {
			((AbstractFormPage) page).handleValidation(diagnostic);
		}
	}

	public Report getReport() {
		return editorHelper.getReport();
	}

	public EditorHelper getEditorHelper() {
		return editorHelper;
	}

	public Diagnostic getValidationDiagnostic() {
		return editorHelper.getValidationDiagnostic();
	}

	/** Sends the report and, once it is sent, closes the editor. */
	public void sendReport() {
		if (editorHelper.sendReport()) {
			close(false);
		}
	}

	@Override
	public void dispose() {
		// Pages are disposed first, so no validation reaches disposed controls.
		super.dispose();
		if (editorHelper != null) {
			// Removing the last listener also cancels a validation that is still pending.
			editorHelper.removeModelValidationListener(validationListener);
			editorHelper.dispose();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// a report is sent, not saved: the editor is never dirty
	}

	@Override
	public void doSaveAs() {
		// a report is sent, not saved
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
