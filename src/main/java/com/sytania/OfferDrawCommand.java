/*
 * Command of the draw offer: without arguments the user offers a draw to the computer
 * (Connector.offerDraw); with the game's number, the computer's acceptance ends that game drawn
 * (Connector.agreeDraw).
 */
package com.sytania;

/**
 * Comando "proponi la patta" ({@link Connector#offerDraw()}, {@link Connector#agreeDraw(int)}).
 */
public final class OfferDrawCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	/** La partita in cui il computer accetta, null per la proposta dell'utente. */
	private final Integer accepted;

	public OfferDrawCommand() {
		this.accepted = null;
	}

	public OfferDrawCommand(int accepted) {
		this.accepted = accepted;
	}

	@Override
	public Void execute() {
		if (accepted == null) {
			target.offerDraw();
		} else {
			target.agreeDraw(accepted);
		}
		return null;
	}
}
