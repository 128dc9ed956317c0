package com.alrarix.tools.ide.emf.edit.util;

import com.alrarix.tools.utils.collect.Block;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Hands the notifications of an object's features to blocks:
 * <code>NotificationBroker.on(object).register(block, features...).register()</code>.
 */
public class NotificationBroker {
	private final EObject target;
	/**
	 * Blocks run in the order they were registered; registering a block again replaces its
	 * features but keeps its place.
	 */
	private final Map<Block<Notification>, List<EStructuralFeature>> blocks = new LinkedHashMap<Block<Notification>, List<EStructuralFeature>>();

	private NotificationBroker(EObject target) {
		this.target = target;
	}

	public static NotificationBroker on(EObject target) {
		return new NotificationBroker(target);
	}

	/** Applies the block to each notification of one of the features, or of any feature when none is given. */
	public NotificationBroker register(Block<Notification> block, EStructuralFeature... features) {
		// Calling it with no features makes an empty list, which matches every feature.
		blocks.put(block, Arrays.asList(features));
		return this;
	}

	/** Starts listening to the object. */
	public Registration register() {
		// Blocks registered after this call still apply, since the map is read at each
		// notification; each call adds another adapter, so calling it twice applies every block
		// twice.
		Registration registration = new Registration();
		target.eAdapters().add(registration);
		return registration;
	}

	/** Listens to the object until {@link #unregister()}. */
	public class Registration extends AdapterImpl {

		@Override
		public void notifyChanged(Notification notification) {
			for (Map.Entry<Block<Notification>, List<EStructuralFeature>> entry : blocks.entrySet()) {
				if (entry.getValue().isEmpty() || entry.getValue().contains(notification.getFeature())) {
					entry.getKey().apply(notification);
				}
			}
		}

		public void unregister() {
			target.eAdapters().remove(this);
		}
	}
}
