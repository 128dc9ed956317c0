/*
 * Combines several label providers into one by asking them in array order. Text and image each
 * come from the first delegate that is an ILabelProvider and gives a non-null answer, while
 * listeners and label-property checks go to every delegate that is an IBaseLabelProvider. The
 * nested column provider wraps such a combined provider so that a table or tree column can use the
 * same delegates through cell updates.
 */
package com.alrarix.tools.utils.ui.jface;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * Answers each label request with the first delegate that can. Listeners are added to the
 * delegates; the delegates belong to the caller, which disposes them.
 */
public class DelegatingLabelProvider implements ILabelProvider {
	/**
	 * Any objects may be passed; an entry that implements neither interface is skipped by every
	 * method.
	 */
	private final Object[] delegates;

	public DelegatingLabelProvider(Object[] delegates) {
		this.delegates = delegates;
	}

	@Override
	public String getText(Object element) {
		// Order matters: with delegates {A, B}, if A returns "Task" then B is never asked, and if
		// A returns null then B's text is used.
		for (Object delegate : delegates) {
			if (delegate instanceof ILabelProvider) {
				String text = ((ILabelProvider) delegate).getText(element);
				if (text != null) {
					return text;
				}
			}
		}
		// Reached when the array is empty or every label provider answered null.
		return null;
	}

	@Override
	public Image getImage(Object element) {
		// The image is chosen apart from the text, so an element's text and image may come from
		// different delegates.
		for (Object delegate : delegates) {
			if (delegate instanceof ILabelProvider) {
				Image image = ((ILabelProvider) delegate).getImage(element);
				if (image != null) {
					return image;
				}
			}
		}
		return null;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		// The listener is added to each base provider, so a change fired by any delegate reaches
		// it.
		for (Object delegate : delegates) {
			if (delegate instanceof IBaseLabelProvider) {
				((IBaseLabelProvider) delegate).addListener(listener);
			}
		}
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		for (Object delegate : delegates) {
			if (delegate instanceof IBaseLabelProvider) {
				((IBaseLabelProvider) delegate).removeListener(listener);
			}
		}
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		for (Object delegate : delegates) {
			// True as soon as one delegate says the property affects its labels; false for an
			// empty array.
			if (delegate instanceof IBaseLabelProvider && ((IBaseLabelProvider) delegate).isLabelProperty(element, property)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		// the delegates belong to the caller
	}

	/** A column label provider answered by its delegates. */
	public static class DelegatingColumnLabelProvider extends CellLabelProvider {
		private final DelegatingLabelProvider labels;

		public DelegatingColumnLabelProvider(Object[] delegates) {
			labels = new DelegatingLabelProvider(delegates);
		}

		@Override
		public void update(ViewerCell cell) {
			String text = labels.getText(cell.getElement());
			// SWT items do not accept null text, so a missing label becomes an empty string.
			cell.setText(text == null ? "" : text);
			// A null image leaves the cell without an image.
			cell.setImage(labels.getImage(cell.getElement()));
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
			labels.addListener(listener);
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			labels.removeListener(listener);
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return labels.isLabelProperty(element, property);
		}
	}
}
