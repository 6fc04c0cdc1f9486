/*
 * Event that hands a position, its sequence and a keepOpen flag to the model. A condition gates it
 * and is evaluated at execution rather than at construction, so a command created earlier does
 * nothing if the condition has turned false by then.
 */
package com.sytania;

import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Passa al modello della partita una posizione con la sua sequenza, solo se la
 * condizione e' ancora vera quando il comando viene eseguito.
 */
public final class PositionCommand extends SimpleEvent<Void> {
	
	@Inject
	private GameModel model;
	
	private final ScoresheetPosition position;
	
	private final List<ScoresheetPosition> positions;
    
	private final boolean keepOpen;
	
	private final BooleanSupplier condition;
	
    public PositionCommand(
    		ScoresheetPosition position, 
    		List<ScoresheetPosition> positions, 
    		boolean keepOpen) {
    	// Without an explicit condition the gate always passes.
    	this(position,positions,keepOpen,()->true);
    }
    
    public PositionCommand(
    		ScoresheetPosition position, 
    		List<ScoresheetPosition> positions, 
    		boolean keepOpen,
    		BooleanSupplier condition) {
    	this.condition = condition;
    	this.position = position;
    	this.positions = positions;
    	this.keepOpen = keepOpen;
    }
    
    public Void perform() {
    	// Evaluated on every perform, so the supplier sees the state at that moment.
    	if(condition.getAsBoolean()) {
    		model.setPosition(position,positions,keepOpen);
    	}
    	return null;
    }
    
	@Override
	protected String[] getParameters() {
		// Describes the command only by the position's FEN and keepOpen; the sequence is left out.
		return new String[] {position.getFen(),String.valueOf(keepOpen)};
	}

	@Override
	public Void execute() {
		return perform();
	}

}
