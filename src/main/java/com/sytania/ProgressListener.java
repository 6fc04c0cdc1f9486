/*
 * Receives progress updates from a running operation, which polls isCancelled to know when to
 * stop.
 */
package com.sytania;

/**
 * Riceve l'avanzamento di un'operazione.
 */
public interface ProgressListener {

    boolean isCancelled();

    void setProgress(int progress);

    void setMaximum(int total);

    void advance(int amount);

    void setMessage(String text);

    void setTitle(String text);

    void finish();
}
