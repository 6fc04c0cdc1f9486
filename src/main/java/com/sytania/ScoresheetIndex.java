/*
 * Keeps a map from a normalized FEN to the scoresheet node where that position occurs. The map is
 * filled by a depth-first walk from the root that stops at hidden moves, so hidden lines and
 * everything below them stay out of the lookup. Each public method normalizes the CompletePosition
 * it receives and looks it up before it reads or edits the moves leaving that node. Edits that
 * bring a subtree into view or take one out call rebuildIndex, while edits that only touch hidden
 * or marked flags or comments leave the map alone. buildMoveOptions combines the recorded moves
 * with legal moves that transpose into indexed positions.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalFenException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.ArrayLib;
import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.util.HashMap;
import java.util.Map;

/**
 * Indice delle posizioni di una {@link Scoresheet}. La chiave è la FEN ridotta ai
 * primi campi (cfr. {@link #normalizeFen}) invece della FEN completa, così una
 * {@link CompletePosition} si collega alla {@link ScoresheetPosition} corrispondente
 * anche se i contatori di mossa differiscono. Le posizioni raggiunte da mosse
 * nascoste non sono indicizzate.
 */
public final class ScoresheetIndex {

	/** Tag di comando nei commenti PGN ({@code [%...]}). */
	private static final String COMMENT_TAG_REGEX = "\\[%[^\\]]*\\]";

	/**
	 * The tree that is both indexed and edited in place, so every change made through this class
	 * goes straight into it.
	 */
	private final Scoresheet scoresheet;
	private final int maxPly;
	/**
	 * When several visible paths reach the same position, the node visited last in the depth-first
	 * walk is kept, because put overwrites the earlier entry.
	 */
	private final Map<String, ScoresheetPosition> positionsByFen = new HashMap<String, ScoresheetPosition>();

	ScoresheetIndex(final int maxPly, final Scoresheet scoresheet) {
		this.maxPly = maxPly;
		this.scoresheet = scoresheet;
		// The map is filled at once, so queries work right after construction.
		rebuildIndex();
	}

	private void rebuildIndex() {
		// Clearing first drops positions whose moves were removed since the last walk.
		positionsByFen.clear();
		indexPosition(scoresheet.getRootPosition());
	}

	private void indexPosition(final ScoresheetPosition position) {
		final String fen = normalizeFen(position.getFen());
		positionsByFen.put(fen, position);
		for (final ScoresheetPosition child : position.getChildren()) {
			// Children reached through a hidden move are not visited, so neither they nor any
			// deeper position enter the map by this path; such a position is still indexed if a
			// visible path also reaches it.
			if (!isHidden(child.getParentMove())) {
				indexPosition(child);
			}
		}
	}

	/** Mossa nascosta: NAG 238, esclusa dall'indice. */
	private static boolean isHidden(final ScoresheetMove move) {
		return move.hasNag(238);
	}

	/** Mossa nascosta (NAG 238). */
	public static boolean isPlaceholder(final ScoresheetMove move) {
		return isHidden(move);
	}

	/**
	 * Mossa marcata: NAG 237. Le posizioni raggiunte passando da una mossa marcata
	 * non propongono mosse (cfr. {@link #buildMoveOptions}).
	 */
	public static boolean isMarked(final ScoresheetMove move) {
		return move.hasNag(237);
	}

	/** Posizione presente nel tracciato per la forma indicata, o null. */
	public ScoresheetPosition getPosition(final String fen) {
		// Any full FEN of the position works, because it is normalized first; two FENs that differ
		// only in their move counters find the same node.
		return positionsByFen.get(normalizeFen(fen));
	}

	/**
	 * Riduce una FEN alla forma di posizione usata come chiave di lookup (i primi
	 * campi, senza i contatori di mossa).
	 */
	public static String normalizeFen(final String fen) {
		final String[] fenParts = StringLib.getTokens(fen, ' ');
		// Anything other than exactly six space-separated fields throws IllegalFenException, so
		// every lookup in this class throws on a malformed FEN rather than returning a miss.
		if (fenParts.length != 6) {
			throw new IllegalFenException(fen);
		}
		return StringLib.join(fenParts, " ", 0, 3);
	}

	public int getMaxPly() {
		return maxPly;
	}

	public Scoresheet getScoresheet() {
		return scoresheet;
	}

