/*
 * A Visitor whose visit does nothing; finish asks every TrackedConfig bean in the EventDispatcher
 * context to save its used keys.
 */
package com.sytania;

/**
 * Al termine salva l'elenco delle chiavi usate da ogni {@link TrackedConfig}
 * presente nel contesto.
 */
public final class UsedKeysFlusher implements Visitor {

    static final boolean enabled = false;

    @Override
    public void visit(BeanInitReport report) {
        // Nessuna azione.
    }

    @Override
    public void finish() {
        for (TrackedConfig config : EventDispatcher.getInstance().getContext().getBeans(TrackedConfig.class)) {
            config.saveUsedKeys();
        }
    }

}
