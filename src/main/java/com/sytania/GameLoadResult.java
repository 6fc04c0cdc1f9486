/*
 * The setup of the games a play mode starts, as PlaySetupPanel edits it and the training screens
 * fill it, and the games it loads. select picks the kind of player (an index into
 * GameInfo.ALLOWED_PLAYER_TYPES); for a free game the form chooses the opponent (an engine at full
 * strength or a human level), both clocks from the time-control presets, the colour, the opening
 * book with its move distribution and the start position. load turns the setup into GameInfo
 * slots (for tactics, the first puzzle of the theme), or leaves an error message.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.ExtendedCompletePosition;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Impostazione delle partite da giocare e partite caricate.
 */
public final class GameLoadResult {

    /** Posizione iniziale standard. */
    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /** Cadenze proposte: minuti e secondi di incremento. */
    private static final int[][] TIME_CONTROLS = { { 1, 0 }, { 3, 2 }, { 5, 0 }, { 10, 0 }, { 15, 10 }, { 30, 0 } };

    /** Distribuzioni delle mosse del libro, come percentuale di {@link OpeningWalker.Randomness}. */
    private static final int[] DISTRIBUTIONS = { 0, 50, -50 };

    /** Cosa la configurazione del modo impone. */
    public static final class Settings {

        private final boolean bookLocked;

        Settings(boolean bookLocked) {
            this.bookLocked = bookLocked;
        }

        /** Vero se il libro d'apertura non si può togliere. */
        public boolean isBookLocked() {
            return bookLocked;
        }
    }

    private int modeIndex = -1;
    private List<String> names;
    private int index;
    private Theme theme;

    private PlayerSlots slots;
    private List<String> books = List.of();
    private PlayerSlots.SlotKind slotKind;
    private Integer level;
    private int engineIndex;
    private int computerTimeIndex = 2;
    private int userTimeIndex = 2;
    private int color;
    private boolean bookEnabled = true;
    private int bookIndex;
    private int distributionIndex;
    private CompletePosition position = new CompletePosition(START_FEN);

    private GameInfo[] games;
    private String errorMessage;

    /**
     * Sceglie il tipo di giocatore.
     *
     * @param modeIndex indice in {@link GameInfo#ALLOWED_PLAYER_TYPES}
     * @return falso se l'indice non corrisponde a un tipo
     */
    public boolean select(int modeIndex) {
        if (modeIndex < 0 || modeIndex >= GameInfo.ALLOWED_PLAYER_TYPES.length) {
            return false;
        }
        this.modeIndex = modeIndex;
        return true;
    }

