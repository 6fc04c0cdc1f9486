/*
 * Event whose execute flips the board through MainController and returns null.
 */
package com.sytania;

public final class FlipBoardTask extends SimpleEvent {

	@Inject
	private MainController service;

	public FlipBoardTask() {}

	public Void flipBoard() {
		service.flipBoard();
		return null;
	}

	@Override
	public Object execute() throws Exception { return flipBoard(); }
}
