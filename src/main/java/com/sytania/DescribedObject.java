/*
 * Abstract Supplier2 base whose toString is the class name after its last dot, passed through
 * StringLib.uncapitalize once in the constructor. When describeArgs returns non-null, its strings
 * are appended in parentheses. By default describeArgs returns null, so toString is the bare name.
 */
package com.sytania;

import it.ghero.commons.ArrayLib;
import it.ghero.commons.StringLib;

/**
 * Un oggetto con una rappresentazione toString
 * basata sul nome della classe e sugli argomenti descritti, e
 * una implementazione di Supplier2
 *
 */
public abstract class DescribedObject<R> implements Supplier2<R> {
	private final String simpleName;

	protected DescribedObject() {
		this.simpleName = StringLib.uncapitalize(StringLib.substringAfterLast(
				getClass().getName(), "."));
	}

	@Override
	public final String toString() {
		final String[] args = describeArgs();
		return args == null ?
				simpleName :
				simpleName + ArrayLib.toString(args, "(", ")", ",", null, "null");
	}

	/**
	 * Descrizione degli argomenti significativi della classe, basata
	 * su stringhe.
	 */
	protected String[] describeArgs() {
		return null;
	}
}
