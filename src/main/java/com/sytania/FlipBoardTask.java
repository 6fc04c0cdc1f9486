/*
 * Event whose execute flips the board through AppSettings and returns null.
 */
package com.sytania;

public final class FlipBoardTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public FlipBoardTask() {}

	public Void flipBoard() {
		service.flipBoard();
		return null;
	}

	@Override
	public Void execute() { return flipBoard(); }
}
