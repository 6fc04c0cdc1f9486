/*
 * Event that deletes an editable engine that is not running through EngineManager and reports its
 * name; an EngineException2 from the delete propagates from execute.
 */
package com.sytania;

public final class RemoveEngineTask extends ErrorAwareEvent<Void, EngineException2> {

    @Inject
    private EngineManager engineManager;

    private final Engine engine;

    public RemoveEngineTask(Engine engine) {
        this.engine = engine;
    }

    public Void doRemove() throws EngineException2 {
        this.engineManager.removeEngine(this.engine);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{this.engine.getName()};
    }

    @Override
    public Void execute() throws EngineException2 {
        return doRemove();
    }
}
