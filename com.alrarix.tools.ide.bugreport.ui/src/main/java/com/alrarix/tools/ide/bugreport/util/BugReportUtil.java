/*
 * Builds a report filled in from the running JVM and platform, renders it as readable text, and
 * writes it with its attachment files to a zip. createReport reads the reporter's e-mail from the
 * plug-in preferences under PREF_EMAIL, so an address stored there carries over to each new
 * report. The error-reporting mode is kept in the same preferences, stored as an enum name.
 * Whether reports can be made depends on the adapter registry having an active adapter.
 */
package com.alrarix.tools.ide.bugreport.util;

import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportFactory;
import com.alrarix.tools.ide.bugreport.OS;
import com.alrarix.tools.ide.bugreport.Product;
import com.alrarix.tools.ide.bugreport.Property;
import com.alrarix.tools.ide.bugreport.PropertyType;
import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.Reporter;
import com.alrarix.tools.ide.bugreport.converters.OSConverter;
import com.alrarix.tools.ide.bugreport.converters.ProductConverter;
import com.alrarix.tools.ide.bugreport.internal.BugReportModelPlugin;
import com.alrarix.tools.ide.bugreport.internal.adapters.BugReportAdapterRegistry;
import com.alrarix.tools.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/** Creates, shows and saves bug reports, and keeps the settings of error reporting. */
public final class BugReportUtil {
	/** The name of the report's entry in a zipped report. */
	public static final String REPORT_ENTRY = "report.xmi";

	/**
	 * Package-private so that other classes in this package can store and read the e-mail under
	 * the same key.
	 */
	static final String PREF_EMAIL = "email";

	/**
	 * Holds the name() of a ReportOnError constant.
	 */
	private static final String PREF_REPORT_ON_ERROR = "reportOnError";

	/** The system properties collected into each report. */
	private static final String[] SYSTEM_PROPERTIES = { "java.version", "java.vendor", "java.vm.name", "osgi.ws",
			"osgi.nl", "eclipse.buildId", "eclipse.product" };

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private BugReportUtil() {
	}

	/** @return a new report on the running platform, from the current user */
	public static Report createReport() {
		BugReportFactory factory = BugReportFactory.eINSTANCE;
		Report report = factory.createReport();
		report.setDate(new Date());

		OS os = factory.createOS();
		os.setName(System.getProperty("os.name"));
		// The architecture comes from the platform; the OS name and version come from system
		// properties.
		os.setArchitecture(Platform.getOSArch());
		os.setVersion(System.getProperty("os.version"));
		report.setOs(os);

		Product product = factory.createProduct();
		// Without a defined product this is null. The product object is still set on the report,
		// but its name and version are left unset.
		IProduct running = Platform.getProduct();
		if (running != null) {
			product.setName(running.getName());
			product.setVersion(running.getDefiningBundle().getVersion().toString());
		}
		report.setProduct(product);

		Reporter reporter = factory.createReporter();
		reporter.setName(System.getProperty("user.name"));
		// Null when no e-mail has been stored yet.
		reporter.setEmail(BugReportModelPlugin.getPreferences().get(PREF_EMAIL, null));
		report.setReporter(reporter);

		for (String name : SYSTEM_PROPERTIES) {
			// Properties the JVM does not define are skipped, so only defined ones appear, in the
			// order of the array.
			if (System.getProperty(name) != null) {
				Property property = factory.createProperty();
				property.setName(name);
				property.setValue(System.getProperty(name));
				property.setType(PropertyType.SYSTEM);
				report.getProperties().add(property);
			}
		}
		return report;
	}

