/*
 * Keeps a current position, moves it with setPosition, setPositionFen or playMove, and after each
 * change refresh fetches the position's OpeningNode from the tree and, when an index is present,
 * its MoveOptions. snapshot exposes that pair, and pickWeightedMove draws a next move from the
 * node's move counts. A position must be set before playMove or pickWeightedMove can use it.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.openingtree.IOpeningTree;
import it.chesslab.openingtree.OpeningMove;
import it.chesslab.openingtree.OpeningNode;
import it.chesslab.openingtree.OpeningTreeException;
import it.ghero.commons.Validate;

import java.util.Random;

/**
 * Navigation on the opening tree: current position, its {@link OpeningNode}
 * and the {@link MoveOptions} calculated by the {@link ScoresheetIndex}, with the next
 * move chosen by weighted lot ({@link #pickWeightedMove(Randomness)}).
 */
public final class OpeningWalker
{
	private final IOpeningTree tree;
	private final ScoresheetIndex extrasProvider;
	private CompletePosition position;
	private OpeningNode node = null;
	private MoveOptions extras = null;
	private final Random random = new Random();

	OpeningWalker(IOpeningTree tree, ScoresheetIndex extrasProvider)
	{
		this.tree = tree;
		this.extrasProvider = extrasProvider;
	}

	/** Replaces the current position. */
	public void setPosition(CompletePosition position) throws OpeningTreeException
	{
		Validate.notNull(position);
		// The position is copied because playMove plays moves on it in place, which would
		// otherwise change the caller's object.
		applyPosition(new CompletePosition(position));
	}

	/** Positions at the given FEN. */
	public void setPositionFen(String fen) throws OpeningTreeException
	{
		Validate.notNull(fen);
		applyPosition(new CompletePosition(fen));
	}

	private void applyPosition(CompletePosition position) throws OpeningTreeException
	{
		this.position = position;
		refresh();
	}

	/**
	 * Plays a move (short notation) from the current position and refreshes the
	 * {@link OpeningNode}.
	 */
	public void playMove(String notation) throws OpeningTreeException
	{
		Validate.notNull(notation);
		Move move;
		try
		{
			move = Resolver.getMoveFromShortNotation(position, notation);
		}
		catch (IllegalNotationException | PromotionUndefinedException e)
		{
			// An unplayable notation becomes an unchecked exception, so callers are expected to
			// pass moves taken from the current node.
			throw new IllegalStateException(e);
		}
		Resolver.executeMove(position, move);
		refresh();
	}

	private void refresh() throws OpeningTreeException
	{
		node = tree.getOpeningNode(position);
		// Cleared first so that without an index the snapshot never keeps options from an earlier
		// position.
		extras = null;
		if (extrasProvider != null)
		{
			extras = extrasProvider.buildMoveOptions(position);
		}
	}

	/** Snapshot of the current navigation state. */
	public OpeningNodeView snapshot()
	{
		return new OpeningNodeView(node, extras);
	}

	/**
	 * Picks a next move by weighted lot among the moves before the first rarity (at the
	 * start position rarities are kept too). {@code null} if there is no candidate move
	 * or no data on the candidates.
	 */
	public String pickWeightedMove(Randomness randomness)
	{
		OpeningMove[] moves = null;
		int legal = 0;
		if (node != null)
		{
			moves = node.getMoves();
			String fen = position.getFen();
			for (OpeningMove m : moves)
			{
				boolean isStartPosition = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".equals(fen);
				// Rarities are kept only at the initial position on move one; elsewhere counting
				// stops at the first rarity, so only the moves ranked before it are candidates.
				boolean keepRarities = isStartPosition && position.getMoveNumber() <= 1;
				if (!keepRarities && m.isRarity())
					break;
				legal++;
			}
		}
		if (legal == 0)
			return null;

		long nodeN = node.getN();
		long[] mn = new long[legal];
		long nRest = 0;
		long threshold = -1;
		long csum = 0;
		for (int i = 0; i < legal; i++)
		{
			mn[i] = moves[i].getN();
			nRest += mn[i];
			if (threshold == -1)
			{
				csum += mn[i];
				// threshold is the average count of the shortest leading run of moves reaching 90%
				// of the node's games. With node 100 and moves 50, 30, 15, 5 the run ends at 95
				// after three moves, so threshold is 31 and only 50 is well referenced. If the run
				// never reaches 90%, threshold stays -1 and every candidate counts as well
				// referenced.
				if (csum >= nodeN * 90 / 100)
				{
					threshold = csum / (i + 1);
				}
			}
		}
		// Also keeps the bound of nextLong positive, since a zero bound is not allowed there.
		if (nRest == 0)
			// there is no more data on the candidate moves of this position
			return null;
		long nWellRef = 0;
		for (int i = 0; i < legal; i++)
		{
			if (mn[i] >= threshold)
			{
				nWellRef += mn[i];
			}
		}
		/*
		 * Semantics: percent > 0 shifts that share of the weight toward the well referenced
		 * moves, < 0 spreads it evenly over all the candidates, 0 draws proportionally to
		 * the game counts.
		 */
		int rpct = randomness == null ? 0 : randomness.percent;
		boolean direct = true;
		if (rpct < 0)
		{
			direct = false;
			rpct = -rpct;
		}
		// share taken from each candidate move
		long[] grab = new long[legal];
		for (int i = 0; i < legal; i++)
		{
			// Continuing the example with percent 20, grab is 10, 6, 3, 1.
			grab[i] = mn[i] * rpct / 100;
		}
		/* the grabbed shares are redistributed among the well referenced moves
		 * proportionally, or evenly among all candidates. */
		long[] shares = new long[legal];
		for (int i = 0; i < legal; i++)
		{
			if (direct)
			{
				// favor the well referenced moves
				if (mn[i] >= threshold)
				{
					// Percent 20 gives the well-referenced move 100*20/100*50/50 = 20, so pools
					// are 60, 24, 12, 4; at 100 only well-referenced moves keep any weight.
					shares[i] = nRest * rpct / 100 * mn[i] / nWellRef;
				}
				else
				{
					shares[i] = 0;
				}
			}
			else
			{
				// spread evenly over all
				shares[i] = nRest * rpct / 100 / legal;
			}
		}
		// final lot
		long[] pool = new long[legal];
		for (int i = 0; i < legal; i++)
		{
			pool[i] = mn[i] + shares[i] - grab[i];
		}
		// target falls in [0, nRest); the move whose cumulative pool first exceeds it is chosen.
		long target = random.nextLong(nRest);
		long start = 0;
		int chosen = -1;
		for (int i = 0; i < legal; i++)
		{
			start += pool[i];
			if (start > target)
			{
				chosen = i;
				break;
			}
		}
		// Integer division can leave the pools summing to less than nRest, so a target past their
		// end falls on the last candidate.
		if (chosen == -1)
			chosen = legal - 1;
		return moves[chosen].getShortNotation();
	}

	/** Randomness of the move pick ({@code percent}, see {@link #pickWeightedMove(Randomness)}). */
	public static final class Randomness
	{
		/**
		 * Zero draws proportionally to game counts; the sign and size act as described inside
		 * pickWeightedMove.
		 */
		public int percent = 0;
	}
}
