/*
 * Callback contract: visit takes one BeanInitReport per call, and finish takes no arguments.
 */
package com.sytania;

public interface Visitor {
	void visit(BeanInitReport beanReport);

	void finish();
}
