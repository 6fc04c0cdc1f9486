/*
 * The main window. init builds the stage's scene: the menu bar on top, the mode rail on the left,
 * the work area in the middle and the status bar at the bottom. The work area shows the board with
 * the side panel of the active mode, or the page of a mode that takes the board's place. Panels
 * and pages are registered per mode name with setPanel and setPage; modeShown, which AppSettings3
 * calls after every activation that ModeManager reports, swaps them in and updates the title, the
 * rail and the status bar's mode texts. Keys go to the active mode when it is a KeyHandler.
 */
package com.sytania;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * La finestra principale: menu, barra delle modalità, area di lavoro e barra di stato.
 */
final class AppIcons {

    /** Una voce del menu Visualizza e della barra delle modalità. */
    record ViewEntry(String id, String labelKey, KeyCode keyCode) {
    }

    /** Le schermate che si aprono dal menu Visualizza e dalla barra delle modalità. */
    static final List<ViewEntry> VIEW_ENTRIES = List.of(
            new ViewEntry("ANALYZE", "MENU_VIEW_ANALYZE", KeyCode.DIGIT1),
            new ViewEntry("GAME", "MENU_VIEW_GAME", KeyCode.DIGIT2),
            new ViewEntry("TRAINING", "MENU_VIEW_TRAINING", KeyCode.DIGIT3),
            new ViewEntry("REPERTOIRE", "MENU_VIEW_REPERTOIRE", KeyCode.DIGIT4),
            new ViewEntry("LIBRARY", "MENU_VIEW_LIBRARY", KeyCode.DIGIT5),
            new ViewEntry("LICHESS", "MENU_VIEW_LICHESS", KeyCode.DIGIT6));

    private static final Map<KeyCode, KeyHandler.KeyAction> KEYS = Map.ofEntries(
            Map.entry(KeyCode.LEFT, KeyHandler.KeyAction.ARROW_LEFT),
            Map.entry(KeyCode.RIGHT, KeyHandler.KeyAction.ARROW_RIGHT),
            Map.entry(KeyCode.UP, KeyHandler.KeyAction.ARROW_UP),
            Map.entry(KeyCode.DOWN, KeyHandler.KeyAction.ARROW_DOWN),
            Map.entry(KeyCode.HOME, KeyHandler.KeyAction.HOME),
            Map.entry(KeyCode.END, KeyHandler.KeyAction.END),
            Map.entry(KeyCode.PAGE_UP, KeyHandler.KeyAction.PAGE_UP),
            Map.entry(KeyCode.PAGE_DOWN, KeyHandler.KeyAction.PAGE_DOWN),
            Map.entry(KeyCode.DELETE, KeyHandler.KeyAction.DELETE),
            Map.entry(KeyCode.ENTER, KeyHandler.KeyAction.ENTER),
            Map.entry(KeyCode.ESCAPE, KeyHandler.KeyAction.ESC));

    private final Stage stage;
    private Theme2 theme;

    private final BorderPane root = new BorderPane();
    private final BorderPane workArea = new BorderPane();
    /** Dove sta la scacchiera principale, condivisa dalle modalità. */
    private final StackPane boardArea = new StackPane();
    private final VBox rail = new VBox();
    private final ToggleGroup railGroup = new ToggleGroup();
    private final Map<String, ToggleButton> tiles = new HashMap<>();
    private final ThemeSwitch themeSwitch = new ThemeSwitch();
    private final StatusBar statusBar = new StatusBar();
    /** L'avviso sopra la scacchiera e l'esito della partita sotto. */
    private final BoardNotice boardNotice = new BoardNotice();
    private final ResultBand resultBand = new ResultBand();

    /** Pannello accanto alla scacchiera, per nome di modalità. */
    private final Map<String, Node> panels = new HashMap<>();
    /** Pagina al posto della scacchiera, per nome di modalità. */
    private final Map<String, Node> pages = new HashMap<>();

    /** Chi conosce i nodi delle parti che la visita guidata illumina. */
    private final List<Function<HelpActions.ChessBoardPart, List<Node>>> tourParts = new ArrayList<>();

    /** La scacchiera vista dai comandi; la imposta chi crea la scacchiera principale. */
    private BoardListener boardListener;

    AppIcons(Stage stage, Theme2 theme) {
        this.stage = stage;
        this.theme = theme;
    }

