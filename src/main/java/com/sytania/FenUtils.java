/*
 * Static helpers that turn chess data into display text and board markers: dates, move numbers,
 * engine scores, NAG symbols, time categories, castling and en passant checks, and game
 * descriptions. NAG symbols live in a map filled once by the static initializer, while board icons
 * come from a separate switch. The marker methods return arrays of {square, value} pairs joined by
 * concatMarkers, so one method's result can be passed as the next one's positionNags.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.uci.EngineAnalysisState;
import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FenUtils {
	
	private FenUtils() {}
	
	/**
	 * Each part is either all digits or all question marks, and the whole trimmed string must
	 * match.
	 */
	private static final Pattern DATE_PATTERN =
			Pattern.compile("(\\d{4}|\\?{4})\\.(\\d{2}|\\?{2})\\.(\\d{2}|\\?{2})");
	
	/**
	 * A matching date is reordered to day/month/year, keeping any question-mark parts. It becomes
	 * an empty string only when every part is unknown, as with "????.??.??". Anything else comes
	 * back trimmed but otherwise unchanged.
	 */
	public static String normalizeDate(String source) {
		source = StringLib.safe(source).trim();
		
		Matcher matcher = DATE_PATTERN.matcher(source);
		if (!matcher.matches()) {
			return source;
		}
		
		String year = matcher.group(1);
		String month = matcher.group(2);
		String day = matcher.group(3);
		if (year.startsWith("?") && month.startsWith("?") && day.startsWith("?")) {
			return "";
		}
		return day + "/" + month + "/" + year;
	}
	
	public static String truncateToFourWords(String title) {
		if (title == null) {
			return null;
		}
		// Splitting on single spaces means doubled spaces produce empty words that still count
		// toward the four, so "a b c d e" gives "a b c d".
		String[] words = title.split(" ");
		if (words.length >= 4) {
			return String.join(" ", words[0], words[1], words[2], words[3]);
		}
		return title;
	}
	
	public static int plyOf(CompletePosition position) {   
		// Move 3 with active color 1 gives 2*2+1 = 5, and with color 0 it gives 4.
		return 2*(position.getMoveNumber()-1) + ((position.getActiveColor() == 1) ? 1 : 0);
	}
	
	public static String formatEngineLine(int humanColor, EngineAnalysisState.EngineLine line) {
		if (line == null) {
			return "";
		}
		return formatScore(humanColor, line.getScore(), line.getMateInMoves());
	}
	
	/**
	 * Mate takes precedence over centipawns, and both are negated when humanColor is not 0. For
	 * example, mate 3 for humanColor 1 gives "#-3", and 150 centipawns gives -1.5 before
	 * two-decimal formatting.
	 */
	public static String formatScore(int humanColor, Integer scoreCentipawns, Integer mateInMoves) {
		if (mateInMoves != null) {
			int mate = (humanColor == 0) ? mateInMoves : -mateInMoves;
			return "#" + mate;
		}
		if (scoreCentipawns != null) {
			int centipawns = (humanColor == 0) ? scoreCentipawns : -scoreCentipawns;
			return TextFormat.formatFixed(centipawns / 100.0, 2, true);
		}
		return "";
	}
	
	// White figurines, in the order of PIECE_LETTERS
	private static final char[] WHITE_FIGURINES = { '\u2654', '\u2655', '\u2656', '\u2657', '\u2658' };
	/**
	 * A letter's position here indexes the symbol array passed to translateSymbols, so that array
	 * needs at least five entries in this order.
	 */
	private static final String PIECE_LETTERS = "KQRBN";
	
	private static String translateSymbols(String alphaMove, char[] symbols) {
		if (StringLib.isEmpty(alphaMove)) {
			return alphaMove;
		}
		
		StringBuilder out = new StringBuilder(alphaMove.length());
		for (char character : alphaMove.toCharArray()) {
			// Files, ranks, "x" and any other non-letter characters pass through unchanged, so in
			// "Nf3" only N is replaced, by WHITE_FIGURINES[4].
			int index = PIECE_LETTERS.indexOf(character);
			out.append((index >= 0) ? symbols[index] : character);
		}
		return out.toString();
	}
	
	public static String formatMoveNumber(int moveNumber, boolean whiteMove) {
		return moveNumber + (whiteMove ? "." : "...");
	}
	
	public static String toFigurine(String alphaMove) {
		return translateSymbols(alphaMove, WHITE_FIGURINES);
	}
	
	/**
	 * The static initializer fills this map, and it must stay below this declaration and
	 * IGNORED_NAGS so both exist when it runs.
	 */
	private static final Map<Integer,String> NAG_SYMBOLS = new HashMap<>();
	
	// NAG: Numeric Annotation Glyph
	
	private static final Set<Integer> IGNORED_NAGS = Set.of(
			0,
			155, 156,
			201,
			220, 221,
			222, 223, 224, 225, 226, 227, 228, 229);
	
	static {
		// registerNags gives several NAG numbers one shared symbol. A key put twice would keep the
		// later symbol.
		registerNags("\u25A1", 8);
		registerNags("=", 11, 12);
		registerNags("+--", 20);
		registerNags("--+", 21);
		registerNags("\u25CB", 24, 25, 28, 29);
		registerNags("\u27F3", 30, 31, 34, 35);
		registerNags("\u2191", 38, 39);
		registerNags("\u229E", 48, 49, 50, 51, 52, 53);
		registerNags("\u27EB", 54, 55, 56, 57, 58, 59);
		registerNags("\u27EA", 60, 61, 62, 63, 64, 65);
		registerNags("\u21C6", 130, 131, 134, 135);
		registerNags("\u2A01", 136, 137);
		registerNags("\u2206", 140);
		registerNags("\u2313", 142);
		registerNags("RR", 145);
		registerNags("N", 146);
		registerNags("\u00D7", 147);
		registerNags("\u22A5", 148);
		registerNags("\u21D4", 149);
		registerNags("\u21D7", 150);
		registerNags("\u25EB", 151, 152);
		registerNags("\u25E8", 153);
		registerNags("\u22B6", 154);
		
		NAG_SYMBOLS.put(1, "!");
		NAG_SYMBOLS.put(2, "?");
		NAG_SYMBOLS.put(3, "!!");
		NAG_SYMBOLS.put(4, "??");
		NAG_SYMBOLS.put(5, "!?");
		NAG_SYMBOLS.put(6, "?!");
		NAG_SYMBOLS.put(7, "\u25A1");
		NAG_SYMBOLS.put(10, "=");
		NAG_SYMBOLS.put(13, "\u221E");
		NAG_SYMBOLS.put(14, "\u2A72");
		NAG_SYMBOLS.put(15, "\u2A71");
		NAG_SYMBOLS.put(16, "\u00B1");
		NAG_SYMBOLS.put(17, "\u2213");
		NAG_SYMBOLS.put(18, "+-");
		NAG_SYMBOLS.put(19, "-+");
		NAG_SYMBOLS.put(22, "\u2A00");
		NAG_SYMBOLS.put(23, "\u2A00");
		NAG_SYMBOLS.put(26, "\u25CB");
		NAG_SYMBOLS.put(27, "\u25CB");
		NAG_SYMBOLS.put(32, "\u27F3");
		NAG_SYMBOLS.put(33, "\u27F3");
		NAG_SYMBOLS.put(36, "\u2191");
		NAG_SYMBOLS.put(37, "\u2191");
		NAG_SYMBOLS.put(40, "\u2192");
		NAG_SYMBOLS.put(41, "\u2192");
		NAG_SYMBOLS.put(44, "\u2BF9");
		NAG_SYMBOLS.put(45, "\u2BF9");
		NAG_SYMBOLS.put(132, "\u21C6");
		NAG_SYMBOLS.put(133, "\u21C6");
		NAG_SYMBOLS.put(138, "\u2A01");
		NAG_SYMBOLS.put(139, "\u2A01");
	}
	
	private static void registerNags(String symbol, int... nags) {
		for (int nag : nags) {
			NAG_SYMBOLS.put(nag, symbol);
		}
	}
	
	/**
	 * Gives a fallback such as "$99" only for NAGs that have no symbol and are not ignored;
	 * otherwise it returns null.
	 */
	public static String unknownNagLabel(int number) {
		if (NAG_SYMBOLS.containsKey(number) || IGNORED_NAGS.contains(number)) {
			return null;
		}
		return "$" + number;
	}
	
	/**
	 * Only the ignore set is consulted, so NAGs without a symbol still count as displayable.
	 */
	public static boolean isDisplayableNag(int number) {
		return !IGNORED_NAGS.contains(number);
	}
	
	public static String symbolForNag(int number) {
		return NAG_SYMBOLS.get(number);
	}
	
	public static final String CLASSIC = "Classic";
	public static final String RAPID = "Rapid";
	public static final String BLITZ = "Blitz";
	public static final String BULLET = "Bullet";
	public static final String TIME_CATEGORY = "TimeCategory";

	/**
	 * Under 180 seconds is Bullet, 180 to 300 inclusive is Blitz, and 301 to 1800 is Rapid;
	 * anything longer is Classic. For example, 300 gives Blitz and 600 gives Rapid.
	 */
	public static String timeControlCategory(int timeSeconds) {
		String category = CLASSIC;
		
		if (timeSeconds < (3 * 60)) {
			category = BULLET;
		} else if (timeSeconds <= (5 * 60)) {
			category = BLITZ;
		} else if (timeSeconds <= (30 * 60)) {
			category = RAPID;
		}
		return category;
	}
	
	/**
	 * Indexed first by color (0 then 1) and then by corner. An entry is true when a king of that
	 * color is on its start square and a rook of the same color is on that corner.
	 */
	public static boolean[][] castlingRights(Position position) {
		return new boolean[][] {
			{
				isCastlingPossible(position, 4, 0, 7, 0),
				isCastlingPossible(position, 4, 0, 0, 0)
			},
			{
				isCastlingPossible(position, 60, 1, 63, 1),
				isCastlingPossible(position, 60, 1, 56, 1)
			}
		};
	}
	
	private static boolean isCastlingPossible(Position position, int kingSquare, int kingColor, int rookSquare, int rookColor) {
		Piece king = position.getPiece(kingSquare);
		// The king check runs first, so an empty square or a wrong piece returns false before the
		// rook square is read.
		if (king == null || king.getType() != 0 || king.getColor() != kingColor) {
			return false;
		}
		Piece rook = position.getPiece(rookSquare);
		return (rook != null && rook.getType() == 2 && rook.getColor() == rookColor);
	}
	
	/**
	 * Returns previousMoveDestination when the en passant conditions around it hold for
	 * activeColor, and -1 otherwise, including when the input itself is -1.
	 */
	public static int enPassantSquare(Position position, int activeColor, int previousMoveDestination) {
		if (previousMoveDestination == -1) {
			return -1;
		}
		
		int row = Chess.getRow(previousMoveDestination);
		int column = Chess.getColumn(previousMoveDestination);
		
		// For color 0 the square must be on row 6 and empty, with a color 1 type 5 pawn 8 squares
		// below it and a color 0 type 5 pawn beside that pawn. The else branch mirrors this with
		// row 3 and the square 8 above.
		if (activeColor == 0) {
			if (row != 6) {
				return -1;
			}
			
			Piece movedPawn = position.getPiece(previousMoveDestination - 8);
			if (movedPawn == null || movedPawn.getType() != 5 || movedPawn.getColor() != 1) {
				return -1;
			}
			if (position.getPiece(previousMoveDestination) != null) {
				return -1;
			}
			
			if (column > 1) {
				Piece neighbor = position.getPiece(previousMoveDestination - 8 - 1);
				if (neighbor != null && neighbor.getType() == 5 && neighbor.getColor() == 0) {
					return previousMoveDestination;
				}
			}
			if (column < 8) {
				Piece neighbor = position.getPiece(previousMoveDestination - 8 + 1);
				if (neighbor != null && neighbor.getType() == 5 && neighbor.getColor() == 0) {
					return previousMoveDestination;
				}
			}
			
		} else {
			if (row != 3) {
				return -1;
			}
			
			Piece movedPawn = position.getPiece(previousMoveDestination + 8);
			if (movedPawn == null || movedPawn.getType() != 5 || movedPawn.getColor() != 0) {
				return -1;
			}
			if (position.getPiece(previousMoveDestination) != null) {
				return -1;
			}
			
			if (column > 1) {
				Piece neighbor = position.getPiece(previousMoveDestination + 8 - 1);
				if (neighbor != null && neighbor.getType() == 5 && neighbor.getColor() == 1) {
					return previousMoveDestination;
				}
			}
			if (column < 8) {
				Piece neighbor = position.getPiece(previousMoveDestination + 8 + 1);
				if (neighbor != null && neighbor.getType() == 5 && neighbor.getColor() == 1) {
					return previousMoveDestination;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * True as soon as any listed tag holds a non-empty value other than its placeholder; false
	 * only when all are empty or placeholders. Elo tags pass null, so any non-empty Elo counts.
	 */
	public static boolean hasKnownHeaders(Scoresheet scoresheet) {
		if (isTagSet(scoresheet, "Event", "?")) {
			return true;
		}
		if (isTagSet(scoresheet, "Site", "?")) {
			return true;
		}
		if (isTagSet(scoresheet, "Date", "????.??.??")) {
			return true;
		}
		if (isTagSet(scoresheet, "Round", "?")) {
			return true;
		}
		if (isTagSet(scoresheet, "White", "?")) {
			return true;
		}
		if (isTagSet(scoresheet, "Black", "?")) {
			return true;
		}
		if (isTagSet(scoresheet, "Result", "*")) {
			return true;
		}
		if (isTagSet(scoresheet, "WhiteElo", null)) {
			return true;
		}
		if (isTagSet(scoresheet, "BlackElo", null)) {
			return true;
		}
		return false;
	}
	
	private static boolean isTagSet(Scoresheet scoresheet, String tag, String unknown) {
		// Trimming first makes " ? " match "?" and makes whitespace-only values count as empty.
		String value = StringLib.safe(scoresheet.getTag(tag)).trim();
		if (value.isEmpty()) {
			return false;
		}
		return !value.equals(unknown);
	}
	
	/**
	 * Unlisted NAGs give -1; for example, 1 gives 12 and 4 gives 9.
	 */
	public static int nagToIconIndex(int nag) {
		int icon = -1;
		
		switch (nag) {
			case 1:
				icon = 12;
				break;
			case 3:
				icon = 13;
				break;
			case 5:
				icon = 14;
				break;
			case 2:
				icon = 10;
				break;
			case 4:
				icon = 9;
				break;
			case 6:
				icon = 11;
				break;
			case 222:
				icon = 20;
				break;
			case 7:
				icon = 19;
				break;
			case 223:
				icon = 15;
				break;
			case 224:
				icon = 16;
				break;
			case 225:
				icon = 17;
				break;
			case 226:
				icon = 18;
				break;
			case 227:
				icon = 21;
				break;
			case 228:
				icon = 22;
				break;
			case 229:
				icon = 23;
				break;
			default:
				break;
		}
		
		return icon;
	}
	
	/**
	 * Only the first NAG with an icon adds a marker, and later NAGs are skipped. With a null move
	 * or no such NAG, positionNags is returned as is.
	 */
	public static int[][] appendNagMarkers(ScoresheetMove lastMove, int[][] positionNags) {
		if (lastMove == null) {
			return positionNags;
		}
		
		for (int nag : lastMove.getNags()) {
			int icon = nagToIconIndex(nag);
			if (icon != -1) {
				// Characters 2 and 3 of the short notation are read as the destination square, so
				// it must be at least four characters long.
				int destination = Chess.getSquare(lastMove.getShortNotation().substring(2, 4));
				return concatMarkers(new int[][] { { destination, icon } }, positionNags);
			}
		}
		
		return positionNags;
	}
	
	/**
	 * Same scan as appendNagMarkers, but it uses isHighlightNag and stores the NAG number itself
	 * as the marker value.
	 */
	public static int[][] appendPositionMarkers(ScoresheetMove lastMove, int[][] positionNags) {
		if (lastMove == null) {
			return positionNags;
		}
		
		for (int nag : lastMove.getNags()) {
			if (isHighlightNag(nag)) {
				int destination = Chess.getSquare(lastMove.getShortNotation().substring(2, 4));
				return concatMarkers(new int[][] { { destination, nag } }, positionNags);
			}
		}
		
		return positionNags;
	}
	
	private static boolean isHighlightNag(int nag) {
		if (nag == 13) {
			return true;
		}
		for (int code : AppConstants.CODES_SET_2) {
			if (code == nag) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null result adds nothing. Otherwise one marker per king is appended, for color 0 and then
	 * color 1.
	 */
	public static int[][] appendResultMarkers(GameResult result, Position position, int[][] positionNags) {
		int[][] resultNags = null;
		
		if (result != null) {
			int[] kings = new int[2];
			// Records each type 0 piece's square under its color; a color with no such piece keeps
			// square 0.
			for (int square = 0; square < 64; square++) {
				Piece piece = position.getPiece(square);
				if (piece != null && piece.getType() == 0) {
					kings[position.getPiece(square).getColor()] = square;
				}
			}
			
			int whiteIcon = -1;
			int blackIcon = -1;
			
			// Result 2 starts from icons 3 and 4, and cause 2 or 3 replaces one of them, so cause
			// 2 gives 5 and 4. Icons left unassigned stay -1.
			if (result.getResult() == 2) {
				whiteIcon = 3;
				blackIcon = 4;
				
				if (result.getCause() == 2) {
					whiteIcon = 5;
				} else if (result.getCause() == 3) {
					blackIcon = 6;
				}
				
			} else {
				// Here the cause picks the pair, and for causes 0 and 4 result 0 decides which
				// side gets the non-zero icon; result 0 with cause 4 gives 0 and 8.
				if (result.getCause() == 0) {
					if (result.getResult() == 0) {
						whiteIcon = 0;
						blackIcon = 2;
					} else {
						whiteIcon = 1;
						blackIcon = 0;
					}
				} else if (result.getCause() == 2) {
					whiteIcon = 5;
					blackIcon = 0;
				} else if (result.getCause() == 3) {
					whiteIcon = 0;
					blackIcon = 6;
				} else if (result.getCause() == 4) {
					if (result.getResult() == 0) {
						whiteIcon = 0;
						blackIcon = 8;
					} else {
						whiteIcon = 7;
						blackIcon = 0;
					}
				}
			}
			
			resultNags = new int[][] {
				{ kings[0], whiteIcon },
				{ kings[1], blackIcon },
			};
		}
		
		return concatMarkers(resultNags, positionNags);
	}
	
	/**
	 * If either array is null, the other is returned. Otherwise right's rows come first, so new
	 * markers follow positionNags; the rows themselves are shared, not copied.
	 */
	private static int[][] concatMarkers(int[][] left, int[][] right) {
		if (left == null) {
			return right;
		}
		if (right == null) {
			return left;
		}
		int[][] result = new int[left.length + right.length][];
		System.arraycopy(right, 0, result, 0, right.length);
		System.arraycopy(left, 0, result, right.length, left.length);
		return result;
	}
	
	/**
	 * Lines are numbered from 1 in list order, as "1. " followed by the description.
	 */
	public static List<String> formatGameList(List<Scoresheet> scoresheets) {
		List<String> formatted = new ArrayList<>();
		int currentLineNumber = 1;
		for (Scoresheet scoresheet : scoresheets) {
			StringBuilder lineText = new StringBuilder();
			lineText.append(currentLineNumber++).append(". ");
			appendDescription(scoresheet, lineText);
			formatted.add(lineText.toString());
		}
		return formatted;
	}
	
	public static String describeGame(Scoresheet scoresheet) {
		StringBuilder lineText = new StringBuilder();
		appendDescription(scoresheet, lineText);
		return lineText.toString();
	}
	
	/**
	 * Names that are blank or "?" are dropped, and the event is prefixed with " · " only when
	 * player text follows. For example, Event "E", White "A" and Black "?" give "E · A".
	 */
	private static void appendDescription(Scoresheet scoresheet, StringBuilder lineText) {
		StringBuilder players = new StringBuilder();
		
		String whitePlayer = StringLib.safe(scoresheet.getTag("White")).trim();
		if (!StringLib.isBlank(whitePlayer) && !"?".equals(whitePlayer)) {
			players.append(whitePlayer);
		}
		
		String blackPlayer = StringLib.safe(scoresheet.getTag("Black")).trim();
		if (!StringLib.isBlank(blackPlayer) && !"?".equals(blackPlayer)) {
			if (!players.isEmpty()) {
				players.append(" - ");
			}
			players.append(blackPlayer);
		}
		
		String event = StringLib.safe(scoresheet.getTag("Event")).trim();
		if (!StringLib.isBlank(event) && !"?".equals(event)) {
			lineText.append(event);
			if (!players.isEmpty()) {
				lineText.append(" \u00B7 ");
			}
		}
		
		lineText.append(players);
	}
}
