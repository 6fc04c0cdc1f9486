/*
 * Connects the application to AppLifecycle. createApp supplies the name, the launch action and a
 * factory for the AppServices container. runSplash runs the business logic in two steps, each
 * reporting its progress to the splash screen, and returns the errors collected. The second step
 * registers the modes, reads the command-line arguments and configures the electronic board
 * manager with the chosen model.
 */
package com.sytania;

import com.sytania.AppLifecycle.AppHost;
import com.sytania.BeanInitReport.BusinessError;

import java.util.List;
import java.util.function.Function;

/**
 * Wiring of the application lifecycle: the version, the app factory and the startup steps.
 */
public final class Launcher {

  /**
   * runSplash reports steps 1 and 2 against this total.
   */
  public static final int STEP_COUNT = 3; // number of progress steps

  public static final int OPTION_0 = 0;

  public static final int OPTION_1 = 1;

  public static final int OPTION_2 = 2;

  private Launcher() {
  }

  /**
   * Creates the application lifecycle with its name, launch action and bean container.
   */
  public static AppLifecycle createApp() {
    return new AppLifecycle(new AppHost() {

      @Override
      public String getAppName() {
        // The version constant is used as the application name.
        return AppConstants.VERSION;
      }

      @Override
      public void launch() {
        try {
          LicenseLoader.load();
        } catch (LicenseException e) {
          // The licence check reports it again, with its dialog.
          if (Log.isWarnEnabled()) {
            Log.warn(e.getMessage());
          }
        }
      }

      @Override
      public BeanContext createContainer() {
        // Each call builds a new container, running the whole registration sequence in
        // AppServices.
        final var container = new AppServices();
        return container;
      }
    });
  }

  /**
   * Progress of the initialisation, shown by the splash screen.
   */
  @FunctionalInterface
  public interface ProgressCallback {
    /**
     * Reports that step {@code step} out of {@code steps} started.
     *
     * @param key the message describing the step
     */
    void step(int step, int steps, String key);
  }

  /**
   * Runs the business logic of the application.
   *
   * @param progress   where the steps of the initialisation are reported
   * @param strategySupplier creates the electronic board driver for an {@link EboardModel}
   * @return the errors gathered during the initialisation
   */
  public static List<BusinessError> runSplash(
      final AppLifecycle app,
      final String[] args,
      final ProgressCallback progress,
      final Function<EboardModel, EboardDriver> strategySupplier) {
    // Runs before the business logic, so the simulator URL is set before any step begins.
    DebugSettings.configureSimulatorUrl();
    return app.runBusinessLogic(
        () -> progress.step(1, STEP_COUNT, "SPLASH_STEP_DATA"),
        () -> {
          progress.step(2, STEP_COUNT, "SPLASH_STEP_ANALYZE");
          // Modes are registered before the arguments are read.
          Startup.registerModes();
          Startup.analyzeArgs(args);
          // When no model is stored in the settings, the DGT model is used.
          final var type = Settings.getEboardModel();
          // The board manager is looked up in the container that AppServices filled, so that
          // container must already exist when this step runs.
          EventDispatcher.getInstance().getContext()
              .getBean(EboardManager.class)
              .configure(strategySupplier, type != null ? type : EboardModel.DGT);
        });
  }
}