    /** Le icone delle finestre del programma: non c'è grafica, un segnaposto vuoto. */
    static List<Image> mainIcons() {
        return List.of(new WritableImage(32, 32));
    }

    /** Costruisce la scena della finestra. */
    void init() {
        for (ViewEntry entry : VIEW_ENTRIES) {
            ToggleButton tile = new ToggleButton(WindowTitle.modeTitle(entry.id()));
            tile.setToggleGroup(railGroup);
            tile.getStyleClass().add("mode-rail-tile");
            tile.setTooltip(new Tooltip(WindowTitle.modeOrLockedTooltip(
                    WindowTitle.fullTitle(entry.id()), false, true)));
            tile.setMaxWidth(Double.MAX_VALUE);
            // The tile follows the mode shown, not the click: modeShown selects it again.
            tile.setOnAction(e -> {
                railGroup.selectToggle(tiles.get(currentMode()));
                showScreen(entry.id());
            });
            tiles.put(entry.id(), tile);
            rail.getChildren().add(tile);
        }
        themeSwitch.setDarkMode(theme == Theme2.DARK, false);
        themeSwitch.setOnAction(e -> toggleTheme());
        rail.getChildren().addAll(Widgets.verticalSpacer(), themeSwitch);
        rail.getStyleClass().add("mode-rail");

        workArea.setCenter(boardArea);
        workArea.setBottom(resultBand);
        Widgets.setShown(resultBand, false);
        boardArea.getStyleClass().add("board-area");
        root.setLeft(rail);
        root.setCenter(workArea);
        root.setBottom(statusBar);

        // Pannelli delle modalità: ogni area registra qui i suoi con setBoard, setPanel e setPage.
        BoardView board = new BoardView(true);
        PositionBuilder builder = EventDispatcher.getInstance().getContext().getBean(PositionBuilder.class);
        builder.addListener(e -> board.enqueueState(BoardChange.fromBuilder(builder)));
        board.setArrowsEnabled(true);
        setBoard(board, board);
        addTourParts(board::getPartNodes);
        board.setRotateAction(() -> Widgets.withService(AnalysisMode.class, AnalysisMode::flipOrientation));
        // Analisi: la partita, sotto il pannello del motore e l'albero delle aperture.
        AnalysisPanel analysisPanel = new AnalysisPanel();
        GameNode.show(analysisPanel);
        VBox.setVgrow(analysisPanel, Priority.ALWAYS);
        addTourParts(analysisPanel::getNodesForSection);
        // La scacchiera elettronica: l'indicatore nella barra delle modalità segue la sessione e la scacchiera principale.
        EboardModeButton eboard = new EboardModeButton(board, this::toggleEboard);
        rail.getChildren().add(rail.getChildren().indexOf(themeSwitch), eboard.getModeButton());
        EngineStatus2 eboardSession = EventDispatcher.getInstance().getContext().getBean(EngineStatus2.class);
        eboardSession.addListener(e -> Platform.runLater(() -> eboard.onMove(eboardSession.getEngine(),
                eboardSession.isConnectionLost(), eboardSession.getPosition(), eboardSession.getRevision())));
        builder.addListener(e -> Platform.runLater(() -> eboard.onPositionSet(builder.getPosition())));
        setPanel("ANALYZE", new VBox(analysisPanel, new EnginePanel(EventDispatcher.getInstance().getContext().getBean(EngineStatus.class), board),
                new OpeningTreePanel(EventDispatcher.getInstance().getContext().getBean(OpeningTreeState.class))));
        // Gioco: l'impostazione della partita, poi la partita con gli orologi; le azioni del menu Gioca.
        PlayActions play = new PlayActions(EventDispatcher.getInstance().getContext().getBean(EboardService.class));
        PlayPanel playPanel = new PlayPanel(EventDispatcher.getInstance().getContext().getBean(EboardService.class),
                EventDispatcher.getInstance().getContext().getBean(ClockState.class), play, resultBand, boardNotice);
        setPanel("GAME", playPanel);
        setPanel(RepertoireTestMode.TEST_MODE_NAME, playPanel);
        addTourParts(playPanel::nodesFor);
        // Allenamento: le pagine seguono SessionState, i loro comandi vanno alla schermata di allenamento.
        SessionState trainingSession = EventDispatcher.getInstance().getContext().getBean(SessionState.class);
        TrainingPages trainingPages = new TrainingPages(this, trainingSession);
        ExercisesPage exercisesPage = new ExercisesPage();
        trainingPages.addPage(SessionState.Page.EXERCISES, exercisesPage, exercisesPage::refresh);
        Consumer<List<String>> redo = ids -> Widgets.withService(TrainingActivity.class, training -> training.redoTactic(ids));
        TacticsPage tacticsPage = new TacticsPage(
                theme -> Widgets.withService(TrainingActivity.class, training -> training.startTactics(theme)), redo);
        trainingPages.addPage(SessionState.Page.TACTICS, tacticsPage, tacticsPage::refresh);
        TodayPage todayPage = new TodayPage(trainingSession,
                () -> Widgets.withService(TrainingActivity.class, TrainingActivity::startExercises),
                () -> Widgets.withService(TrainingActivity.class, TrainingActivity::resumeRepertoire), redo);
        trainingPages.addPage(SessionState.Page.TODAY, todayPage, todayPage::refresh);
        // Studio: le linee dell'esercizio studiato.
        setPanel("STUDY", new StudyPanel(EventDispatcher.getInstance().getContext().getBean(StudyState.class)));
        // Tattica: il pannello del problema in corso, i cui comandi vanno alla schermata di allenamento.
        setPanel("TRAINING", new TacticsView(EventDispatcher.getInstance().getContext().getBean(EboardService.class),
                () -> Widgets.withService(GameScreenController.class, screen -> screen.resign(true)),
                () -> Widgets.withService(GameScreenController.class, GameScreenController::showHint),
                () -> Widgets.withService(GameScreenController.class, GameScreenController::dismissWrongMove),
                () -> Widgets.withService(GameScreenController.class, GameScreenController::nextExerciseOrTheme),
                () -> Widgets.withService(GameScreenController.class, GameScreenController::onLeave),
                () -> Widgets.withService(GameScreenController.class, GameScreenController::studyExercise),
                () -> Widgets.withService(GameScreenController.class, GameScreenController::analyzeLoadedGame)));
        // Libreria: la pagina che LibraryState indica.
        setPage("LIBRARY", new LibraryView(EventDispatcher.getInstance().getContext().getBean(LibraryState.class)));
        // Lichess: la partita in corso, la ricerca e l'account.
        setPanel("LICHESS", new LichessPanel(EventDispatcher.getInstance().getContext().getBean(GameSession.class),
                EventDispatcher.getInstance().getContext().getBean(ClockState2.class),
                EventDispatcher.getInstance().getContext().getBean(LichessActions.class)));

        // Repertorio: linea, mosse e impostazioni del lato; i comandi del menu Repertorio.
        RepertoirePanel repertoirePanel = new RepertoirePanel(EventDispatcher.getInstance().getContext().getBean(RepertoireTrainer.class));
        // Ripasso e verifica: schede accanto a quella del repertorio.
        setPanel("REPERTOIRE", PracticePanel.withTabs(EventDispatcher.getInstance().getContext().getBean(RepertoireTrainer.class),
                repertoirePanel));
        RepertoireActions repertoire = new RepertoireActions(repertoirePanel);
        // Il menu: le voci chiamano la schermata attiva e le azioni di gioco, repertorio e Lichess.
        root.setTop(new MainMenuBar(this, analysisPanel, play, repertoire,
                EventDispatcher.getInstance().getContext().getBean(LichessActions.class)));

        Scene scene = new Scene(root, 1280, 800);
        theme.applyTo(scene);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::routeKey);
        stage.setScene(scene);
        stage.setTitle(WindowTitle.fullTitle(null));
        stage.getIcons().setAll(mainIcons());
        // Closing the window asks the active mode first, like File > Exit.
        stage.setOnCloseRequest(e -> {
            e.consume();
            exit();
        });
        // Brought to the front by a second copy: the file it handed over (StartupLocks, Windows only).
        stage.focusedProperty().addListener((o, was, focused) -> {
            File request = focused ? StartupLocks.getPendingRequest() : null;
            if (request != null) {
                ExternalFileOpener.openExternalFile(request, UiHandler.getInstance().hasOpenDialog());
            }
        });
    }

    Parent getRoot() {
        return root;
    }

    Stage getStage() {
        return stage;
    }

    StatusBar getStatusBar() {
        return statusBar;
    }

    /** La scacchiera principale, al centro dell'area di lavoro, e come la vedono i comandi. */
    void setBoard(Node board, BoardListener listener) {
        boardArea.getChildren().setAll(board, boardNotice);
        this.boardListener = listener;
    }

    BoardListener getBoardListener() {
        return boardListener;
    }

    /** Il pannello mostrato accanto alla scacchiera mentre la modalità è attiva. */
    void setPanel(String mode, Node panel) {
        panels.put(mode, panel);
        refreshContent();
    }

    /** La pagina mostrata al posto della scacchiera mentre la modalità è attiva. */
    void setPage(String mode, Node page) {
        pages.put(mode, page);
        refreshContent();
    }

    /** I nodi di una parte della visita guidata, forniti da un pannello o dalla scacchiera. */
    void addTourParts(Function<HelpActions.ChessBoardPart, List<Node>> parts) {
        tourParts.add(parts);
    }

    /** Dove sta a schermo la parte, se ora è visibile nella finestra; altrimenti null. */
    Bounds partBounds(HelpActions.ChessBoardPart part) {
        Bounds bounds = null;
        for (Function<HelpActions.ChessBoardPart, List<Node>> parts : tourParts) {
            for (Node node : parts.apply(part)) {
                if (node.getScene() == stage.getScene() && node.isVisible()) {
                    Bounds b = node.localToScreen(node.getBoundsInLocal());
                    bounds = bounds == null ? b : new BoundingBox(Math.min(bounds.getMinX(), b.getMinX()),
                            Math.min(bounds.getMinY(), b.getMinY()),
                            Math.max(bounds.getMaxX(), b.getMaxX()) - Math.min(bounds.getMinX(), b.getMinX()),
                            Math.max(bounds.getMaxY(), b.getMaxY()) - Math.min(bounds.getMinY(), b.getMinY()));
                }
            }
        }
        return bounds;
    }

    /** Apre la schermata indicata, se la modalità corrente lo consente. */
    void showScreen(String id) {
        ModeManager.getInstance().requestMode(id);
    }

    /**
     * La modalità appena attivata: titolo, barra delle modalità, barra di stato e contenuto.
     */
    void modeShown(String mode) {
        stage.setTitle(WindowTitle.fullTitle(mode));
        statusBar.setMode(mode);
        railGroup.selectToggle(tiles.get(mode));
        refreshContent();
    }

    /** Strumenti › Scacchiere elettroniche: il riepilogo della scacchiera elettronica. */
    void toggleEboard() {
        EboardsDialog.show(stage, Theme2.stylesheets());
    }

    /** Chiude la finestra e il programma, se la modalità attiva lo consente; dice se si chiude. */
    boolean exit() {
        if (ModeManager.getInstance().closeMode(false)) {
            stage.close();
            Platform.exit();
            return true;
        }
        return false;
    }

    private void refreshContent() {
        String mode = currentMode();
        Node page = pages.get(mode);
        workArea.setCenter(page != null ? page : boardArea);
        workArea.setRight(page != null ? null : panels.get(mode));
    }

    private static String currentMode() {
        BaseComponent mode = ModeManager.getInstance().getCurrentMode();
        return mode == null ? null : mode.getName();
    }

    private void toggleTheme() {
        Theme2 next = theme == Theme2.DARK ? Theme2.LIGHT : Theme2.DARK;
        // The switch moves only when the option is stored, so it always shows the saved theme.
        if (Settings.set(SettingsRegistry.THEME, next.name())) {
            applyTheme();
        }
    }

    /** Applica alla finestra il tema delle opzioni. */
    void applyTheme() {
        theme = Theme2.detect();
        theme.applyTo(stage.getScene());
        themeSwitch.setDarkMode(theme == Theme2.DARK, true);
    }

    private void routeKey(KeyEvent event) {
        KeyHandler.KeyAction action = KEYS.get(event.getCode());
        // Typing in a text field keeps its keys.
        if (action == null || event.getTarget() instanceof TextInputControl) {
            return;
        }
        // A running tour takes every key first.
        if (TourOverlay.handleKey(action)
                || ModeManager.getInstance().getCurrentMode() instanceof KeyHandler handler && handler.onKey(action)) {
            event.consume();
        }
    }
}
