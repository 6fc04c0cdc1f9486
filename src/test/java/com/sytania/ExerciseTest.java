/*
 * Exercise tests build a BeanContext of the program's beans, hand it to the EventDispatcher
 * singleton and start it, then drive behaviour through dispatched commands and queries or through
 * JavaFX controls run on the toolkit thread by ShellTest.fx. Everything the beans write lands in
 * the per-test temp folder that the settings name as data folder. Calling library() a second time
 * therefore restarts the context over the same files, proving what was persisted rather than what
 * was held in memory. The JavaFX toolkit is started once for the class, and each test's context is
 * closed afterwards so the next test sets up its own.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Own exercises, their training on the game screen with the SM-2 schedule, and the editor's checks. */
class ExerciseTest {

    /**
     * In this position the rook on a1 mates on a8, since the black king is shut in by its own
     * pawns; the training tests play exactly a1 to a8.
     */
    private static final String ROOK_ENDING = "6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1";

    /**
     * A fresh folder per test, holding the settings file, the state file and the data folder
     * itself.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        // The toolkit start is delegated to ShellTest so this class starts it the same way, before
        // any window or dialog is built.
        ShellTest.startToolkit();
    }

    /** The exercise beans and the game screen's as the program starts them, over a data folder in the settings. */
    private ExerciseLibrary library(Object... more) throws Exception {
        File settings = dir.resolve("sytania.properties").toFile();
        // The settings name the temp folder as data folder, with backslashes turned into forward
        // slashes so a Windows path is written without them.
        Files.writeString(settings.toPath(), "PGN_PLAYER_NAME=Utente\nDATA_FOLDER="
                + dir.toAbsolutePath().toString().replace('\\', '/') + "\n");
        // Created apart from the other beans so the very instance registered below can be returned
        // to the caller.
        ExerciseLibrary library = new ExerciseLibrary();
        BeanContext context = new BeanContext() {
        };
        // The beans the exercise screens and the game screen rely on; anything a test passes in is
        // registered after them.
        for (Object bean : new Object[] {
                new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(), new File[] {settings}),
                new ExternalSettings(dir.resolve("state.properties").toFile()), new ExerciseArchive(), library,
                new EngineRegistry(), new InternalEngineAnalysis(), new SearchTimeEngine(), new EntryLimit(),
                new EngineStatus(), new ChessAnalysisController(), new ThreatEvaluator(), new EngineManager(),
                new OpeningTree2(), new UciEngine(), new Connector(), new EboardService(), new ClockState(),
                new PuzzleCatalog(), new PuzzleSelector(), new PuzzleHistory(),
                new PositionBuilder(), new StudyState(), new GameModel() }) {
            context.register(bean);
        }
        // Extra beans, such as the training screen's, join the same context before it starts.
        for (Object bean : more) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        // Starting the context must report no errors, so a bean that fails to start stops the test
        // here instead of surfacing later as a confusing assertion.
        assertTrue(EventDispatcher.getInstance().startContext().getErrors().isEmpty());
        return library;
    }

    @AfterEach
    void closeContext() {
        // The dispatcher is a singleton, so without closing its context one test's beans would
        // still be attached when the next test sets its own.
        EventDispatcher.getInstance().closeContext();
    }

    /**
     * Turns the FEN into a draft through ExerciseValidator.toDraft and saves it with
     * SaveExerciseTask, returning the id the archive assigns; group and name may be null, as in
     * the scheduling test.
     */
    private static String save(String fen, String group, String name) throws ArchiveSaveException {
        return EventDispatcher.getInstance().dispatch(new ExerciseCommands.SaveExerciseTask(null,
                ExerciseValidator.toDraft(new CompletePosition(fen), 0, false, group, name), 0));
    }

    @Test
    void aNewExerciseIsSavedAndListedAsNew() throws Exception {
        library();
        String id = save(ROOK_ENDING, "Finali", "Matto sulla traversa");
        // The first exercise saved into an empty data folder gets the id MY-0001.
        assertEquals("MY-0001", id);

        // Restarting the context over the same folder makes the snapshot come from what was
        // written to disk.
        library();
        ExerciseSnapshot snapshot = EventDispatcher.getInstance().query(new SnapshotTask());
        // Only the user's own exercise exists, so the catalogue side of the snapshot is empty and
        // it appears under mine.
        assertTrue(snapshot.catalog().isEmpty());
        ExerciseView view = snapshot.mine().getFirst();
        assertEquals("Matto sulla traversa", view.exercise().getDisplayName());
        // The group given when saving is kept as the exercise's site.
        assertEquals("Finali", view.exercise().getSite());
        assertEquals(ReviewStatus.NEW, view.getStatus());
        assertTrue(view.isActive() && view.todayNew());
    }

    @Test
    void aSuccessfulTrainingPushesTheNextReviewLaterThanAFailedOne() throws Exception {
        ExerciseLibrary library = library();
        String solved = save(ROOK_ENDING, null, null);
        String failed = save("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1", null, null);

        // Today's series on the game screen: one game per new exercise, the user on the goal's colour.
        GameLoadResult series = new GameLoadResult();
        // The series type is picked by its position in GameInfo.ALLOWED_PLAYER_TYPES, and select
        // must accept the index found for ExerciseVariant.
        assertTrue(series.select(Arrays.asList(GameInfo.ALLOWED_PLAYER_TYPES).indexOf(ExerciseVariant.class)));
        series.setIndex(0);
        series.load();
        GameInfo[] games = series.getGames();
        // Each game's tag is the id of its exercise, in the order the exercises were saved.
        assertEquals(List.of(solved, failed), Arrays.stream(games).map(GameInfo::getTag).toList());
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand(games));
        EventDispatcher.getInstance().dispatch(new ShowMoveNumberCommand());
        // The move a1 to a8 mates in the first exercise, whose rook stands on a1; the second has
        // its rook on d1, gets no solving move and is only skipped to its end, and the assertions
        // below treat it as the failed one.
        EventDispatcher.getInstance().dispatch(new ParseMoveCommand(Chess.getSquare("a1"), Chess.getSquare("a8"), -1));
        EventDispatcher.getInstance().dispatch(new ShowMoveNumberCommand());
        EventDispatcher.getInstance().dispatch(new SkipToEndCommand());

        // read back from training.properties
        library = library();
        // The context was just restarted, so the dates below come from the training state written
        // during the series.
        LocalDate today = LocalDate.now();
        assertEquals(today.plusDays(3), library.getState(solved).getScheduledDate());
        assertEquals(today.plusDays(1), library.getState(failed).getScheduledDate());
        // With its next date tomorrow, the failed exercise is not due today.
        assertEquals(ReviewStatus.NOT_DUE, library.getStatus(failed));
        // The ease 1.96 matches the SM-2 update with quality 1 from the usual starting ease 2.5:
        // 2.5 + 0.1 − 4 × (0.08 + 4 × 0.02) = 2.5 − 0.54 = 1.96.
        assertEquals(1.96F, library.getState(failed).getEase(), 0.001F);
        // Both were started today: no room is left for new exercises today.
        assertTrue(library.getSession(2).getExercises().isEmpty());
    }

    @Test
    void theTrainingScreenTrainsTheChosenExerciseAndStudiesIt() throws Exception {
        // The training and study screens need many more beans than library() registers by default,
        // so they are passed as extras and start in the same context.
        library(new DataStateStore(), new RepertoireService(), new AnalysisCache(), new BookSelector(), new RepertoireTrainer(),
                new PracticeController(), new RepertoireWriter(), new PuzzleStatistics(), new EngineAnalyzer(),
                new OpeningPositionStore(), new AppSettings(), new ScoresheetGameState(), new OpeningTreeState(),
                new TrainingStreakTracker(), new StatisticsUpdater(), new SessionState(), new LibraryState(), new GameSession(),
                new ClockState2(), new LichessActions(), new EngineStatus2(), new EboardManager());
        String id = save(ROOK_ENDING, "Finali", null);
        // ShellTest.fx runs the block on the JavaFX thread and hands back its value, here the
        // initialised window whose root the lookups below search.
        AppIcons icons = ShellTest.fx(() -> {
            AppIcons window = new AppIcons(new javafx.stage.Stage(), Theme2.detect());
            UiHandler.setInstance(new AppSettings3(window, () -> {
            }));
            window.init();
            return window;
        });
        ModeManager modes = ModeManager.getInstance();
        // Both activities are registered so the mode switch can reach training and the study
        // button can reach study.
        modes.register(new TrainingActivity());
        modes.register(new StudyActivity());
        // The game service is taken from the context to read the game's status and current
        // exercise after each step.
        EboardService game = EventDispatcher.getInstance().getContext().getBean(EboardService.class);
        // Whatever fails inside, the finally block closes the current mode so no activity stays
        // open after the test.
        try {
            modes.switchMode("TRAINING", new java.util.HashMap<>());
            // Training › Exercises, the exercise chosen and trained against the engine.
            ShellTest.fx(() -> {
                TrainingNavigator.showExercises();
                return null;
            });
            // The first table view found lists the exercises; row 0 is the only exercise saved,
            // and its Train button starts the game.
            ShellTest.fx(() -> {
                ((javafx.scene.control.TableView<?>) icons.getRoot().lookup(".table-view")).getSelectionModel().select(0);
                button(icons, "BUTTON_EXERCISES_TRAIN").fire();
                return null;
            });
            // After the exercise is loaded the program waits for the user's move, and the game's
            // tag is the exercise id.
            assertEquals(Connector.ConnectorStatus.WAITING_USER_MOVE, game.getStatus());
            assertEquals(id, game.getCurrentGame().getTag());
            // The move is handed to the board view's move validator on the JavaFX thread rather
            // than dispatched as a command.
            ShellTest.fx(() -> ((BoardView) ChessController.getInstance().listener()).getMoveValidator()
                    .pieceMoved(Chess.getSquare("a1"), Chess.getSquare("a8")));
            // Ra8 mates, so the game ends at once.
            assertEquals(Connector.ConnectorStatus.END, game.getStatus());
            // An empty round trip through the JavaFX thread lets updates queued by the game's end
            // run before the labels are searched.
            ShellTest.fx(() -> null);
            // A label carrying the goal-reached message must be on screen.
            assertTrue(ShellTest.fx(() -> icons.getRoot().lookupAll(".label").stream()
                    .anyMatch(node -> Messages.get("TRAINING_EXERCISE_REACHED").equals(((Label) node).getText()))));

            // Its study from the TRAINING panel, and back to the series.
            ShellTest.fx(() -> {
                button(icons, "BUTTON_EXERCISES_STUDY").fire();
                return null;
            });
            // The study button switches to the study activity with the exercise just trained,
            // whose title is its id.
            assertTrue(modes.getCurrentMode() instanceof StudyActivity);
            assertEquals(id, EventDispatcher.getInstance().getContext().getBean(StudyState.class).getExercise().getTitle());
            ShellTest.fx(() -> {
                button(icons, "BUTTON_STUDY_BACK_TO_SERIES").fire();
                return null;
            });
            // The back button returns to the training activity.
            assertTrue(modes.getCurrentMode() instanceof TrainingActivity);
        } finally {
            modes.closeMode(true);
        }
    }

    /**
     * Finds the first button whose text is the localised message for key; orElseThrow fails the
     * test with NoSuchElementException when no such button is shown.
     */
    private static Button button(AppIcons icons, String key) {
        return (Button) icons.getRoot().lookupAll(".button").stream()
                .filter(node -> Messages.get(key).equals(((Button) node).getText())).findFirst().orElseThrow();
    }

    @Test
    void anInvalidExerciseIsRefusedWithItsValidatorMessage() throws Exception {
        library();
        // On the JavaFX thread the dialog is shown and its first button fired without any editing;
        // the visible error text is returned only if validation kept the dialog open, otherwise
        // null, which makes the assertion below fail.
        String shown = ShellTest.fx(() -> {
            Dialog<ButtonType> dialog = new ExerciseEditDialog(null, false, new String[0], "Finali")
                    .buildDialog(null, List.of());
            dialog.show();
            ((Button) dialog.getDialogPane().lookupButton(dialog.getDialogPane().getButtonTypes().getFirst())).fire();
            String text = dialog.getDialogPane().lookupAll(".form-error").stream()
                    .filter(javafx.scene.Node::isVisible).map(node -> ((Label) node).getText()).findFirst().orElse(null);
            boolean stillOpen = dialog.isShowing();
            dialog.close();
            return stillOpen ? text : null;
        });
        assertEquals(Messages.get("EXERCISE_EDIT_POSITION_INITIAL_ERROR"), shown);
        // The refused exercise must not have been saved among the user's exercises.
        assertNull(EventDispatcher.getInstance().query(new SnapshotTask()).mine().stream().findAny().orElse(null));
    }

    @Test
    void aStudySessionStepsThroughAnExercisesLines() throws Exception {
        // The exercise is written straight into the data folder's exercises.pgn instead of being
        // saved through the library; its main line is a mate in one and its variation carries a
        // note after the second ply.
        Files.createDirectories(dir.resolve("exercises"));
        Files.writeString(dir.resolve("exercises/exercises.pgn"), """
                [Event "Finali"]
                [CTId "MY-0001"]
                [CTSide "white"]
                [Result "1-0"]
                [SetUp "1"]
                [FEN "6k1/5ppp/8/8/8/8/5PPP/1R4K1 w - - 0 1"]

                1. Rb8# (1. Ra1 h6 {La casa di fuga} 2. Ra8+ Kh7) 1-0
                """);
        library();
        StudyState state = EventDispatcher.getInstance().getContext().getBean(StudyState.class);
        PositionBuilder board = EventDispatcher.getInstance().getContext().getBean(PositionBuilder.class);
        // Selecting MY-0001 opens it in the study state, with one line for the main move and one
        // for the variation.
        EventDispatcher.getInstance().dispatch(new SelectNamesCommand(List.of("MY-0001"), false));
        assertEquals(2, state.getLines().size());
        // Each alternative is named by the first move of its line.
        assertEquals(List.of("1.Rb8#", "1.Ra1"), state.getAlternatives());

        // The variation's first step ends on its note: two moves replayed, as StudyActivity.advance does.
        EventDispatcher.getInstance().dispatch(new IndexCommand(1));
        // With the variation chosen, the pending positions are those after 1.Ra1 and 1...h6, where
        // the note sits.
        List<it.chesslab.scoresheet.ScoresheetPosition> step = EventDispatcher.getInstance().query(new PositionsQuery());
        assertEquals(2, step.size());
        for (it.chesslab.scoresheet.ScoresheetPosition position : step) {
            // Each position is replayed in turn, and only the last is flagged as the step's final
            // one.
            EventDispatcher.getInstance().dispatch(new PositionCommand(position, step, position == step.getLast()));
        }
        assertEquals("La casa di fuga", state.getNote());
        // The variation counts two steps, the one ending on the note after 1...h6 and the
        // remaining 2.Ra8+ Kh7, so the label reads step 1 of 2.
        assertEquals(Messages.getWithParams("STUDY_STEP", java.util.Map.of("N", "1", "TOTAL", "2")),
                StudyText.stepLabel(state));
        // The board now shows the position after the step's last replayed move.
        assertEquals(step.getLast().getFen(), ((CompletePosition) board.getPosition()).getFen());

        EventDispatcher.getInstance().dispatch(new ActionCommand());
        // The action plays the rest of the variation, 2.Ra8+ Kh7, reaching ply 4.
        assertEquals(4, state.getPly());
        EventDispatcher.getInstance().dispatch(new ResetCommand2());
        // Resetting goes back to the start of the current step, ply 2, not to the start of the
        // line.
        assertEquals(2, state.getPly());
        EventDispatcher.getInstance().dispatch(new RefreshCommand2());
        EventDispatcher.getInstance().dispatch(new SecondIndexCommand(0));
        assertEquals(0, state.getLineIndex());
        // After switching back to the main line no positions are left pending.
        assertTrue(EventDispatcher.getInstance().query(new PositionsQuery()).isEmpty());
    }
}
