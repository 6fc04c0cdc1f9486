/*
 * Holds the settings being edited for one side's repertoire: the book (notation), the explorer's
 * filter (options) and the coverage (depth). The book names and the starting notation, options and
 * depth all come from a single AnalysisRequest query in the constructor. Options are replaced by
 * the values their own methods return. getAnnotations queries CoverageTask once per cache key and
 * then reuses the stored list.
 */
package com.sytania;

import it.ghero.commons.Validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Impostazioni del repertorio di un lato in modifica: libro, filtri e copertura.
 */
public final class PositionAnalysis {

    private final Side model;

    private final String[] moveNames;

    private String notation;

    private AnalysisOptions options;

    private int depth;

    /** Annotazioni gia' calcolate, per chiave di configurazione. */
    private final Map<String, List<AnalysisCache.Annotation>> annotationCache = new HashMap<>();

    public PositionAnalysis(Side model) {
        // Rejects a null game before the query that uses it.
        Validate.notNull(model);

        this.model = model;

        AnalysisRequest.Result initial =
                EventDispatcher.getInstance().query(new AnalysisRequest(model));
        RepertoireConfig settings = initial.getSettings();

        this.moveNames = initial.getMoveNames();
        this.notation = initial.getNotation();
        this.options = settings.filter();
        this.depth = settings.coverage();
    }

    public Side getModel() {
        return model;
    }

    public String[] getMoveNames() {
        // A copy, so callers cannot change the stored names.
        return moveNames.clone();
    }

    public String getNotation() {
        return notation;
    }

    public void setNotation(String comment) {
        notation = comment;
    }

    public boolean hasNotation() {
        // Delegates to AnalysisCache.isCached on the current notation; getAnnotations uses this to
        // decide whether the options enter the cache key.
        return AnalysisCache.isCached(notation);
    }

    public AnalysisOptions getOptions() {
        return options;
    }

    public void setMasters(boolean on) {
        // The options object is not changed in place; the field takes the value returned.
        options = options.withMasters(on);
    }

    public void toggleRating(int number) {
        options = options.toggleRating(number);
    }

    public void toggleSpeed(AnalysisOptions.Speed speed) {
        options = options.toggleSpeed(speed);
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int level) {
        // Validate.isTrue rejects a depth that RepertoireConfig.isValidCoverage refuses, and the
        // field is then left unchanged.
        Validate.isTrue(RepertoireConfig.isValidCoverage(level));

        depth = level;
    }

    /**
     * Annotazioni per la configurazione attuale, calcolate una volta per
     * chiave e poi riprese dalla cache.
     */
    public List<AnalysisCache.Annotation> getAnnotations() {
        // With no notation, an empty list is returned and no query runs.
        if (notation == null) {
            return List.of();
        }

        RepertoireConfig settings = getAnalysisSettings();
        // For example, notation "e4" gives the key "e4|" when hasNotation is false, and "e4|" plus
        // options.configKey() otherwise, followed by the depth and the repertoires' count of
        // changes, so an edited repertoire is covered again. Depth is part of the key, so a new
        // depth runs a new query.
        String key = notation + "|" + (hasNotation() ? options.configKey() : "") + "|" + depth + "|"
                + EventDispatcher.getInstance().getContext().getBean(RepertoireTrainer.class).getChanges();

        // containsKey rather than a null check, so a null query result is also stored and reused.
        if (!annotationCache.containsKey(key)) {
            annotationCache.put(key, EventDispatcher.getInstance().query(
                    new CoverageTask(model, settings)));
        }

        return annotationCache.get(key);
    }

    /** Le impostazioni attuali dell'analisi. */
    public RepertoireConfig getAnalysisSettings() {
        // A new object on every call, built from the current fields.
        return new RepertoireConfig(notation, options, depth);
    }
}
