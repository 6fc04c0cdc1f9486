/*
 * The criteria of one database search as GameSearch reads them, already parsed from the form by
 * SearchUtils: material filter, position, player names, colour, Elo, dates, result, ECO and move
 * counts. Unset values are null, 0 for dates and -1 for ECO codes.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;

/** Criteri di una ricerca nel database. */
public final class SearchCriteria {

    /** Colore del giocatore cercato. */
    public enum Color { WHITE, BLACK, ANY }

    /** Giocatori a cui si applicano i limiti Elo. */
    public enum EloScope { AVERAGE, BOTH, EITHER }

    /** Relazione tra i colori delle case dei due alfieri. */
    public enum ColorRelation { ANY, SAME, OPPOSITE }

    /** Confronto dei nomi: il nome scelto tra i suggerimenti, oppure parte del nome. */
    public enum NameMode { EXACT, PARTIAL }

    private final MaterialFilter materialFilter;
    private final CompletePosition position;
    private final String player;
    private final NameMode playerMode;
    private final String opponent;
    private final NameMode opponentMode;
    private final String event;
    private final Color color;
    private final Integer minElo;
    private final Integer maxElo;
    private final EloScope eloScope;
    private final int minDate;
    private final int maxDate;
    private final Byte result;
    private final int minEco;
    private final int maxEco;
    private final Integer minMoves;
    private final Integer maxMoves;

    SearchCriteria(MaterialFilter materialFilter, CompletePosition position, String player, NameMode playerMode,
                   String opponent, NameMode opponentMode, String event, Color color, Integer minElo,
                   Integer maxElo, EloScope eloScope, int minDate, int maxDate, Byte result, int minEco,
                   int maxEco, Integer minMoves, Integer maxMoves) {
        this.materialFilter = materialFilter;
        this.position = position;
        this.player = player;
        this.playerMode = playerMode;
        this.opponent = opponent;
        this.opponentMode = opponentMode;
        this.event = event;
        this.color = color;
        this.minElo = minElo;
        this.maxElo = maxElo;
        this.eloScope = eloScope;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.result = result;
        this.minEco = minEco;
        this.maxEco = maxEco;
        this.minMoves = minMoves;
        this.maxMoves = maxMoves;
    }

    public MaterialFilter getMaterialFilter() {
        return materialFilter;
    }

    public CompletePosition getPosition() {
        return position;
    }

    public String getPlayer() {
        return player;
    }

    public NameMode getPlayerMode() {
        return playerMode;
    }

    public String getOpponent() {
        return opponent;
    }

    public NameMode getOpponentMode() {
        return opponentMode;
    }

    public String getEvent() {
        return event;
    }

    public Color getColor() {
        return color;
    }

    public Integer getMinElo() {
        return minElo;
    }

    public Integer getMaxElo() {
        return maxElo;
    }

    public EloScope getEloScope() {
        return eloScope;
    }

    public int getMinDate() {
        return minDate;
    }

    public int getMaxDate() {
        return maxDate;
    }

    public Byte getResult() {
        return result;
    }

    public int getMinEco() {
        return minEco;
    }

    public int getMaxEco() {
        return maxEco;
    }

    public Integer getMinMoves() {
        return minMoves;
    }

    public Integer getMaxMoves() {
        return maxMoves;
    }

    /** Intervallo chiuso di valori interi. */
    public record Range(int min, int max) {

        /** Qualsiasi valore. */
        public static final Range ANY = new Range(Integer.MIN_VALUE, Integer.MAX_VALUE);

        public boolean contains(int value) {
            return value >= min && value <= max;
        }
    }

    /**
     * Filtro sul materiale: per ogni tipo (i cinque pezzi di {@link MaterialSignature#PIECE_TYPES}, alfieri più
     * cavalli, tutti i pezzi) gli intervalli ammessi per il bianco, il nero e la loro differenza.
     */
    public static final class MaterialFilter {

        /** Tipi contati: cinque pezzi, pezzi minori, totale. */
        public static final int TYPE_COUNT = MaterialSignature.PIECE_TYPES.length + 2;
        /** Indice dei pezzi minori, alfieri più cavalli. */
        public static final int COMBINED_INDEX = MaterialSignature.PIECE_TYPES.length;

        private final Range[] whiteRanges;
        private final Range[] blackRanges;
        private final Range[] differenceRanges;
        private final ColorRelation colorRelation;
        private final boolean reversible;
        private final int minPly;

        MaterialFilter(Range[] whiteRanges, Range[] blackRanges, Range[] differenceRanges,
                       ColorRelation colorRelation, boolean reversible, int minPly) {
            this.whiteRanges = whiteRanges;
            this.blackRanges = blackRanges;
            this.differenceRanges = differenceRanges;
            this.colorRelation = colorRelation;
            this.reversible = reversible;
            this.minPly = minPly;
        }

        public Range[] getWhiteRanges() {
            return whiteRanges;
        }

        public Range[] getBlackRanges() {
            return blackRanges;
        }

        public Range[] getDifferenceRanges() {
            return differenceRanges;
        }

        public ColorRelation getColorRelation() {
            return colorRelation;
        }

        /** Vero se vale anche il materiale a colori invertiti. */
        public boolean isReversible() {
            return reversible;
        }

        /** Semimosse per cui il materiale deve durare. */
        public int getMinPly() {
            return minPly;
        }
    }
}
