/*
 * Computation that returns EngineManager's engine list, rebuilt from the registry each time it is
 * computed.
 */
package com.sytania;

import java.util.List;

/** Lists the engines. */
public final class EngineListProvider extends DescribedObject<List<Engine>> {

    @Inject
    private EngineManager engineManager;

    public List<Engine> getEngines() {
        return this.engineManager.listEngines();
    }

    @Override
    public List<Engine> get() {
        return getEngines();
    }
}
