/*
 * Event that registers a new engine through EngineManager, with a name, an executable file and
 * optional thread and hash values, and passes on its EngineException2.
 */
package com.sytania;

import java.io.File;

public final class AddEngineTask extends ErrorAwareEvent<Void, EngineException2> {

    @Inject
    private EngineManager engineManager;

    private final String name;
    private final File path;
    private final Integer threads;
    private final Integer hash;

    public AddEngineTask(String name, File path, Integer threads, Integer hash) {
        this.name = name;
        this.path = path;
        this.threads = threads;
        this.hash = hash;
    }

    public Void doAdd() throws EngineException2 {
        this.engineManager.addEngine(this.name, this.path, this.threads, this.hash);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // A null threads or hash value appears as the text "null"; a null path throws here.
        return new String[]{this.name, this.path.getAbsolutePath(), String.valueOf(this.threads), String.valueOf(this.hash)};
    }

    @Override
    public Void execute() throws EngineException2 {
        return doAdd();
    }
}
