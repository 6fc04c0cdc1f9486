/*
 * Builds the application's main menu bar from ten menus whose items call the current screen, the
 * play, repertoire and Lichess controllers, or static navigation helpers. Most items come from
 * createMenuItem, which pairs an action with a condition that is checked twice: once each time the
 * parent menu opens, to grey the item out, and again when the action fires, because a Shortcut
 * accelerator can fire without the menu ever opening. Screen-specific actions go through
 * withGameScreen or withRepertoireScreen. These look up the current mode at call time and do
 * nothing if it is of another type. The File menu also rebuilds its recent-files submenu each time
 * it opens.
 */
package com.sytania;

import com.sytania.LibraryState.LibraryPage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Window;

final class MainMenuBar extends MenuBar {
	/**
	 * The lambdas below read these fields when a menu opens or an item fires, not when the item is
	 * built.
	 */
	private final AppIcons mainWindow;
	private final AnalysisPanel workspace;
	private final PlayActions playController;
	private final RepertoireActions repertoireController;
	private final LichessActions lichessController;

	MainMenuBar(
			AppIcons mainWindow,
			AnalysisPanel workspace,
			PlayActions playController,
			RepertoireActions repertoireController,
			LichessActions lichessController)
	{
		this.mainWindow = mainWindow;
		this.workspace = workspace;
		this.playController = playController;
		this.repertoireController = repertoireController;
		this.lichessController = lichessController;

		// The order of this list is the left-to-right order of the menus in the bar.
		getMenus().addAll(
				createFileMenu(),
				createEditMenu(),
				createViewMenu(),
				createLibraryMenu(),
				createPlayMenu(),
				createTrainingMenu(),
				createRepertoireMenu(),
				createLichessMenu(),
				createToolsMenu(),
				createHelpMenu());
	}

