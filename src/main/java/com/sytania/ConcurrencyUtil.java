package com.sytania;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Strumenti di concorrenza: esecutori denominati, esecutori tracciati con spegnimento ordinato,
 * attese a tempo e l'arresto generale lungo lo shutdown.
 */
public final class ConcurrencyUtil {

    private ConcurrencyUtil() {
        // Classe di utilità: nessuna istanza.
    }

    // ----------------------------------------------------------------------------------------- Attese a tempo e arresto

    /** Intervallo con cui le attese a tempo si aggiornano sull'arresto generale. */
    private static final long SLEEP_SLICE_MILLIS = 100;

    /** Indica che è iniziato lo spegnimento dell'applicazione: non si avviano attività di lunga durata. */
    private static volatile boolean shuttingDown = false;

    /**
     * Azione che può lanciare un'eccezione di I/O; l'equivalente per i/o di {@link Runnable},
     * adatto a {@link #runWithRetry}.
     */
    @FunctionalInterface
    public interface IoRunnable {

        /**
         * Esegue l'azione.
         *
         * @throws IOException se l'azione fallisce
         */
        void run() throws IOException;
    }

    /**
     * Attende il tempo indicato, controllando a intervalli se è cominciato lo spegnimento.
     *
     * @param millis attesa massima, in millisecondi
     * @return {@code false} se l'attesa è stata interrotta o se è cominciato lo spegnimento, {@code true} altrimenti
     */
    public static boolean sleepUnlessShutdown(long millis) {
        try {
            long remaining = millis;
            do {
                if (shuttingDown) {
                    return false;
                }

                long slice = Math.min(remaining, SLEEP_SLICE_MILLIS);
                Thread.sleep(slice);
                remaining -= slice;
            } while (remaining > 0L);

            return !shuttingDown;
        } catch (InterruptedException e) {
            Thread.currentThread()
                  .interrupt();
            return false;
        }
    }

    /**
     * Indica se è cominciato lo spegnimento dell'applicazione.
     *
     * @return {@code true} se l'avvio di nuove attività di lunga durata andrebbe evitato
     */
    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Imposta lo stato di spegnimento.
     */
    static void setShuttingDown(boolean value) {
        shuttingDown = value;
    }

    /**
     * Attende il risultato di un'attività, interrompendo l'attesa se è cominciato lo spegnimento.
     *
     * @param fallback valore restituito se l'attesa si interrompe per lo spegnimento
     * @param <T>      tipo del risultato
     * @return il risultato dell'attività, oppure {@code fallback} se l'attesa si interrompe per lo spegnimento
     * @throws InterruptedException se il thread viene interrotto
     * @throws ExecutionException   se l'attività è fallita
     */
    public static <T> T awaitResult(Future<T> future, T fallback) throws InterruptedException, ExecutionException {
        while (true) {
            try {
                return future.get(SLEEP_SLICE_MILLIS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
                // Ancora in esecuzione: si aggiorna sull'arresto generale.
            }

            if (shuttingDown) {
                return fallback;
            }
        }
    }

    /**
     * Esegue l'azione riprovando se fallisce con {@link IOException}, con un'attesa a tempo tra i
     * tentativi che resta interrompibile dallo spegnimento: fallisce subito se è cominciato.
     *
     * @param action     azione da eseguire
     * @param maxAttempts numero massimo di tentativi
     * @param delayMillis attesa tra i tentativi, in millisecondi
     * @throws IOException se tutti i tentativi falliscono
     */
    public static void runWithRetry(IoRunnable action, int maxAttempts, long delayMillis) throws IOException {
        int attempt = 1;
        while (true) {
            try {
                action.run();
                return;
            } catch (IOException e) {
                if (attempt >= maxAttempts || !sleepUnlessShutdown(delayMillis)) {
                    throw e;
                }
            }

            attempt++;
        }
    }

    // ----------------------------------------------------------------------------------------- Esecutori tracciati

    /**
     * Tutti gli esecutori creati tramite le fabbriche di questa classe, da spegnere con {@link #shutdownAll()}.
     */
    private static final List<ExecutorService> executors = new CopyOnWriteArrayList<>();

    /** Tempo massimo di attesa delle attività in corso, durante l'arresto generale. */
    private static final long SHUTDOWN_TIMEOUT_MILLIS = 3_000;

    /**
     * Crea un esecutore monothread con i thread denominati, registrato per lo spegnimento ordinato.
     *
     * @param name prefisso dei nomi dei thread
     * @return l'esecutore creato
     */
    public static ExecutorService newSingleThreadExecutor(String name) {
        ExecutorService executor = Executors.newSingleThreadExecutor(namedThreadFactory(name));
        executors.add(executor);
        return executor;
    }

    /**
     * Crea un esecutore a thread fissi con i thread denominati, registrato per lo spegnimento ordinato.
     *
     * @param nThreads numero di thread
     * @param name     prefisso dei nomi dei thread
     * @return l'esecutore creato
     */
    public static ExecutorService newFixedThreadPool(int nThreads, String name) {
        ExecutorService executor = Executors.newFixedThreadPool(nThreads, namedThreadFactory(name));
        executors.add(executor);
        return executor;
    }

    /**
     * Creatore di thread con nomi progressivi sotto il prefisso indicato, demoni durante lo spegnimento.
     *
     * @param name prefisso dei nomi dei thread
     * @return la fabbrica di thread
     */
    private static ThreadFactory namedThreadFactory(String name) {
        ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        AtomicInteger counter = new AtomicInteger(1);
        return runnable -> {
            Thread thread = defaultFactory.newThread(runnable);
            thread.setName(name + "-" + counter.getAndIncrement());
            if (shuttingDown) {
                // I thread demoni non trattengono la JVM in chiusura.
                thread.setDaemon(true);
            }
            return thread;
        };
    }

    /**
     * Spegne tutti gli esecutori tracciati ed attende a tempo la fine delle attività in corso.
     * Segna l'inizio dello spegnimento, che fa diventare demoni i thread creati dopo.
     */
    public static void shutdownAll() {
        shuttingDown = true;
        for (ExecutorService executor : executors) {
            executor.shutdown();
        }

        try {
            long deadline = System.currentTimeMillis() + SHUTDOWN_TIMEOUT_MILLIS;
            for (ExecutorService executor : executors) {
                long remaining = Math.max(0L, deadline - System.currentTimeMillis());
                if (!executor.awaitTermination(remaining, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            }
        } catch (InterruptedException e) {
            for (ExecutorService executor : executors) {
                executor.shutdownNow();
            }
        }
    }
}
