/*
 * Turns a Product into one display line for data binding: name "ide" and version "2.1" give "ide -
 * 2.1", a null product gives an empty string, and a null field shows as the text null.
 */
package com.alrarix.tools.ide.bugreport.converters;

import com.alrarix.tools.ide.bugreport.Product;

import org.eclipse.core.databinding.conversion.Converter;

/** Shows a product as "name - version". */
public class ProductConverter extends Converter<Object, String> {

	public ProductConverter() {
		super(Product.class, String.class);
	}

	@Override
	public String convert(Object fromObject) {
		Product product = (Product) fromObject;
		return product == null ? "" : product.getName() + " - " + product.getVersion();
	}
}
