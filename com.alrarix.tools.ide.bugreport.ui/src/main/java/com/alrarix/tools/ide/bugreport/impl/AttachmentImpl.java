/*
 * Stores an attachment's source and target paths in EMF's dynamic feature settings and derives an
 * effective target path from them. That path is the target path when it is non-empty, and
 * otherwise the file name of the source path. Both setters read the effective value before the
 * change and again after it, so listeners get a notification for the derived feature as well as
 * for the one that was set.
 */
package com.alrarix.tools.ide.bugreport.impl;

import com.alrarix.tools.ide.bugreport.Attachment;
import com.alrarix.tools.ide.bugreport.BugReportPackage.Literals;

import java.io.File;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** An attachment; its features are kept reflectively, its effective target path is derived. */
public class AttachmentImpl extends MinimalEObjectImpl.Container implements Attachment {

	@Override
	protected EClass eStaticClass() {
		return Literals.ATTACHMENT;
	}

	@Override
	protected int eStaticFeatureCount() {
		// Zero static features makes every feature dynamic, so EMF keeps its value in the object's
		// settings instead of in Java fields.
		return 0;
	}

	public String getSourcePath() {
		return (String) eGet(Literals.ATTACHMENT__SOURCE_PATH, true);
	}

	public void setSourcePath(String newSourcePath) {
		String oldEffectiveTargetPath = getEffectiveTargetPath();
		eSet(Literals.ATTACHMENT__SOURCE_PATH, newSourcePath);
		notifyEffectiveTargetPath(oldEffectiveTargetPath);
	}

	public String getTargetPath() {
		return (String) eGet(Literals.ATTACHMENT__TARGET_PATH, true);
	}

	public void setTargetPath(String newTargetPath) {
		String oldEffectiveTargetPath = getEffectiveTargetPath();
		eSet(Literals.ATTACHMENT__TARGET_PATH, newTargetPath);
		notifyEffectiveTargetPath(oldEffectiveTargetPath);
	}

	public String getEffectiveTargetPath() {
		String targetPath = getTargetPath();
		if (targetPath != null && targetPath.length() > 0) {
			return targetPath;
		}
		// Example: target "" and source "/tmp/run/log.txt" give "log.txt", while target "a.txt"
		// wins over any source.
		return getSourcePath() == null ? null : new File(getSourcePath()).getName();
	}

	public String getAbsoluteSourcePath() {
		return getSourcePath() == null ? null : new File(getSourcePath()).getAbsolutePath();
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// The derived feature has no stored value, so a reflective read of it is computed here,
		// and every other feature goes to the dynamic settings.
		if (eClass().getEStructuralFeature(featureID) == Literals.ATTACHMENT__EFFECTIVE_TARGET_PATH) {
			return getEffectiveTargetPath();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	private void notifyEffectiveTargetPath(String oldValue) {
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, Literals.ATTACHMENT__EFFECTIVE_TARGET_PATH,
					oldValue, getEffectiveTargetPath()));
		}
	}
}
