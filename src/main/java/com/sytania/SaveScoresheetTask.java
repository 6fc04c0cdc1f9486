/*
 * Event that saves the given scoresheet through AppSettings; a GameFileException propagates out
 * of execute.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetToPgn;

public final class SaveScoresheetTask extends ErrorAwareEvent<Void, GameFileException> {

	@Inject
	private AppSettings service;

	private final Scoresheet scoresheet;

	public SaveScoresheetTask(Scoresheet scoresheet) { this.scoresheet = scoresheet; }

	public Void saveScoresheet() throws GameFileException {
		service.saveScoresheet(scoresheet);
		return null;
	}

	@Override
	protected String[] getParameters() { return new String[] { ScoresheetToPgn.getPgn(scoresheet) }; }

	@Override
	public Void execute() throws GameFileException { return saveScoresheet(); }
}
