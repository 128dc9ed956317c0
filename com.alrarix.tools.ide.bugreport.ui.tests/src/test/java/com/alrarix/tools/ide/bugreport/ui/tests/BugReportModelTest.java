/*
 * Checks the bug report model without any user interface: report validation through EMF's
 * Diagnostician, an attachment's derived effective target path and its change notifications, and
 * the zip file that BugReportUtil writes. Helpers create temporary files, deleted when the JVM
 * exits, and attachments that point at them. Validation results are matched by diagnostic code and
 * by the feature named in each diagnostic's data.
 */
package com.alrarix.tools.ide.bugreport.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportFactory;
import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.jupiter.api.Test;

public class BugReportModelTest {

	/**
	 * The file exists and holds exactly the given content; an empty string gives an empty file.
	 */
	private static File file(String suffix, String content) throws IOException {
		File file = File.createTempFile("bugreport", suffix);
		file.deleteOnExit();
		Files.writeString(file.toPath(), content);
		return file;
	}

	private static Attachment attachment(File source, String targetPath) {
		Attachment attachment = BugReportFactory.eINSTANCE.createAttachment();
		attachment.setSourcePath(source.getPath());
		attachment.setTargetPath(targetPath);
		return attachment;
	}

	/**
	 * Returns the feature of the first EStructuralFeature.Setting in the diagnostic's data, or
	 * null when there is none.
	 */
	private static EStructuralFeature settingFeature(Diagnostic diagnostic) {
		return diagnostic.getData().stream().filter(EStructuralFeature.Setting.class::isInstance)
				.map(data -> ((EStructuralFeature.Setting) data).getEStructuralFeature()).findFirst().orElse(null);
	}

	@Test
	public void validatorReportsBlankTextsAndMissingOrEmptyAttachments() throws IOException {
		Report report = BugReportUtil.createReport();
		// A summary of only spaces still counts as blank.
		report.setSummary("  ");
		Attachment missing = attachment(new File("/nonexistent/bugreport.log"), null);
		Attachment empty = attachment(file(".log", ""), null);
		// Three attachments: one file with content, one missing file and one empty file. Only the
		// last two are expected to be reported.
		report.getAttachments().addAll(List.of(attachment(file(".log", "line"), null), missing, empty));

		Diagnostic diagnostic = Diagnostician.INSTANCE.validate(report);
		// Children are grouped by code. Here code 1 holds the blank summary, code 2 the
		// description that was never set, and code 3 the missing and empty attachments.
		Map<Integer, List<Diagnostic>> byCode = diagnostic.getChildren().stream()
				.collect(Collectors.groupingBy(Diagnostic::getCode));
		assertEquals(Diagnostic.ERROR, diagnostic.getSeverity());
		assertEquals(Literals.REPORT__SUMMARY, settingFeature(byCode.get(1).get(0)));
		assertEquals(Literals.REPORT__DESCRIPTION, settingFeature(byCode.get(2).get(0)));
		// The first data object of each code 3 diagnostic is the attachment itself, in the
		// report's order.
		assertEquals(List.of(missing, empty), byCode.get(3).stream().map(d -> d.getData().get(0)).collect(Collectors.toList()));

		report.setSummary("Crash");
		report.setDescription("Steps");
		report.getAttachments().removeAll(List.of(missing, empty));
		// With both texts filled and the bad attachments removed, validation reports OK.
		assertEquals(Diagnostic.OK, Diagnostician.INSTANCE.validate(report).getSeverity());
	}

	@Test
	public void effectiveTargetPathIsTheTargetElseTheSourceNameAndFollowsBoth() {
		Attachment attachment = BugReportFactory.eINSTANCE.createAttachment();
		List<Object> notified = new ArrayList<Object>();
		// Records only the new values of the derived effective target path, skipping other
		// features.
		attachment.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification notification) {
				if (notification.getFeature() == Literals.ATTACHMENT__EFFECTIVE_TARGET_PATH) {
					notified.add(notification.getNewValue());
				}
			}
		});
		attachment.setSourcePath("/var/log/app.log");
		attachment.setTargetPath("logs/app.txt");
		attachment.setTargetPath(null);
		// Trace: setting the source gives "app.log" because no target is set; setting the target
		// gives "logs/app.txt"; clearing the target falls back to "app.log". That is one
		// notification for each set.
		assertEquals(List.of("app.log", "logs/app.txt", "app.log"), notified);
		assertEquals("app.log", attachment.eGet(Literals.ATTACHMENT__EFFECTIVE_TARGET_PATH));
	}

	@Test
	public void zipHoldsTheReportAndEachAttachmentUnderItsTargetPath() throws IOException {
		Report report = BugReportUtil.createReport();
		report.setSummary("Crash");
		File screenshot = file(".png", "picture");
		report.getAttachments().add(attachment(file(".log", "line 1"), "logs/app.log"));
		report.getAttachments().add(attachment(screenshot, null));
		// Created as an empty temporary file, so zipReport writes into an existing file.
		File zip = file(".bugreport.zip", "");

		BugReportUtil.zipReport(report, zip, null, new NullProgressMonitor());

		try (ZipFile zipFile = new ZipFile(zip)) {
			Resource resource = new XMIResourceImpl();
			// The report itself is stored as XMI under REPORT_ENTRY.
			resource.load(zipFile.getInputStream(zipFile.getEntry(BugReportUtil.REPORT_ENTRY)), null);
			Report read = (Report) resource.getContents().get(0);
			assertEquals("Crash", read.getSummary());
			// Properties survive the round trip, compared here by type.
			assertEquals(report.getProperties().get(0).getType(), read.getProperties().get(0).getType());
			assertEquals(2, read.getAttachments().size());
			// An attachment with a target path is stored under that path; one without is stored
			// under its source file's name.
			assertEquals("line 1", new String(zipFile.getInputStream(zipFile.getEntry("logs/app.log")).readAllBytes()));
			assertEquals("picture", new String(zipFile.getInputStream(zipFile.getEntry(screenshot.getName())).readAllBytes()));
		}
	}
}
