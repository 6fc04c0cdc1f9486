/*
 * Exposes the injected game model's positions, returning the same list as this query's answer.
 */
package com.sytania;

import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.List;

/**
 * Le posizioni della partita.
 */
public final class PositionsQuery extends DescribedObject<List<ScoresheetPosition>> {

	@Inject
	private GameModel model;

	public List<ScoresheetPosition> positions() {
		return model.positions();
	}
	
	@Override
	public List<ScoresheetPosition> get() {
		return positions();
	}
}