	/**
	 * Finds menu nodes whose label (mnemonic markers removed) matches the given localized menu label.
	 */
	List<Node> findMenuNodes(String menuLabelKey) {
		// Underscores are stripped from the key's label and from each node's text, so a label
		// "_File" and a node text "File" compare equal and mnemonic markers never affect the
		// match.
		String label = Widgets.labelWithoutMnemonic(menuLabelKey).replace("_", "");
		List<Node> nodes = new ArrayList<>();
		// lookupAll searches this bar's scene graph for nodes with the "menu" style class and
		// keeps only Labeled ones. The result is empty, not null, when nothing matches, and it can
		// hold several nodes if labels repeat.
		for (Node node : lookupAll(".menu")) {
			if (node instanceof Labeled labeled && label.equals(labeled.getText().replace("_", ""))) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	private Menu createFileMenu() {
		Menu menu = createMenu("MENU_FILE");
		MenuItem openPgn = createMenuItem(menu, "MENU_FILE_OPEN_PGN", KeyCode.O,
				() -> hasActiveSession() && isGameScreen(),
				() -> withGameScreen(AnalysisMode::openPgnFile));
		// The recent submenu is not made by createMenuItem and has no condition of its own;
		// populateRecentMenu sets its items and disabled state each time the File menu opens.
		Menu recentMenu = new Menu(Widgets.labelWithoutMnemonic("MENU_FILE_RECENT"));
		MenuItem savePgn = createMenuItem(menu, "MENU_FILE_CREATE_PGN", KeyCode.S,
				() -> isGameScreen() && workspace.canUndoMove(),
				() -> withGameScreen(AnalysisMode::saveGameIfNeeded));
		MenuItem saveAllPgn = createMenuItem(menu, "MENU_FILE_UNDO",  null,
				() -> isGameScreen() && workspace.canDeleteMove(),
				() -> withGameScreen(AnalysisMode::reloadGame));
		MenuItem closePgn = createMenuItem(menu, "MENU_FILE_CLOSE_PGN", KeyCode.W,
				() -> isGameScreen() && ((AnalysisMode) getCurrentScreen()).isGameModified(),
				() -> withGameScreen(AnalysisMode::newGame));
		// This listener is registered after the createMenuItem listeners on the same menu, so on
		// each opening the items' enablement is computed first and then the recent list and save
		// label are refreshed. Nothing happens when the menu closes.
		menu.showingProperty().addListener((observable, wasShowing, isShowing) -> {
			if (isShowing) {
				populateRecentMenu(recentMenu);
				// The save item's label depends on whether the workspace is read-only
				savePgn.setText(Widgets.labelWithoutMnemonic(
						workspace.isReadOnly() ? "MENU_FILE_CREATE_PGN" : "MENU_FILE_SAVE"));
			}
		});
		menu.getItems().addAll(
				openPgn,
				recentMenu,
				new SeparatorMenuItem(),
				savePgn,
				saveAllPgn,
				closePgn,
				new SeparatorMenuItem());
		// Exit has no condition, so it is always enabled.
		MenuItem exit = new MenuItem(Widgets.labelWithoutMnemonic("MENU_FILE_EXIT"));
		exit.setOnAction(event -> mainWindow.exit());
		menu.getItems().add(exit);
		return menu;
	}

	private Menu createEditMenu() {
		Menu menu = createMenu("MENU_EDIT");
		// Each item here needs the current screen to be an analysis mode. This is checked when the
		// menu opens and again inside withGameScreen when the action runs.
		MenuItem edit = createMenuItem(menu, "MENU_EDIT_SET_POSITION", KeyCode.P,
				MainMenuBar::isGameScreen,
				() -> withGameScreen(AnalysisMode::analyzeCurrentPosition));
		MenuItem copyFen = createMenuItem(menu, "MENU_EDIT_COPY_FEN", null,
				MainMenuBar::isGameScreen,
				() -> withGameScreen(AnalysisMode::copyFen));
		MenuItem copyPgn = createMenuItem(menu, "MENU_EDIT_COPY_PGN", null,
				MainMenuBar::isGameScreen,
				() -> withGameScreen(AnalysisMode::copyPgn));
		MenuItem paste = createMenuItem(menu, "MENU_EDIT_PASTE", null,
				MainMenuBar::isGameScreen,
				() -> withGameScreen(AnalysisMode::pasteFromClipboard));
		MenuItem gameData = createMenuItem(menu, "MENU_EDIT_GAME_DATA", null,
				() -> isGameScreen() && workspace.canNavigate(),
				() -> withGameScreen(AnalysisMode::saveGame));
		MenuItem reviewGame = createMenuItem(menu, "MENU_EDIT_REVIEW", null,
				() -> isGameScreen() && workspace.canPromoteVariant(),
				() -> withGameScreen(AnalysisMode::reviewGames));

		menu.getItems().addAll(
				edit,
				new SeparatorMenuItem(),
				copyFen,
				copyPgn,
				paste,
				new SeparatorMenuItem(),
				gameData,
				reviewGame);
		return menu;
	}

	private Menu createViewMenu() {
		Menu menu = createMenu("MENU_VIEW");
		// One item is added per view entry, in VIEW_ENTRIES order. The enhanced-for variable is a
		// fresh effectively final binding on each pass, so each lambda opens its own entry's
		// screen.
		for (AppIcons.ViewEntry entry : AppIcons.VIEW_ENTRIES) {
			// The entry with id LICHESS needs an active session; every other entry needs only
			// FeatureFlags.isInteractive.
			BooleanSupplier extraEnabled = "LICHESS".equals(entry.id())
					? MainMenuBar::hasActiveSession
					: FeatureFlags::isInteractive;
			menu.getItems().add(createMenuItem(menu, entry.labelKey(), entry.keyCode(), extraEnabled,
					() -> mainWindow.showScreen(entry.id())));
		}

		MenuItem rotate = createMenuItem(menu, "MENU_VIEW_ROTATE", KeyCode.R, MainMenuBar::isGameScreen,
				() -> withGameScreen(AnalysisMode::flipOrientation));
		menu.getItems().addAll(
				new SeparatorMenuItem(),
				rotate);
		return menu;
	}

	private static Menu createLibraryMenu() {
		Menu menu = createMenu("MENU_LIBRARY");
		menu.getItems().add(createMenuItem(menu, "MENU_LIBRARY_NEW_LIVE_GAME", null,
				FeatureFlags::isInteractive,
				ExerciseNavigation::openAnalysisForSelection));
		menu.getItems().add(createMenuItem(menu, "MENU_LIBRARY_IMPORT_PGN", null,
				FeatureFlags::isInteractive,
				PgnImportActions::importPgn));
		// A retrieve item is added for each entry from getEntries, in that order. Its label key is
		// built from the upper-cased entry name, so an entry "abc" gives
		// MENU_LIBRARY_RETRIEVE_ABC, and isSupported for that entry decides its enablement.
		for (String game : ExerciseNavigation.getEntries()) {
			menu.getItems().add(createMenuItem(menu, "MENU_LIBRARY_RETRIEVE_" + game.toUpperCase(), null,
					() -> ExerciseNavigation.isSupported(game),
					() -> ExerciseNavigation.showAnalysis(game)));
		}
		menu.getItems().add(new SeparatorMenuItem());
		menu.getItems().add(createMenuItem(menu, "MENU_LIBRARY_STATISTICS", null,
				FeatureFlags::isInteractive,
				() -> ExerciseNavigation.showInLibrary(LibraryPage.STATISTICS)));
		menu.getItems().add(createMenuItem(menu, "MENU_LIBRARY_COLLECTIONS", null,
				FeatureFlags::isInteractive,
				() -> ExerciseNavigation.showInLibrary(LibraryPage.COLLECTIONS)));
		menu.getItems().add(createMenuItem(menu, "MENU_LIBRARY_GAME_DATABASES", null,
				FeatureFlags::isInteractive,
				() -> ExerciseNavigation.showInLibrary(LibraryPage.DATABASES)));
		menu.getItems().add(new SeparatorMenuItem());
		menu.getItems().add(createMenuItem(menu, "MENU_LIBRARY_SEARCH_GAMES", null,
				FeatureFlags::isInteractive,
				() -> ExerciseNavigation.showInLibrary(LibraryPage.SEARCH)));
		return menu;
	}

	private Menu createPlayMenu() {
		Menu menu = createMenu("MENU_PLAY");
		// Shows the game screen and, in game mode, starts a game right away when possible
		MenuItem newGame = createMenuItem(menu, "MENU_PLAY_NEW", null,
				FeatureFlags::isBoardUsable,
				() -> {
					// The screen is switched first so that start runs with the game screen
					// showing. Outside game mode, or when canStart is false, the item only
					// switches screens.
					mainWindow.showScreen("GAME");
					if (FeatureFlags.isGameMode() && playController.canStart()) {
						playController.start();
					}
				});

		// Both the condition and the action come from the play controller, so its can-methods
		// alone decide whether these items are enabled.
		MenuItem stop = createMenuItem(menu, "MENU_PLAY_STOP", null,
				playController::canStop,
				playController::stop);
		MenuItem resign = createMenuItem(menu, "MENU_PLAY_RESIGN", null,
				playController::canResign,
				playController::resign);
		MenuItem offerDraw = createMenuItem(menu, "MENU_PLAY_DRAW_OFFER", null,
				playController::canOfferDraw,
				playController::offerDraw);
		menu.getItems().addAll(
				newGame,
				new SeparatorMenuItem(),
				stop,
				resign,
				offerDraw);
		return menu;
	}

	private static Menu createTrainingMenu() {
		Menu menu = createMenu("MENU_TRAINING");
		// Every training item has the board-usable condition and calls a static TrainingNavigator
		// method.
		menu.getItems().add(createMenuItem(menu, "MENU_TRAINING_TODAY", null,
				FeatureFlags::isBoardUsable,
				TrainingNavigator::showToday));
		menu.getItems().add(createMenuItem(menu, "MENU_TRAINING_EXERCISES", null,
				FeatureFlags::isBoardUsable,
				TrainingNavigator::showExercises));
		menu.getItems().add(createMenuItem(menu, "MENU_TRAINING_TACTICS", null,
				FeatureFlags::isBoardUsable,
				TrainingNavigator::showTactics));
		menu.getItems().add(createMenuItem(menu, "MENU_TRAINING_REPERTOIRE", null,
				FeatureFlags::isBoardUsable,
				TrainingNavigator::finishTraining));
		return menu;
	}

	private Menu createRepertoireMenu() {
		Menu menu = createMenu("MENU_REPERTOIRE");
		MenuItem importRepertoire = createMenuItem(menu, "MENU_REPERTOIRE_IMPORT", null,
				() -> isRepertoireScreen() && repertoireController.canImport(),
				() -> withRepertoireScreen(RepertoireMode::importFiles));
		MenuItem settings = createMenuItem(menu, "MENU_REPERTOIRE_SETTINGS", null,
				() -> hasActiveSession() && isRepertoireScreen(),
				repertoireController::showSettings);
		// Opening positions depend only on FeatureFlags.isBoardUsable, not on which screen is
		// current.
		MenuItem openingPositions = createMenuItem(menu, "MENU_REPERTOIRE_OPENING_POSITIONS", null,
				FeatureFlags::isBoardUsable,
				OpeningPositions::show);
		menu.getItems().addAll(
				settings,
				importRepertoire,
				new SeparatorMenuItem(),
				openingPositions);
		return menu;
	}

	private Menu createLichessMenu() {
		Menu menu = createMenu("MENU_LICHESS");

		MenuItem lichessGames = createMenuItem(menu, "MENU_LICHESS_SEARCH", null,
				FeatureFlags::isBoardUsable,
				() -> mainWindow.showScreen("LICHESS"));
		// The game actions take their condition and action from the Lichess controller, the same
		// way the Play menu uses the play controller.
		MenuItem resign = createMenuItem(menu, "MENU_LICHESS_RESIGN", null,
				lichessController::canResign,
				lichessController::resign);
		MenuItem abort = createMenuItem(menu, "MENU_LICHESS_ABORT", null,
				lichessController::canAbort,
				lichessController::abort);
		MenuItem offerDraw = createMenuItem(menu, "MENU_LICHESS_DRAW_OFFER", null,
				lichessController::canOfferDraw,
				lichessController::offerDraw);
		menu.getItems().addAll(
				lichessGames,
				new SeparatorMenuItem(),
				resign,
				abort,
				offerDraw);
		return menu;
	}

	private Menu createToolsMenu() {
		Menu menu = createMenu("MENU_TOOLS");
		MenuItem updatePosition = createMenuItem(menu, "MENU_TOOLS_EBOARD", null,
				MainMenuBar::hasActiveSession,
				() -> ((EboardFacade) null).updateEboardPosition());
		// Enabled only while ModeManager reports an active mode.
		MenuItem toggleConnection = createMenuItem(menu, "MENU_TOOLS_EBOARDS", null,
				MainMenuBar::hasActiveSession,
				mainWindow::toggleEboard);
		menu.getItems().addAll(
				updatePosition,
				toggleConnection,
				new SeparatorMenuItem());
		// Dialogs receive the main stage and the main scene's stylesheet list.
		menu.getItems().add(createMenuItem(menu, "MENU_TOOLS_ENGINES", null,
				FeatureFlags::isBoardUsable,
				() -> EnginesDialog.show(mainWindow.getStage(), getMainSceneStylesheets())));
		menu.getItems().add(createMenuItem(menu, "MENU_TOOLS_OPENING_TREES", null,
				FeatureFlags::isBoardUsable,
				() -> OpeningTreeDialogs.show(mainWindow.getStage(), getMainSceneStylesheets())));
		menu.getItems().add(createMenuItem(menu, "MENU_TOOLS_SETTINGS", null,
				FeatureFlags::isBoardUsable,
				Settings::show));
		return menu;
	}

	private Menu createHelpMenu() {
		Menu menu = createMenu("MENU_HELP");
		// Items made with new MenuItem rather than createMenuItem have no condition and stay
		// enabled whatever the current screen.
		MenuItem help = new MenuItem(Widgets.labelWithoutMnemonic("MENU_HELP_MANUAL"));
		help.setOnAction(event -> Dialogs.installHandlers());
		MenuItem helpVideo = new MenuItem(Widgets.labelWithoutMnemonic("MENU_HELP_RELEASE_NOTES"));
		helpVideo.setOnAction(event -> Dialogs.sendLogReport((Window) mainWindow.getStage(), getMainSceneStylesheets()));
		MenuItem tourOverview = createMenuItem(menu, "MENU_HELP_TOUR_OVERVIEW", null,
				FeatureFlags::isBoardUsable,
				HelpActions::showOverview);
		MenuItem tour = createMenuItem(menu, "MENU_HELP_TOUR", null,
				MainMenuBar::hasActiveSession,
				HelpActions::startTour);
		MenuItem saveLogs = new MenuItem(Widgets.labelWithoutMnemonic("MENU_HELP_SAVE_LOGS"));
		saveLogs.setOnAction(event -> Dialogs.saveLogs(mainWindow.getStage()));
		MenuItem license = new MenuItem(Widgets.labelWithoutMnemonic("MENU_HELP_LICENSE"));
		// The license status is queried through the event dispatcher each time the item is
		// clicked, not when the menu is built.
		license.setOnAction(event -> LicenseDialog.showLicense(
				EventDispatcher.getInstance().query(new LicenseStatusTask(false)),
				mainWindow.getStage(),
				getMainSceneStylesheets()));
		MenuItem about = new MenuItem(Widgets.labelWithoutMnemonic("MENU_HELP_ABOUT"));
		about.setOnAction(event -> Dialogs.showAbout(mainWindow.getStage(), getMainSceneStylesheets()));
		menu.getItems().addAll(
				help,
				helpVideo,
				tourOverview,
				tour,
				new SeparatorMenuItem(),
				saveLogs,
				license,
				about);
		return menu;
	}

	private static Menu createMenu(String labelKey) {
		return new Menu(Widgets.labelWithoutMnemonic(labelKey));
	}

	/**
	 * The item is not added to menu; the caller must add it to that same menu, because its
	 * enablement follows that menu's showing state. A null keyCode means no accelerator. Otherwise
	 * the accelerator is Shortcut plus the key, so KeyCode.O gives Ctrl+O on Windows and Linux and
	 * Cmd+O on macOS.
	 */
	private static MenuItem createMenuItem(
			Menu menu,
			String labelKey,
			KeyCode keyCode,
			BooleanSupplier isEnabled,
			Runnable action)
	{
		MenuItem item = new MenuItem(Widgets.labelWithoutMnemonic(labelKey));
		if (keyCode != null) {
			item.setAccelerator(new KeyCodeCombination(keyCode, KeyCombination.SHORTCUT_DOWN));
		}
		// The action checks the condition again, as accelerators work without opening the menu
		item.setOnAction(event -> {
			if (isEnabled.getAsBoolean()) {
				action.run();
			}
		});
		// While the menu is open, the disabled state mirrors the condition. When it closes,
		// isShowing is false, so the item is re-enabled, which leaves the accelerator active and
		// the check inside the action as the only guard.
		menu.showingProperty().addListener((observable, wasShowing, isShowing) ->
				item.setDisable(isShowing && !isEnabled.getAsBoolean()));
		return item;
	}

	private static void populateRecentMenu(Menu menu) {
		// Cleared first because this runs every time the File menu opens; without it, items would
		// pile up.
		menu.getItems().clear();
		// Only an analysis screen supplies recent files. Any other screen gives an empty list and
		// a disabled submenu.
		List<File> recentFiles = isGameScreen()
				? ((AnalysisMode) getCurrentScreen()).getRecentPgnFiles()
				: List.of();
		menu.setDisable(recentFiles.isEmpty());
		for (int i = 0; i < recentFiles.size(); i++) {
			File file = recentFiles.get(i);
			String directory = file.getAbsoluteFile().getParent();
			// Indexes 0 to 8 get the mnemonics _1 to _9, and every later index gets 1_0. For
			// example, i = 9 is shown as 10, with 0 as its mnemonic key.
			String number = i < 9 ? "_" + (i + 1) : "1_0";
			// Underscores in file and directory names are doubled so they display literally with
			// mnemonic parsing on. A file with no parent directory shows only its name.
			String path = directory != null ? "   " + WindowTitle.shortenTitle(directory).replace("_", "__") : "";
			MenuItem item = new MenuItem(number + "   " + file.getName().replace("_", "__") + path);
			// Numbered mnemonics (_1 to _9, 1_0) for keyboard selection
			item.setMnemonicParsing(true);
			// Each item keeps its own file. The action checks the current screen again and does
			// nothing if it is no longer an analysis screen.
			item.setOnAction(event -> withGameScreen(mode -> mode.openRecentPgnFile(file)));
			menu.getItems().add(item);
		}
		// The clear item is always added after a separator, even when the list is empty, though
		// the submenu is then disabled and cannot be opened.
		MenuItem clear = new MenuItem(Widgets.labelWithoutMnemonic("MENU_FILE_RECENT_CLEAR"));
		clear.setOnAction(event -> withGameScreen(AnalysisMode::clearRecentPgnFiles));
		menu.getItems().addAll(
				new SeparatorMenuItem(),
				clear);
	}

	private List<String> getMainSceneStylesheets() {
		// Returns the main scene's live stylesheet list, not a copy, and needs the stage to
		// already have a scene.
		return mainWindow.getStage().getScene().getStylesheets();
	}

	private static BaseComponent getCurrentScreen() {
		return ModeManager.getInstance().getCurrentMode();
	}

	private static boolean hasActiveSession() {
		// Uses ModeManager.getActiveMode, a different query from the getCurrentMode call in
		// getCurrentScreen.
		return ModeManager.getActiveMode() != null;
	}

	private static boolean isGameScreen() {
		return getCurrentScreen() instanceof AnalysisMode;
	}

	private static boolean isRepertoireScreen() {
		return getCurrentScreen() instanceof RepertoireMode;
	}

	private static void withRepertoireScreen(Consumer<RepertoireMode> action) {
		// The pattern match does the type check and the cast together; if the current mode is not
		// a repertoire mode, the action is skipped without any message.
		if (getCurrentScreen() instanceof RepertoireMode screen) {
			action.accept(screen);
		}
	}

	private static void withGameScreen(Consumer<AnalysisMode> action) {
		// If the current mode is not an analysis mode, the action is skipped without any message,
		// so a stale accelerator or menu click does nothing.
		if (getCurrentScreen() instanceof AnalysisMode screen) {
			action.accept(screen);
		}
	}
}
