/*
 * Wraps another TokenStyler and gives the top-level scoresheet token at the repertoire position
 * its own foreground key. Every other foreground request, and every background request, goes to
 * the delegate.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;

final class RepertoireExitMessages implements TokenStyler {

	static final String FOREGROUND_EXIT_KEY =
		"SCORESHEET_PANEL_MOVE_FOREGROUND_REPERTOIRE_EXIT";

	private final ScoresheetPosition repertoirePosition;

	private final TokenStyler delegate;

	RepertoireExitMessages(ScoresheetPosition repertoirePosition, TokenStyler delegate) {
		this.repertoirePosition = repertoirePosition;
		this.delegate = delegate;
	}

	@Override
	public String foregroundStyle(
		Scoresheet scoresheet,
		ScoresheetToken token,
		MoveContext context
	) {
		// Positions are compared by identity and only at depth 0, so a variation reaching the same
		// position keeps the delegate's style. A null repertoirePosition turns the override off.
		if (repertoirePosition != null
			&& token.getDepth() == 0
			&& token.getPosition() == repertoirePosition)
			return FOREGROUND_EXIT_KEY;
		return delegate.foregroundStyle(scoresheet, token, context);
	}

	@Override
	public String backgroundStyle(
		Scoresheet scoresheet,
		ScoresheetToken token,
		MoveContext context
	) {
		return delegate.backgroundStyle(scoresheet, token, context);
	}
}
