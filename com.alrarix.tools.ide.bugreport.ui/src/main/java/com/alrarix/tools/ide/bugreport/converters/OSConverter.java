/*
 * Turns an OS into one display line for data binding: name "win", architecture "x86" and version
 * "10" give "win, x86 - 10", a null OS gives an empty string, and a null field shows as the text
 * null.
 */
package com.alrarix.tools.ide.bugreport.converters;

import com.alrarix.tools.ide.bugreport.OS;

import org.eclipse.core.databinding.conversion.Converter;

/** Shows an operating system as "name, architecture - version". */
public class OSConverter extends Converter<Object, String> {

	public OSConverter() {
		super(OS.class, String.class);
	}

	@Override
	public String convert(Object fromObject) {
		OS os = (OS) fromObject;
		return os == null ? "" : os.getName() + ", " + os.getArchitecture() + " - " + os.getVersion();
	}
}
