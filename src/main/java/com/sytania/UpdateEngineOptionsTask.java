/*
 * Event that changes an engine's thread and hash settings through EngineManager, which rolls back
 * the preference if the engine file cannot be written.
 */
package com.sytania;

public final class UpdateEngineOptionsTask extends ErrorAwareEvent<Void, EngineException2> {

    @Inject
    private EngineManager engineManager;

    private final String name;
    private final Integer threads;
    private final Integer hash;

    public UpdateEngineOptionsTask(String name, Integer threads, Integer hash) {
        this.name = name;
        this.threads = threads;
        this.hash = hash;
    }

    public Void doUpdate() throws EngineException2 {
        this.engineManager.updateEngineOptions(this.name, this.threads, this.hash);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Null values are reported as the text "null".
        return new String[]{this.name, String.valueOf(this.threads), String.valueOf(this.hash)};
    }

    @Override
    public Void execute() throws EngineException2 {
        return doUpdate();
    }
}
