/*
 * Event that points an existing editable engine at a different executable through EngineManager,
 * which refuses while the engine is running.
 */
package com.sytania;

import java.io.File;

public final class ReplaceEngineFileTask extends ErrorAwareEvent<Void, EngineException2> {

    @Inject
    private EngineManager engineManager;

    private final Engine engine;
    private final File file;

    public ReplaceEngineFileTask(Engine engine, File file) {
        this.engine = engine;
        this.file = file;
    }

    public Void doReplace() throws EngineException2 {
        this.engineManager.replaceEngineFile(this.engine, this.file);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Reports the engine name followed by the new file's absolute path.
        return new String[]{this.engine.getName(), this.file.getAbsolutePath()};
    }

    @Override
    public Void execute() throws EngineException2 {
        return doReplace();
    }
}