	public boolean containsPosition(final CompletePosition position) {
		return positionsByFen.containsKey(normalizeFen(position.getFen()));
	}

	public boolean isMoveAccepted(final CompletePosition position, final String notation) {
		final ScoresheetPosition child = findChild(position, notation);
		// A recorded but hidden move counts as not accepted, so this method and isHiddenMove split
		// the recorded moves into two separate groups.
		return child != null && !isHidden(child.getParentMove());
	}

	private ScoresheetPosition findChild(final CompletePosition position, final String notation) {
		final ScoresheetPosition parent = positionsByFen.get(normalizeFen(position.getFen()));
		// Null when the position is not indexed or has no move with this notation.
		return parent == null ? null : parent.getChildByNotation(notation);
	}

	/**
	 * Aggiunge la mossa in coda alla posizione, o la rende di nuovo visibile se già
	 * presente, e ricostruisce l'indice. Nulla se la posizione non è indicizzata.
	 */
	public void addOrRestoreMove(final CompletePosition parent, final String notation, final String shortNotation, final String childFen) {
		final String fen = normalizeFen(parent.getFen());
		final ScoresheetPosition parentTracked = positionsByFen.get(fen);
		// Positions outside the index, whether unknown or reachable only through hidden moves, are
		// left untouched.
		if (parentTracked == null) {
			return;
		}
		final ScoresheetPosition existing = parentTracked.getChildByNotation(notation);
		// A new move goes at the end of the children, and an existing hidden move is made visible
		// by dropping its hidden NAG.
		if (existing == null) {
			parentTracked.addMoveAsLast(notation, shortNotation, childFen);
		} else {
			existing.getParentMove().removeNag(238);
		}
		// The rebuild is needed because the new or re-shown child and its subtree must now be
		// reachable through the map.
		rebuildIndex();
	}

	/**
	 * Aggiunge la mossa come nascosta (NAG 238) se la posizione è indicizzata e la
	 * mossa non c'è ancora; altrimenti restituisce false. L'indice non cambia.
	 */
	public boolean addHiddenMove(final CompletePosition parent, final String notation, final String shortNotation, final String childFen) {
		final ScoresheetPosition parentTracked = positionsByFen.get(normalizeFen(parent.getFen()));
		// Also returns false when the move already exists, visible or hidden, so a visible move is
		// never turned into a hidden one here.
		if (parentTracked == null || parentTracked.getChildByNotation(notation) != null) {
			return false;
		}
		final ScoresheetPosition restored = parentTracked.addMoveAsLast(notation, shortNotation, childFen);
		// No rebuild is done, because the walk skips hidden children and the map would come out
		// the same.
		restored.getParentMove().addNag(238);
		return true;
	}

	/** Rimuove la mossa solo se è nascosta. */
	public boolean removeMove(final CompletePosition parent, final String notation) {
		// Only hidden moves can be deleted here; visible ones go through removeChildMove.
		if (!isHiddenMove(parent, notation)) {
			return false;
		}
		// The lookup cannot be null here, because isHiddenMove just found a child through the same
		// key. No rebuild is needed, since a hidden subtree was never walked.
		positionsByFen.get(normalizeFen(parent.getFen())).removeChildByNotation(notation);
		return true;
	}

	public boolean isHiddenMove(final CompletePosition parent, final String notation) {
		final ScoresheetPosition child = findChild(parent, notation);
		return child != null && isHidden(child.getParentMove());
	}

	/** Commento senza i tag {@code [%...]}, con gli spazi normalizzati. */
	private static String cleanComment(final String comment) {
		// StringLib.safe turns a null comment into a string first, then every [%...] command tag
		// is cut out before whitespace is normalized; for example, "Good [%clk 0:05:00] move"
		// loses its clock tag.
		return PgnGames.normalizeWhitespace(StringLib.safe(comment).replaceAll(COMMENT_TAG_REGEX, ""));
	}

