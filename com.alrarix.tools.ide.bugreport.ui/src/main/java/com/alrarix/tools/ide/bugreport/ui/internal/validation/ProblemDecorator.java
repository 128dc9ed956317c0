/*
 * Decorates viewer labels for EMF objects that a model validation diagnostic reports as having
 * problems. handleModelValidation walks the diagnostic tree and records each diagnostic under
 * every EObject in its data. It then asks listeners to refresh both the previously and the newly
 * affected elements. decorateImage adds a warning or error overlay for the worst recorded
 * severity, and getTooltipText lists the recorded messages. decorate wraps an existing label
 * provider so it uses these decorations.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.validation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.alrarix.tools.ide.bugreport.internal.BugReportModelPlugin;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.ui.jface.DelegatingLabelProvider;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ProblemDecorator
		implements ILabelDecorator, EditorHelper.IModelValidationListener {

	/**
	 * Several diagnostics can be stored per object, in insertion order.
	 */
	private final Multimap<EObject, Diagnostic> problems;
	/**
	 * Objects decorated after the last validation; each validation replaces this set.
	 */
	private Set<EObject> targets;

	private final ISharedImages images;
	/**
	 * Overlay images created here are cached by this manager and released by dispose.
	 */
	private final ResourceManager resources;
	final ListenerList listeners;

	public ProblemDecorator() {
		super();

		problems = ArrayListMultimap.create();
		targets = Sets.newLinkedHashSet();
		listeners = new ListenerList();

		resources = new LocalResourceManager(JFaceResources.getResources());
		images = PlatformUI.getWorkbench().getSharedImages();
	}

	@Override
	public String decorateText(String text, Object element) {
		return text; // nothing to do
	}

	@Override
	public Image decorateImage(Image image, Object element) {
		Image result = image;

		// A null base image is returned as is, with no overlay.
		if (result != null) {
			EObject object = Reflector.tryCast(element, EObject.class);

			ImageDescriptor overlayDesc = null;
			if (object != null) {
				// Only WARNING and ERROR give an overlay. INFO, OK, and the -1 returned for
				// objects with no problems leave the image unchanged.
				switch (getSeverity(object)) {
				case Diagnostic.WARNING:
					overlayDesc = images.getImageDescriptor(
							ISharedImages.IMG_DEC_FIELD_WARNING);
					break;
				case Diagnostic.ERROR:
					overlayDesc = images.getImageDescriptor(
							ISharedImages.IMG_DEC_FIELD_ERROR);
					break;
				}
			}

			if (overlayDesc != null) {
				DecorationOverlayIcon overlay = new DecorationOverlayIcon(
						result, overlayDesc, IDecoration.BOTTOM_LEFT);
				// Fetching through the resource manager reuses one image per equal overlay
				// descriptor, instead of allocating a new image on each call.
				result = resources.get(overlay);
			}
		}

		return result;
	}

	/**
	 * Returns null for non-EObject elements or elements without problems.
	 */
	public String getTooltipText(Object element) {
		String result = null;

		EObject object = Reflector.tryCast(element, EObject.class);
		if (object != null) {
			result = getProblemMessages(object);
		}

		return result;
	}

	/**
	 * Takes the maximum severity, so an object with one WARNING and one ERROR diagnostic yields
	 * ERROR.
	 */
	private int getSeverity(EObject object) {
		int result = -1;

		if (problems.containsKey(object)) {
			for (Diagnostic next : problems.get(object)) {
				result = Math.max(result, next.getSeverity());
			}
		}

		return result;
	}

	private String getProblemMessages(EObject object) {
		String result = null;

		if (problems.containsKey(object)) {
			Collection<Diagnostic> diagnostics = problems.get(object);
			// A single diagnostic gives its bare message. Three diagnostics give the header "This
			// element has 3 problems:" followed by one " - message" line each.
			if (diagnostics.size() == 1) {
				result = diagnostics.iterator().next().getMessage();
			}

			else {
				StringBuilder buf = new StringBuilder();

				buf.append(NLS.bind(
						"This element has {0} problems:", diagnostics.size())); //$NON-NLS-1$

				for (Diagnostic next : diagnostics) {
					buf.append(StringUtil.NEWLINE).append(" - ") //$NON-NLS-1$
							.append(next.getMessage());
				}

				result = buf.toString();
			}
		}

		return result;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		listeners.remove(listener);
	}

	void fireLabelProviderChanged(Iterable<? extends EObject> elements) {
		LabelProviderChangedEvent event = new LabelProviderChangedEvent(this,
				Iterables.toArray(elements, Object.class));

		// Each listener's exception is logged and caught, so the remaining listeners still receive
		// the event.
		for (Object next : listeners.getListeners()) {
			try {
				((ILabelProviderListener) next)
						.labelProviderChanged(event);
			}

			catch (Exception e) {
				BugReportModelPlugin.log(
						"Uncaught exception in label provider listener.", e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void handleModelValidation(Diagnostic diagnostic) {
		// Problems from earlier validations are discarded; only this diagnostic's results remain.
		problems.clear();

		Set<EObject> targetElements = Sets.newLinkedHashSet();

		// The root diagnostic's own data is skipped; only its descendants are collected.
		for (Diagnostic child : diagnostic.getChildren()) {
			collect(targetElements, child);
		}

		// invalidate copied old and new elements
		if ((targets.size() > 0) || (targetElements.size() > 0)) {
			targets.addAll(targetElements);
			fireLabelProviderChanged(targets);
			// The new set becomes the baseline; the old set, with the new elements added, is no
			// longer used.
			targets = targetElements;
		}
	}

	/**
	 * Walks depth first. Data entries that are not EObjects are ignored, and a diagnostic naming
	 * two objects is recorded under both.
	 */
	private void collect(Set<EObject> targetElements, Diagnostic diagnostic) {
		// Collect the data associated with the element
		// to indicate that problems occurred with that element.
		if (diagnostic.getData() != null && (diagnostic.getData().size() > 0)) {
			for (Object data : diagnostic.getData()) {
				if (data instanceof EObject) {
					targetElements.add((EObject) data);
					problems.put((EObject) data, diagnostic);
				}
			}
		}

		for (Diagnostic child : diagnostic.getChildren()) {
			collect(targetElements, child);
		}
	}

	@Override
	public void dispose() {
		resources.dispose();
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false; // nothing to do
	}

	/**
	 * Returns null when clazz accepts neither delegating provider type. The column variant is
	 * checked first and also overrides tooltips from getTooltipText.
	 */
	public <T> T decorate(Class<T> clazz, ILabelProvider provider) {
		T result = null;

		if (clazz.isAssignableFrom(DelegatingLabelProvider.DelegatingColumnLabelProvider.class)) {
			// The array holds the decorating wrapper first and the undecorated provider second.
			result = (T) new DelegatingLabelProvider.DelegatingColumnLabelProvider(new Object[]{
					new DecoratingLabelProvider(provider, this),
							provider}) {
						@Override
						public String getToolTipText(Object element) {
							return ProblemDecorator.this.getTooltipText(element);
						}
					};
		}

		else if (clazz.isAssignableFrom(DelegatingLabelProvider.class)) {
			result = (T) new DelegatingLabelProvider(new Object[]{
					new DecoratingLabelProvider(provider, this),
							provider});
		}

		return result;
	}

}
