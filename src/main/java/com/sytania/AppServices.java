/*
 * Builds the application's bean container. The constructor first prepares the properties file and
 * error logging, then registers every service, setting, state and controller with
 * BeanContext.register in a fixed order. The settings and properties file created along the way
 * are also passed to the beans that need them.
 */
package com.sytania;

import java.io.File;

/**
 * Registers the application's services, models and controllers in order.
 */
public final class AppServices extends BeanContext {

  public AppServices() {

    // Registered before anything reads the properties file.
    register(new UsedKeysFlusher());
    final var propertiesFile = AppPaths.resolveInstallFile(
        AppConfig.getInstance().getPropertiesFileName());
    // Converted to UTF-8 before error logging and the language loader read the file.
    Utf8Converter.convertToUtf8(propertiesFile);
    // The auxiliary directory and the properties file both come from the installation directory.
    ErrorLogSetup.configure(
        AppPaths.resolveInstallFile(AppConfig.getInstance().getAuxDirectoryName()), propertiesFile);
    // The language read from the same file gives the resource paths for PropertiesConfig.
    final var language = AppLanguage.loadFromFile(propertiesFile);
    register(new PropertiesConfig(language.getMessageResourcePaths(), new File[] { propertiesFile }));

    final var ldSettingsFile = AppPaths.resolveInstallFile(ExternalSettings.SETTINGS_FILE_NAME);
    // This one instance is registered and also given to LicenseManager, so it must exist before
    // the license manager is created.
    final var settings = new ExternalSettings(ldSettingsFile);
    register(settings);
    register(new DataStateStore());
    register(new RecentPgnFiles());
    register(new GuidedTourTracker());
    // Reads the license file and the trial file from the installation directory, together with the
    // external settings.
    register(new LicenseManager(
        AppPaths.resolveInstallFile("sytania.ldlic"),
        AppPaths.resolveInstallFile("trial.ldlic"),
        settings));
    register(new BoardImageResources());

    register(new EngineRegistry());
    register(new InternalEngineAnalysis());
    register(new SearchTimeEngine());
    register(new OpeningTree2());
    register(new RepertoireService());
    register(new AnalysisCache());
    register(new EntryLimit());
    register(new ExerciseSettings());
    register(new BookSelector());
    register(new EngineSettings());
    register(new RepertoireTestController());
    register(new RepertoireTrainer());
    register(new PracticeController());
    register(new RepertoireWriter());
    register(new ExerciseArchive());
    register(new ExerciseLibrary());
    register(new PuzzleCatalog());
    register(new PuzzleSelector());
    register(new PuzzleDownloader());
    register(new PuzzleStatistics());
    register(new PuzzleHistory());
    register(new EngineAnalyzer());
    register(new OpeningPositionStore());
    register(new ScoresheetReviewer());
    register(new PositionBuilder());

    register(new AppSettings());
    register(new ScoresheetGameState());
    register(new OpeningTreeState());
    register(new RepertoireState());
    register(new EngineStatus());
    register(new ChessAnalysisController());
    register(new ThreatEvaluator());
    register(new Connector());
    register(new EboardService());
    register(new TrainingStreakTracker());
    register(new StatisticsUpdater());
    register(new SessionState());

    register(new LibraryController());

    register(new LibraryState());
    register(new GameModel());
    register(new StudyState());
    register(new ClockState());

    register(new UciEngine());
    register(new LichessGameController());
    register(new LichessActions());
    register(new GameSession());

    register(new ClockState2());
    register(new EngineManager());
    register(new OpeningTreeManager());
    register(new DatabaseManager());
    register(new EngineStatus2());
    register(new EboardManager());
  }
}