	/**
	 * Imposta il commento di una mossa visibile già presente, solo se diverso da
	 * quello registrato; vuoto cancella il commento. Il testo non può contenere '}'.
	 */
	public boolean setComment(final CompletePosition parent, final String notation, final String text) {
		final String comment = PgnGames.normalizeWhitespace(text);
		// '}' is refused because it would close a PGN brace comment; a text containing it fails
		// validation before anything is changed.
		Validate.isTrue(comment.indexOf('}') < 0);
		final ScoresheetPosition existing = findChild(parent, notation);
		// Missing and hidden moves are both refused, so comments are only written on visible
		// recorded moves.
		if (existing == null || isHidden(existing.getParentMove())) {
			return false;
		}
		// The stored comment is trimmed and null is read as empty before comparing, so storing the
		// same text again, or clearing an empty comment, returns false and changes nothing.
		if (comment.equals(StringLib.safe(existing.getComment()).trim())) {
			return false;
		}
		// An empty text clears the comment to null rather than storing an empty string.
		existing.setComment(comment.isEmpty() ? null : comment);
		return true;
	}

	/**
	 * Commento della mossa senza i tag {@code [%...]} e con gli spazi normalizzati,
	 * null se assente.
	 */
	public String getComment(final CompletePosition parent, final String notation) {
		final ScoresheetPosition child = findChild(parent, notation);
		if (child == null) {
			return null;
		}
		final String comment = cleanComment(child.getComment());
		// A comment made only of [%...] tags or blanks reads as null, the same as no comment.
		return comment.isEmpty() ? null : comment;
	}

	/**
	 * Copia nel tracciato le mosse di {@code source} che partono da posizioni
	 * indicizzate e mancano o sono nascoste; le mosse nascoste tornano visibili. Il
	 * commento della sorgente, ripulito, viene copiato se quello esistente è vuoto.
	 * Restituisce il numero di mosse aggiunte o riattivate.
	 */
	public int mergeScoresheet(final Scoresheet source) {
		Validate.notNull(source);
		// The source root must match an indexed position here, or nothing is copied.
		final int added = mergeChildren(source.getRootPosition());
		if (added > 0) {
			// The rebuild runs only when something changed, and it replaces the entries added by
			// putIfAbsent with the result of the ordinary walk.
			rebuildIndex();
		}
		return added;
	}

	private int mergeChildren(final ScoresheetPosition sourceParent) {
		// A source position with no indexed counterpart ends the merge of its whole subtree,
		// because the method returns before recursing.
		final ScoresheetPosition parent = positionsByFen.get(normalizeFen(sourceParent.getFen()));
		if (parent == null) {
			return 0;
		}
		int added = 0;
		for (final ScoresheetPosition sourceSon : sourceParent.getChildren()) {
			final ScoresheetMove sourceMove = sourceSon.getParentMove();
			ScoresheetPosition son = parent.getChildByNotation(sourceMove.getNotation());
			// Visible moves that are already present are left alone, comment included, but the
			// recursion below still descends into them.
			if (son == null || isHidden(son.getParentMove())) {
				if (son == null) {
					son = parent.addMoveAsLast(sourceMove.getNotation(), sourceMove.getShortNotation(), sourceSon.getFen());
				} else {
					son.getParentMove().removeNag(238);
				}
				final String comment = cleanComment(sourceSon.getComment());
				// The cleaned source comment is copied only into an empty destination comment and
				// only when it has no '}', so existing text is never overwritten.
				if (!comment.isEmpty() && comment.indexOf('}') < 0 && StringLib.isBlank(son.getComment())) {
					son.setComment(comment);
				}
				// Registering the child at once lets the recursive call find it as a parent, so a
				// whole new line is copied in one pass. For example, with only 1.e4 here and 1.e4
				// e5 2.Nf3 in the source, e5 is added and registered, then Nf3 is added under it,
				// for a count of 2.
				positionsByFen.putIfAbsent(normalizeFen(sourceSon.getFen()), son);
				++added;
			}
			// The recursion runs for every source child, whether it was copied or not.
			added += mergeChildren(sourceSon);
		}
		return added;
	}

	/** Elimina dalla posizione la mossa indicata e ricostruisce l'indice. */
	public boolean removeChildMove(final CompletePosition position, final String notation) {
		final String fen = normalizeFen(position.getFen());
		final ScoresheetPosition parent = positionsByFen.get(fen);
		if (parent == null) {
			return false;
		}
		// Moves are matched by exact notation; the loop index is kept because removeChild takes
		// the position in the move list.
		final ScoresheetMove[] moves = parent.getMoves();
		for (int i = 0; i < moves.length; ++i) {
			if (moves[i].getNotation().equals(notation)) {
				// The move is removed whether it is visible or hidden, and the walk is redone so
				// that the positions of the removed subtree leave the map.
				parent.removeChild(i);
				rebuildIndex();
				return true;
			}
		}
		return false;
	}

