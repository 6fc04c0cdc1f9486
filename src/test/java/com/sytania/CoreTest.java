/*
 * Runs the bean container, the event dispatcher, the settings files and the messages bundle
 * together, as the program joins them. Each test builds a fresh BeanContext through start, which
 * hands it to the single EventDispatcher instance, so the shared dispatcher works on the current
 * test's context. Dispatched tasks get their fields injected from that context and are run. Model
 * listeners are then notified, followed by the notifications the task queued.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The container, the dispatcher, the settings files and the messages bundle as the program joins them. */
class CoreTest {

    @TempDir
    Path dir;

    /** A model bean that tasks change; the dispatcher notifies its listeners after each task. */
    static final class Board extends ModelObject {
        /**
         * Counter the task raises; each change is announced under the property name moves.
         */
        int moves;

        void move() {
            moves++;
            markChanged("moves");
        }
    }

    /** A task on the model bean that queues a notification and then fails when asked to. */
    static final class MoveTask extends SimpleEvent<Integer> {
        @Inject
        private Board board;
        /**
         * When true, execute throws after the board has changed and a notification has been
         * queued.
         */
        private final boolean fail;

        MoveTask(boolean fail) {
            this.fail = fail;
        }

        @Override
        public Integer execute() {
            board.move();
            // Queued during the task, so the dispatcher delivers it only if the task ends
            // normally, as the failing case below shows.
            EventDispatcher.getInstance().queueNotification("MOVED", board.moves);
            if (fail) {
                throw new IllegalStateException("failed");
            }
            return board.moves;
        }
    }

    /**
     * Registers the beans in an anonymous BeanContext and installs it in the dispatcher singleton,
     * replacing the previous test's context.
     */
    private BeanContext start(Object... beans) {
        BeanContext context = new BeanContext() {
        };
        for (Object bean : beans) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        return context;
    }

    @Test
    void dispatchInjectsTheTaskAndNotifiesModelListenersAndQueuedNotifications() throws Exception {
        ExternalSettings settings = new ExternalSettings(dir.resolve("state.properties").toFile());
        GuidedTourTracker tracker = new GuidedTourTracker();
        Board board = new Board();
        start(settings, tracker, board);
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        // Starting the context is checked before anything is dispatched into it.
        assertFalse(dispatcher.startContext().hasErrors());

        // MarkTourSeenTask gets the tracker injected from the context, and the tracker's state
        // shows the task ran.
        dispatcher.dispatch(new MarkTourSeenTask("intro"));
        assertTrue(tracker.hasSeenTour("intro"));

        List<Object> seen = new ArrayList<>();
        board.addPropertyListener("moves", e -> seen.add("moves"));
        dispatcher.addListener("MOVED", e -> seen.add(e.getNewValue()));
        int moves = dispatcher.dispatch(new MoveTask(false));
        assertEquals(1, moves);
        // Model listeners come first: the property change fires before the queued MOVED
        // notification, whose new value is the count 1.
        assertEquals(List.of("moves", 1), seen);

        // A failed task still notifies the models but drops what it queued.
        seen.clear();
        assertThrows(IllegalStateException.class, () -> dispatcher.dispatch(new MoveTask(true)));
        assertEquals(List.of("moves"), seen);
    }

    @Test
    void injectionFailsWhenTwoBeansHaveTheFieldType() {
        // With two beans of one type, injecting a GuidedTourTracker, whose field has that type,
        // fails. Asking for the bean by that type fails too.
        BeanContext context = start(new ExternalSettings(dir.resolve("a").toFile()),
                new ExternalSettings(dir.resolve("b").toFile()));
        assertThrows(RuntimeException.class, () -> context.injectInto(new GuidedTourTracker()));
        assertThrows(RuntimeException.class, () -> context.getBean(ExternalSettings.class));
    }

    @Test
    void settingsAreWrittenAndReadBack() throws Exception {
        File properties = dir.resolve("sytania.properties").toFile();
        // A comment line and a key that the save below must leave in place, plus the key it
        // changes.
        Files.writeString(properties.toPath(), "# mine\nLANGUAGE=it\nUPDATE_CHECK=true\n", StandardCharsets.UTF_8);
        start(new PropertiesConfig(new String[0], new File[] {properties}));

        assertTrue(Settings.isUpdateCheck());
        // The player name holds a single backslash; reading it back unchanged shows it survives
        // the write and a fresh read.
        assertTrue(Settings.saveOptions(Map.of("UPDATE_CHECK", "false", "PGN_PLAYER_NAME", "Anna\\Rossi")));
        assertFalse(Settings.isUpdateCheck());
        // A new PropertiesConfig reads the file from disk. Its values show that saveOptions wrote
        // the changes and kept the untouched LANGUAGE line and the leading comment.
        PropertiesConfig reread = new PropertiesConfig(new String[0], new File[] {properties});
        assertEquals("false", reread.getString("UPDATE_CHECK"));
        assertEquals("Anna\\Rossi", reread.getString("PGN_PLAYER_NAME"));
        assertEquals("it", reread.getString("LANGUAGE"));
        assertTrue(Files.readString(properties.toPath()).startsWith("# mine\n"));

        File state = dir.resolve("state.properties").toFile();
        // A second ExternalSettings on the same file sees the value, so setSetting writes through
        // to disk.
        new ExternalSettings(state).setSetting("LAST_DATA_FOLDER", "/data");
        assertEquals("/data", new ExternalSettings(state).getSetting("LAST_DATA_FOLDER"));
    }

    @Test
    void messagesComeFromTheBundleWithTheirReplacements() {
        // Loads the primary language's message resources; the expected texts below are Italian.
        start(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(), new File[0]));
        assertEquals("La cartella dei dati /x non è stata trovata. Se si trova su un disco esterno, collegalo e riprova.",
                Messages.getWithParams("DIALOG_DATA_FOLDER_MISSING", Map.of("FOLDER", "/x")));
        // The count 3 selects the plural form of COUNT_MOVES. A missing key yields its name
        // wrapped as [MSG_...] rather than an exception.
        assertEquals("3 mosse", Messages.getPlural(3, "COUNT_MOVES"));
        assertEquals("[MSG_NO_SUCH_KEY]", Messages.get("NO_SUCH_KEY"));
    }
}