    public int modeIndex() {
        return modeIndex;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    /** Legge motori e libri disponibili e mette a posto le scelte che non valgono più. */
    public void prepare() {
        BeanContext context = EventDispatcher.getInstance().getContext();
        // I motori scelti per nome e i livelli umani, che sono motori interni.
        EngineRegistry engines = context.getBean(EngineRegistry.class);
        slots = new PlayerSlots(Stream.concat(Arrays.stream(engines.listEngineNames()),
                engines.getInternalEngines().stream().map(EngineRegistry.InternalEngine::getName)).toArray(String[]::new),
                name -> HumanLevels.levelOf(name) > 0, null);
        books = context.getBean(OpeningTree2.class).getNames();
        List<PlayerSlots.SlotKind> kinds = slots.kinds();
        if (!kinds.contains(slotKind)) {
            slotKind = kinds.isEmpty() ? null : kinds.get(0);
        }
        List<Integer> levels = slots.humanSlotNumbers();
        if (!levels.contains(level)) {
            level = levels.isEmpty() ? null : slots.slotOf(slots.nameFor(PlayerSlots.SlotKind.HUMAN));
        }
        if (engineIndex >= slots.getFullList().size()) {
            engineIndex = 0;
        }
        if (bookIndex >= books.size()) {
            bookIndex = 0;
        }
    }

    private PlayerSlots slots() {
        if (slots == null) {
            prepare();
        }
        return slots;
    }

    public Settings settings() {
        return new Settings(false);
    }

    public List<String> engineNames() {
        return slots().getFullList();
    }

    public boolean hasEngines() {
        return slots().hasAny();
    }

    public List<PlayerSlots.SlotKind> slotKinds() {
        return slots().kinds();
    }

    public static String slotLabel(PlayerSlots.SlotKind kind) {
        return Messages.get("PLAY_SETUP_SLOT_" + kind);
    }

    public List<Integer> levels() {
        return slots().humanSlotNumbers();
    }

    public static String levelLabel(Integer level) {
        return HumanLevels.levelLabel(level);
    }

    public List<String> bookNames() {
        slots();
        return books;
    }

    public List<String> distributionNames() {
        return Arrays.stream(DISTRIBUTIONS).mapToObj(percent -> Messages.get("PLAY_SETUP_DISTRIBUTION_" + percent)).toList();
    }

    /** Le cadenze proposte, come "minuti+incremento". */
    public String[] timeControls() {
        return Arrays.stream(TIME_CONTROLS).map(tc -> tc[0] + "+" + tc[1]).toArray(String[]::new);
    }

    public PlayerSlots.SlotKind slotKind() {
        return slotKind;
    }

    public void setSlotKind(PlayerSlots.SlotKind slotKind) {
        this.slotKind = slotKind;
    }

    public Integer level() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public int engineIndex() {
        return engineIndex;
    }

    public void setEngineIndex(int engineIndex) {
        this.engineIndex = engineIndex;
    }

    public int computerTimeIndex() {
        return computerTimeIndex;
    }

    public void setComputerTime(Integer index) {
        this.computerTimeIndex = index;
    }

    public int userTimeIndex() {
        return userTimeIndex;
    }

    public void setUserTime(Integer index) {
        this.userTimeIndex = index;
    }

    /** Il colore dell'utente: 0 bianco, 1 nero. */
    public int colorIndex() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isBookEnabled() {
        return bookEnabled;
    }

    public void setBookEnabled(boolean bookEnabled) {
        this.bookEnabled = bookEnabled;
    }

    public boolean isTreeAvailable() {
        return !bookNames().isEmpty();
    }

    public int bookIndex() {
        return bookIndex;
    }

    public void setBookIndex(int bookIndex) {
        this.bookIndex = bookIndex;
    }

    public int distributionIndex() {
        return distributionIndex;
    }

    public void setDistributionIndex(int distributionIndex) {
        this.distributionIndex = distributionIndex;
    }

    public CompletePosition position() {
        return position;
    }

    public void setPosition(CompletePosition position) {
        this.position = position;
    }

    /** La posizione iniziale descritta: quella standard o la FEN scelta. */
    public String positionText() {
        return START_FEN.equals(position.getFen()) ? Messages.get("PLAY_SETUP_POSITION_START")
                : Messages.getWithParams("PLAY_SETUP_POSITION_FEN", Map.of("FEN", position.getFen()));
    }

    /** Il motivo per cui l'impostazione non si può giocare, null se si può. */
    public String errorText() {
        if (!hasEngines()) {
            return Messages.get("GAME_DIALOG_NO_ENGINES");
        }
        if (new ExtendedCompletePosition(position.getFen()).getGameResult() != null) {
            return Messages.get("PLAY_SETUP_POSITION_ENDED");
        }
        return null;
    }

    public boolean canPlay() {
        return errorText() == null;
    }

    /** Costruisce le partite dell'impostazione; in caso di errore ne lascia il messaggio. */
    public void load() {
        if (modeIndex == 1) {
            loadExercises();
            return;
        }
        if (modeIndex == 2) {
            // Tattica: il primo problema del tema, in una sessione della dimensione impostata.
            GameInfo puzzle = EventDispatcher.getInstance().query(
                    new ThemePuzzleTask(com.sytania.Settings.getTacticsSessionSize(), theme));
            games = puzzle == null ? null : new GameInfo[] { puzzle };
            errorMessage = puzzle == null ? Messages.get("TACTICS_THEME_FINISHED") : null;
            return;
        }
        errorMessage = modeIndex != 0 ? Messages.get("PLAY_SETUP_MODE_UNAVAILABLE") : errorText();
        if (errorMessage != null) {
            games = null;
            return;
        }
        String opponent = slotKind == PlayerSlots.SlotKind.HUMAN ? slots().nameAt(level) : engineNames().get(engineIndex);
        TimeControl[] user = timeControl(userTimeIndex);
        TimeControl[] computer = timeControl(computerTimeIndex);
        String book = bookEnabled && isTreeAvailable() ? books.get(bookIndex) : null;
        OpeningWalker.Randomness randomness = new OpeningWalker.Randomness();
        randomness.percent = DISTRIBUTIONS[distributionIndex];
        games = new GameInfo[] { new GameInfo(new GameMode(), color, position.getFen(), opponent, book, randomness,
                color == 0 ? user : computer, color == 0 ? computer : user) };
    }

    /**
     * Una partita per esercizio della sessione (quella del giorno o, nella serie 1, degli esercizi
     * indicati): l'utente gioca il colore dell'obiettivo dalla posizione dell'esercizio contro il
     * motore scelto, e la partita porta l'id dell'esercizio.
     */
    private void loadExercises() {
        games = null;
        errorMessage = hasEngines() ? null : Messages.get("GAME_DIALOG_NO_ENGINES");
        if (errorMessage != null) {
            return;
        }
        SessionSelection session = EventDispatcher.getInstance().query(
                new SessionTask(index == 1 ? names : null, com.sytania.Settings.getExercisesNewPerDay()));
        if (session.getExercises().isEmpty()) {
            errorMessage = Messages.get("TRAINING_NO_EXERCISES");
            return;
        }
        String engine = engineNames().get(engineIndex);
        TimeControl[] user = timeControl(userTimeIndex);
        TimeControl[] computer = timeControl(computerTimeIndex);
        games = session.getExercises().stream().map(exercise -> {
            int side = exercise.getGoalColor();
            GameInfo game = new GameInfo(new ExerciseVariant(), side, exercise.getFen(), engine, null, null,
                    side == 0 ? user : computer, side == 0 ? computer : user);
            game.setTag(exercise.getTitle());
            return game;
        }).toArray(GameInfo[]::new);
    }

    private static TimeControl[] timeControl(int index) {
        int[] tc = TIME_CONTROLS[index];
        return new TimeControl[] { new TimeControl(new int[] { 0, tc[0], 0 }, tc[1], -1) };
    }

    public boolean isLoaded() {
        return games != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public GameInfo[] getGames() {
        return games;
    }
}
