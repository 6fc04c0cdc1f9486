/*
 * Event that stores the given name as the default analysis engine through EngineManager, which
 * checks that the engine exists and is available.
 */
package com.sytania;

public final class SetDefaultEngineTask extends ErrorAwareEvent<Void, EngineException2> {

    @Inject
    private EngineManager engineManager;

    private final String name;

    public SetDefaultEngineTask(String name) {
        this.name = name;
    }

    public Void doSetDefault() throws EngineException2 {
        this.engineManager.setDefaultEngine(this.name);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{this.name};
    }

    @Override
    public Void execute() throws EngineException2 {
        return doSetDefault();
    }
}