	public boolean toggleMarked(final CompletePosition position, final String notation) {
		final String fen = normalizeFen(position.getFen());
		final ScoresheetPosition parent = positionsByFen.get(fen);
		if (parent == null) {
			return false;
		}
		// The marked NAG is flipped on the first move with this notation. No rebuild is needed,
		// because the walk ignores marks; only buildMoveOptions reads them, through
		// isPathAccepted.
		for (final ScoresheetMove move : parent.getMoves()) {
			if (move.getNotation().equals(notation)) {
				if (move.hasNag(237)) {
					move.removeNag(237);
				} else {
					move.addNag(237);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Opzioni di mossa della posizione: le mosse visibili registrate nel tracciato
	 * (se il percorso fino alla posizione non passa da mosse marcate), selezionabili
	 * se non marcate, poi le mosse legali che portano a una posizione indicizzata con
	 * percorso non marcato (trasposizioni). Null se non ce ne sono.
	 */
	public MoveOptions buildMoveOptions(final CompletePosition position) {
		Validate.notNull(position);
		final Map<String, BookMoveEntry> entriesBySan = new HashMap<String, BookMoveEntry>();
		final String fen = normalizeFen(position.getFen());
		final ScoresheetPosition trackedPosition = positionsByFen.get(fen);
		// Recorded moves are offered only if no move from the root to this node is marked; on a
		// marked path the position can still list transpositions below.
		if (trackedPosition != null && isPathAccepted(trackedPosition)) {
			for (final ScoresheetMove move : trackedPosition.getMoves()) {
				if (!isHidden(move)) {
					final String notation = move.getNotation();
					final String shortNotation = move.getShortNotation();
					final boolean transposition = false;
					// A marked move is still listed, but it cannot be selected.
					final boolean selectable = !move.hasNag(237);
					final BookMoveEntry entry = new BookMoveEntry(notation, shortNotation, transposition, selectable);
					// Entries are keyed by short notation, so the legal-move pass below skips any
					// move that is already recorded.
					entriesBySan.put(entry.getShortNotation(), entry);
				}
			}
		}
		for (final Move move : Resolver.getMoves(position)) {
			// Moves with an undefined promotion are skipped, and each remaining move is played on
			// a copy, so the caller's position is not changed.
			if (!move.isPromotionUndefined() && !entriesBySan.containsKey(move.getShortNotation())) {
				final CompletePosition nextPosition = new CompletePosition(position);
				Resolver.executeMove(nextPosition, move);
				final String nextFen = normalizeFen(nextPosition.getFen());
				final ScoresheetPosition nextTrackedPosition = positionsByFen.get(nextFen);
				// A legal move is kept as a transposition only when it reaches an indexed node
				// whose own path has no marked move. For example, if only 1.d4 Nf6 2.c4 e6 is
				// recorded, then from 1.c4 e6 2.d4 the move Nf6 reaches that recorded position.
				if (nextTrackedPosition == null || !isPathAccepted(nextTrackedPosition)) {
					continue;
				}
				final String notation = move.getNotation();
				final String shortNotation = move.getShortNotation();
				// Transpositions are always flagged as such and are always selectable.
				final BookMoveEntry entry = new BookMoveEntry(notation, shortNotation, true, true);
				entriesBySan.put(entry.getShortNotation(), entry);
			}
		}
		// Returns null rather than an empty options object when nothing applies; entries come out
		// in HashMap order, which is not fixed.
		return entriesBySan.isEmpty() ? null : new MoveOptions(ArrayLib.getArray(entriesBySan.values(), BookMoveEntry.class));
	}

	/** Vero se nessuna mossa dalla radice alla posizione è marcata. */
	private boolean isPathAccepted(final ScoresheetPosition trackedPosition) {
		ScoresheetPosition node = trackedPosition;
		// The root ends the walk, and its own parent move is never read.
		while (!node.isRoot()) {
			if (node.getParentMove().hasNag(237)) {
				return false;
			}
			node = node.getParentPosition();
		}
		return true;
	}
}
