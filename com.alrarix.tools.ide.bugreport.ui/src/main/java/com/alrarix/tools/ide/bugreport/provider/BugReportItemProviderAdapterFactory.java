package com.alrarix.tools.ide.bugreport.provider;

import com.alrarix.tools.ide.bugreport.BugReportPackage;

import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

/** Supplies the item providers of the bug report model, which work reflectively. */
public class BugReportItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		// Also answers for the package itself, so lookups keyed on the bug report package find
		// this factory.
		return type == BugReportPackage.eINSTANCE || super.isFactoryForType(type);
	}
}
