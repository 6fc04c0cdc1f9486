/*
 * Described object whose get returns AppSettings' entry list.
 */
package com.sytania;

import java.util.List;

public final class GetEntriesTask extends DescribedObject<List<AppSettings.GameEntry>> {

	@Inject
	private AppSettings service;

	public GetEntriesTask() {}

	public List<AppSettings.GameEntry> getEntries() { return service.getEntries(); }

	@Override
	public List<AppSettings.GameEntry> get() { return getEntries(); }
}
