/*
 * Applies analysis options through the injected settings; the single parameter is the options'
 * configKey, so h must be non-null for getParameters.
 */
package com.sytania;

public final class ApplyTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final AnalysisOptions h;

    public ApplyTask(AnalysisOptions options) {
        h = options;
    }

    public Void run() {
        settings.apply(h);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{h.configKey()};
    }

    @Override
    public Void execute() {
        return run();
    }
}