	/** @return the report as text, as the user reads it */
	public static String reportToString(Report report) {
		StringBuilder text = new StringBuilder();
		// StringBuilder appends a null summary or date as the text "null".
		text.append("Summary: ").append(report.getSummary()).append(StringUtil.NEWLINE);
		text.append("Date: ").append(report.getDate()).append(StringUtil.NEWLINE);
		text.append("Operating System: ").append(new OSConverter().convert(report.getOs())).append(StringUtil.NEWLINE);
		text.append("Product: ").append(new ProductConverter().convert(report.getProduct())).append(StringUtil.NEWLINE);
		if (report.getReporter() != null) {
			text.append("Reporter: ").append(report.getReporter().getName());
			if (!StringUtil.isBlank(report.getReporter().getEmail())) {
				text.append(" <").append(report.getReporter().getEmail()).append('>');
			}
			text.append(StringUtil.NEWLINE);
		}
		text.append(StringUtil.NEWLINE).append("Description:").append(StringUtil.NEWLINE);
		// A null description prints as an empty line.
		text.append(report.getDescription() == null ? "" : report.getDescription()).append(StringUtil.NEWLINE);
		if (!report.getProperties().isEmpty()) {
			text.append(StringUtil.NEWLINE).append("Properties:").append(StringUtil.NEWLINE);
			for (Property property : report.getProperties()) {
				text.append("  ").append(property.getName()).append(" = ").append(property.getValue()).append(StringUtil.NEWLINE);
			}
		}
		if (!report.getAttachments().isEmpty()) {
			text.append(StringUtil.NEWLINE).append("Attachments:").append(StringUtil.NEWLINE);
			for (Attachment attachment : report.getAttachments()) {
				// Each line gives the entry path used in the zip, followed by the source file in
				// parentheses.
				text.append("  ").append(attachment.getEffectiveTargetPath()).append(" (")
						.append(attachment.getAbsoluteSourcePath()).append(')').append(StringUtil.NEWLINE);
			}
		}
		// The Error section comes last, with no trailing newline.
		if (!StringUtil.isBlank(report.getError())) {
			text.append(StringUtil.NEWLINE).append("Error:").append(StringUtil.NEWLINE).append(report.getError());
		}
		return text.toString();
	}

	/**
	 * Writes a zip file holding the report, under {@link #REPORT_ENTRY}, and the file of each
	 * attachment under its effective target path.
	 *
	 * @param saveOptions the options of the report's XMI resource, or null
	 */
	public static void zipReport(Report report, File file, Map<?, ?> saveOptions, IProgressMonitor monitor)
			throws IOException {
		// One unit of work for the report entry plus one per attachment; for example, 3
		// attachments give 4 units.
		SubMonitor progress = SubMonitor.convert(monitor, "Saving " + file.getName(), report.getAttachments().size() + 1);
		// try-with-resources closes the zip and file streams even on cancel or failure; this
		// method does not delete a partly written file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(REPORT_ENTRY));
			Resource resource = new XMIResourceImpl();
			// A copy is saved because adding the report itself to a new resource's contents would
			// take it out of its current resource.
			resource.getContents().add(EcoreUtil.copy(report));
			resource.save(zip, saveOptions);
			zip.closeEntry();
			progress.worked(1);
			for (Attachment attachment : report.getAttachments()) {
				// Cancellation is checked only between attachments, not while the report entry or
				// a single file is being written.
				if (progress.isCanceled()) {
					throw new OperationCanceledException();
				}
				// Two attachments with the same effective target path make ZipOutputStream throw a
				// ZipException for the duplicate entry.
				zip.putNextEntry(new ZipEntry(attachment.getEffectiveTargetPath()));
				// A missing source file makes Files.copy throw an IOException, which ends the zip
				// there.
				Files.copy(new File(attachment.getAbsoluteSourcePath()).toPath(), zip);
				zip.closeEntry();
				progress.worked(1);
			}
		}
	}

	/** @return whether reports can be made: only while an adapter is active can one be sent */
	public static boolean isGenReportEnabled() {
		// A null descriptor means no adapter is active.
		return BugReportAdapterRegistry.getInstance().getActiveAdapterDescriptor() != null;
	}

	public static ReportOnError getReportOnError() {
		// Defaults to PROMPT when nothing is stored; a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		return ReportOnError.valueOf(BugReportModelPlugin.getPreferences().get(PREF_REPORT_ON_ERROR,
				ReportOnError.PROMPT.name()));
	}

	public static void setReportOnError(ReportOnError onError) {
		// Saved at once, so the choice persists without a later flush.
		BugReportModelPlugin.getPreferences().put(PREF_REPORT_ON_ERROR, onError.name());
		BugReportModelPlugin.savePreferences();
	}
}
