/*
 * The starting point of PositionAnalysis for a side: the side's saved settings, the books it may
 * use (the opening trees by name, then the Lichess explorer) and the book in use.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;

/**
 * Impostazioni salvate e libri disponibili per il repertorio di un lato.
 */
public final class AnalysisRequest extends DescribedObject<AnalysisRequest.Result> {

    /** Impostazioni, nomi dei libri e libro scelto. */
    public static final class Result {

        private final RepertoireConfig settings;
        private final String[] moveNames;
        private final String notation;

        Result(RepertoireConfig settings, String[] moveNames, String notation) {
            this.settings = settings;
            this.moveNames = moveNames;
            this.notation = notation;
        }

        public RepertoireConfig getSettings() {
            return settings;
        }

        /** I libri: gli alberi delle aperture, poi l'explorer di Lichess. */
        public String[] getMoveNames() {
            return moveNames;
        }

        /** Il libro scelto: quello salvato se c'è ancora, altrimenti l'albero predefinito. */
        public String getNotation() {
            return notation;
        }
    }

    @Inject
    private BookSelector bookSelector;

    @Inject
    private OpeningTree2 openingTrees;

    private final Side side;

    public AnalysisRequest(Side side) {
        this.side = side;
    }

    @Override
    public Result get() {
        RepertoireConfig settings = bookSelector.selectionFor(side);
        List<String> books = new ArrayList<>(openingTrees.getNames());
        books.add(AnalysisCache.EXPLORER_BOOK);
        String book = settings.book() != null && books.contains(settings.book()) ? settings.book() : openingTrees.getDefaultName();
        return new Result(settings, books.toArray(new String[0]), book);
    }

    @Override
    protected String[] describeArgs() {
        return new String[] { side.getName() };
    }
}
