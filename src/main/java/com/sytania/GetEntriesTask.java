/*
 * Described object whose get returns MainController's entry list.
 */
package com.sytania;

import java.util.List;

public final class GetEntriesTask extends DescribedObject {

	@Inject
	private MainController service;

	public GetEntriesTask() {}

	public List<MainController.Entry> getEntries() { return service.getEntries(); }

	@Override
	public Object get() { return getEntries(); }
}
