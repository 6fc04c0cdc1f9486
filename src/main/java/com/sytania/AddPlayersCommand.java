/*
 * Command that passes a GameInfo array, or null for the no-argument form, to the injected
 * Connector's addPlayers.
 */
package com.sytania;

/**
 * Comando "aggiungi giocatori" (con {@code players} null se costruito senza argomenti).
 */
public final class AddPlayersCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	private final GameInfo[] players;

	/** Variante senza argomenti: passa {@code null} al connector. */
	public AddPlayersCommand() {
		this.players = null;
	}

	/** Variante con i giocatori da aggiungere. */
	public AddPlayersCommand(GameInfo[] players) {
		this.players = players;
	}

	public Void invoke() {
		target.addPlayers(players);
		return null;
	}

	@Override
	protected String[] getParameters() {
		// Only the first player is described: its colour, its name with spaces turned into
		// underscores, and its description as is. A null array gives null parameters.
		return players == null ? null : new String[]{String.valueOf(players[0].getColor()), players[0].getName().replace(' ', '_'), players[0].getDescription()};
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
