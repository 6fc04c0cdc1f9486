/*
 * Exposes the injected game model's positions, returning the same list as this query's description
 * arguments.
 */
package com.sytania;

import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.List;

/**
 * Le posizioni della partita.
 */
public final class PositionsQuery extends DescribedObject {

	@Inject
	private GameModel model;

	public List<ScoresheetPosition> positions() {
		return model.positions();
	}
	
	@Override
	public Object describeArgs() {
		return positions();
	}
}
