/*
 * Drives the application's phases around an AppHost. start logs a banner and launches;
 * initContainer builds the BeanContext and registers it with the EventDispatcher singleton;
 * runBusinessLogic starts that context between two callbacks. containerReady and restartRequested
 * carry state between the phases: stop closes the dispatcher's context only if initContainer
 * succeeded, and relaunches the executable only after requestRestart. Runtime failures while
 * creating or starting the container are logged and rethrown unchanged.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Ciclo di vita dell'applicazione: avvio, creazione del BeansContainer,
 * inizializzazione della business logic, chiusura ed eventuale riavvio.
 */
public final class AppLifecycle {

    /**
     * Le operazioni che l'applicazione fornisce al ciclo di vita.
     */
    public interface AppHost {

        /** Avvia l'applicazione. */
        void launch();

        /** Crea il {@code BeansContainer}. */
        BeanContext createContainer();

        /** Il nome usato nel messaggio di avvio. */
        String getAppName();

    }

    private final AppHost host;
    /**
     * This is set only after the context has been registered. If createContainer throws, it stays
     * false and closeContext skips closing the context.
     */
    private boolean containerReady = false;
    private boolean restartRequested = false;

    public AppLifecycle(AppHost host) {
        this.host = host;
    }

    /**
     * Scrive nel log il messaggio di avvio e lancia l'applicazione tramite
     * l'{@link AppHost}.
     */
    public void start() {
        if (Log.isInfoEnabled()) {
            Log.info("*************************************************");
            Log.info(BuildInfo.startupMessage(host.getAppName()));
            Log.info("*************************************************");
        }
        host.launch();
    }

    /** Crea il {@code BeanContext} e lo registra nell'{@link EventDispatcher}. */
    public void initContainer() {
        try {
            if (Log.isDebugEnabled()) {
                // The install.path system property may be null and is logged as it is.
                Log.debug("System Property install.path: " + System.getProperty("install.path"));
                Log.debug("Install path: " + AppPaths.resolveInstallFile("").getAbsolutePath());
            }
            if (Log.isInfoEnabled()) {
                Log.info("Istanzio il BeansContainer ...");
            }
            BeanContext context = host.createContainer();
            EventDispatcher.getInstance().setContext(context);
            containerReady = true;
            if (Log.isInfoEnabled()) {
                Log.info("BeansContainer instanziato con successo");
            }
        } catch (RuntimeException | Error e) {
            if (Log.isErrorEnabled()) {
                Log.errorWithCause("Errore durante la creazione del BeansContainer", e);
            }
            throw e;
        }
    }

    /**
     * Inizializza la business logic: esegue {@code before}, avvia il contesto,
     * poi esegue {@code finalizer}.
     *
     * @param before  eseguito prima dell'avvio del contesto
     * @param finalizer  eseguito dopo l'avvio del contesto
     *
     * @return la lista degli errori dell'inizializzazione, oppure null in caso di successo
     */
    public List<BeanInitReport.BusinessError> runBusinessLogic(Runnable before, Runnable finalizer) {
        if (Log.isInfoEnabled()) {
            Log.info("Inizializzazione della Business Logic ...");
        }
        try {
            // If before throws, the context is never started and finalizer does not run.
            before.run();
            EventDispatcher dispatcher = EventDispatcher.getInstance();
            BeanInitReport report = dispatcher.startContext();
            // finalizer runs even when the report has errors, but not when startContext throws.
            finalizer.run();
            if (!report.hasErrors()) {
                if (Log.isInfoEnabled()) {
                    Log.info("Business Logic inizializzata con successo");
                }
                // null means success and a list means errors, so callers must test for null rather
                // than for an empty list.
                return null;
            }
            if (Log.isInfoEnabled()) {
                Log.info("Business Logic inizializzata con errori, controllare i log generati");
            }
            return report.getErrors();
        } catch (RuntimeException | Error e) {
            if (Log.isErrorEnabled()) {
                Log.errorWithCause("Si e' verificato un errore imprevisto durante l'inizializzazione della BusinessLogic", e);
            }
            throw e;
        }
    }

    /**
     * Chiede che l'applicazione venga riavviata da {@link #stop()}.
     */
    public void requestRestart() {
        restartRequested = true;
    }

    /**
     * Chiude l'ApplicationContext e, se richiesto, riavvia l'applicazione.
     */
    public void stop() {
        closeContext();
        if (Log.isInfoEnabled()) {
            Log.info(AppConfig.getInstance().getAppTitle() + " terminato");
        }
        if (restartRequested) {
            restartApp();
        }
    }

    // Chiude le risorse globali e il BeansContainer, se e' stato creato.
    private void closeContext() {
        if (Log.isDebugEnabled()) {
            Log.debug("Chiusura dell'ApplicationContext ...");
        }
        try {
            // The HTTP abort and executor shutdown run even when the container was never created.
            HttpUtils.abortAll();
            ConcurrencyUtil.shutdownAll();
            if (containerReady) {
                EventDispatcher.getInstance().closeContext();
            }
        } catch (Exception e) {
            if (Log.isErrorEnabled()) {
                Log.errorWithCause("Errore durante chiusura dell'ApplicationContext", e);
            }
        }
        if (Log.isDebugEnabled()) {
            Log.debug("ApplicationContext chiuso con successo");
        }
    }

    // Rilascia i lock di avvio e rilancia l'eseguibile dalla cartella di
    // installazione; senza install.path il riavvio non e' disponibile.
    private void restartApp() {
        String installPath = System.getProperty("install.path");
        // Without install.path there is no executable location, so nothing is launched.
        if (installPath == null) {
            if (Log.isInfoEnabled()) {
                Log.info("Riavvio non disponibile in sviluppo: riapri l'applicazione");
            }
            return;
        }
        File app = new File(installPath, AppConfig.getInstance().getExecutableName());
        // The mutexes are released before launching, so the new process can become the owning copy
        // instead of handing its request back to this one.
        StartupLocks.releaseLocks();
        try {
            // The child starts in the install folder and is not waited for. A launch failure is
            // only logged.
            new ProcessBuilder(app.getAbsolutePath()).directory(app.getParentFile()).start();
            if (Log.isInfoEnabled()) {
                Log.info("Riavvio: lanciato " + app.getAbsolutePath());
            }
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Riavvio non riuscito: impossibile lanciare " + app.getAbsolutePath(), e);
            }
        }
    }

}
