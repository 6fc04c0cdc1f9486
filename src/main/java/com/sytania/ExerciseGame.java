/*
 * Runs a tactics puzzle as a game. startSession fills in a new bean created by the dispatcher context
 * and sets startIndex to the ply of the puzzle's FEN. With that, solutionIndex maps any later
 * position to an index in puzzle.getMoves(). evaluateMove compares each user move with that list:
 * it either accepts the move or sets judging until applyJudgement delivers a verdict. pickMove
 * plays the opponent's replies from the same list. The flags revealed, completed, withMistakes and
 * solutionShown decide the outcome that getElapsedSeconds records and createSnapshot reports, and
 * getDefaultSlot moves on to the session's next puzzle.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.ExtendedCompletePosition;
import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.ghero.commons.Validate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Modalita' di gioco "tattica": l'utente risolve un problema giocando la sequenza di mosse
 * della soluzione; le mosse dell'avversario sono prese dalla soluzione stessa.
 */
public final class ExerciseGame extends AbstractPlayer implements ExerciseSession {

    /**
     * Identificativo della modalita' tattica
     */
    static final String ID = "tactics";

    /**
     * Added to startTime when the first solution move is picked. adjustLevel also returns it while
     * startTime is still 0.
     */
    private static final int FIRST_HINT_DELAY_MS = 1000;

    /**
     * The delay that adjustLevel returns once startTime has been set.
     */
    private static final int HINT_DELAY_MS = 500;

    @Inject
    private PuzzleSource integration;

    private Puzzle puzzle;

    private PuzzleSelection.Source source;

    private TrainingSession session;

    /**
     * Ply of the puzzle's starting FEN. It is subtracted from a position's ply to give the index
     * in the solution list.
     */
    private int startIndex;

    /**
     * Set by a rejecting judgement, by showHint, and by getElapsedSeconds when the puzzle was not
     * completed. It is never cleared again.
     */
    private boolean revealed;

    /**
     * Set by evaluateMove when it accepts the last solution move or a move that ends the game.
     */
    private boolean completed;

    /**
     * True se un giudizio ha respinto una mossa dell'utente.
     */
    private boolean withMistakes;

    /**
     * True se l'esercizio si e' concluso con una mossa mostrata all'utente.
     */
    private boolean solutionShown;

    /**
     * Set by evaluateMove for a move that is not the solution, and cleared by applyJudgement.
     */
    private boolean judging;

    /**
     * True dopo un giudizio che respinge la mossa, fino a {@link #clearFeedback(boolean)}.
     */
    private boolean hinting;

    /**
     * True se la prossima mossa dell'utente e' quella mostrata; vale per una sola mossa.
     */
    private boolean showMoves;

    /**
     * Titolo della segnalazione corrente
     */
    private LocalizedText message;

    /**
     * Tono della segnalazione corrente
     */
    private TacticsState.VerdictKind messageLevel;

    /**
     * Spiegazione della segnalazione corrente
     */
    private LocalizedText detail;

    /**
     * Stays 0 until pickMove plays solution index 0. It is then set FIRST_HINT_DELAY_MS in the
     * future, so the elapsed time does not count that delay.
     */
    private long startTime;

    /**
     * Set only by finish. Once it is true, createSnapshot hides the message and detail and reports
     * solved.
     */
    private boolean finished;

    private TacticsArchive.ExitAction nextAction;

    /**
     * Costruttore della modalita' (fornito dal contesto).
     */
    public ExerciseGame() {
        super( ID );
    }

    /**
     * Prepara la partita di un problema di tattica, a partire dalla sua posizione iniziale,
     * e lo registra nella sessione.
     *
     * @param puzzle problema da servire
     * @param source provenienza del problema
     * @param session sessione di cui fa parte
     * @return la partita pronta
     */
    public static GameInfo startSession( Puzzle puzzle, PuzzleSelection.Source source, TrainingSession session ) {
        Validate.notNull(puzzle);
        Validate.notNull(source);
        Validate.notNull(session);
        // Puzzle, source, session and startIndex are assigned directly on the new bean that the
        // context returns, not through a constructor.
        ExerciseGame game = EventDispatcher.getInstance().getContext()
                .createBean(ExerciseGame.class);
        game.puzzle = puzzle;
        game.source = source;
        game.session = session;
        // Example: a puzzle FEN at ply 40 gives startIndex 40, so a later position at ply 42 maps
        // to solution index 2.
        game.startIndex = FenUtils.plyOf( new CompletePosition( puzzle.getFen() ) );
        // The puzzle is recorded in the session as soon as it is served, before any move is
        // played.
        session.recordPuzzle( puzzle );
        return new GameInfo( game, puzzle.getEnemyColor(), puzzle.getFen(), null, null, null, null, null );
    }

    /**
     * @return il problema servito
     */
    public Puzzle getPuzzle() {
        return puzzle;
    }

    /**
     * @return la provenienza del problema servito
     */
    public PuzzleSelection.Source getSource() {
        return source;
    }

    /**
     * @return la sessione di appartenenza del problema
     */
    public TrainingSession getSession() {
        return session;
    }

    /**
     * @return true se la soluzione e' stata rivelata all'utente
     */
    public boolean isRevealed() {
        return revealed;
    }

    /**
     * @return true se l'utente ha risolto l'esercizio senza che la soluzione fosse rivelata
     */
    public boolean isSolvedWithoutHelp() {
        return completed && !revealed;
    }

    /**
     * @return true una volta chiuso l'esercizio con {@link #finish(TacticsArchive.ExitAction)}
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Registra l'esito nella sessione (un esercizio non completato conta come rivelato) e
     * restituisce i secondi impiegati.
     *
     * @return il tempo impiegato in secondi, 0 se la partita non era mai partita
     */
    public int getElapsedSeconds() {
        // Every call records a result in the session, and a puzzle not yet completed is marked
        // revealed first, so that result counts as not solved without help.
        if ( !completed ) {
            revealed = true;
        }
        session.recordResult( puzzle, isSolvedWithoutHelp() );
        // Returns 0 before pickMove starts the clock. Math.max covers the first second, while
        // startTime is still in the future. Example: startTime = t0+1000 and now = t0+3500 give
        // 2500 / 1000 = 2 seconds.
        return startTime == 0 ? 0 : (int) Math.max( 0, ( System.currentTimeMillis() - startTime ) / 1000 );
    }

    /**
     * Chiude l'esercizio con l'azione indicata.
     *
     * @param action azione richiesta
     */
    public void finish( TacticsArchive.ExitAction action ) {
        finished = true;
        nextAction = action;
    }

    /**
     * Costruisce lo snapshot dello stato corrente.
     *
     * @return lo snapshot per la board
     */
    public TacticsState createSnapshot() {
        // solved stays null while the puzzle is open, so the board can tell "not decided" apart
        // from false.
        Boolean solved = ( finished ? isSolvedWithoutHelp() : null );
        TacticsState.Counters counters = new TacticsState.Counters(
                session.getAttemptCount(),
                session.countPassed(),
                session.getRemaining(),
                session.getPuzzleIds() != null ? 0 : session.getInitialCount(),
                session.getSource(),
                session.countFailed());
        return new TacticsState( puzzle, puzzle.getEnemyColor(),
                session.getTheme(),
                finished ? null : message,
                messageLevel,
                finished ? null : detail,
                judging,
                hinting,
                solved,
                nextAction,
                counters,
                integration.getSummary(),
                integration.getRecord( puzzle.getId() ),
                isPendingRetry(),
                resultKind() );
    }

    /** Esito dell'esercizio concluso e completato con la soluzione rivelata; null negli altri
     * casi. */
    private TacticsState.Outcome resultKind() {
        // There is an outcome only when the puzzle is finished, completed and revealed, and its
        // last move was not a shown one. A rejected move gives WITH_MISTAKES; a hint alone gives
        // WITH_HINT.
        if ( !finished || !completed || !revealed || solutionShown ) {
            return null;
        }
        return withMistakes ? TacticsState.Outcome.WITH_MISTAKES : TacticsState.Outcome.WITH_HINT;
    }

    /** True se la soluzione non e' stata rivelata, il problema viene dall'archivio e non e'
     * gia' tra quelli da rifare. */
    private boolean isPendingRetry() {
        // A retry is offered only for archive puzzles solved without any help that are not already
        // in the retry queue.
        return !revealed
                && source == PuzzleSelection.Source.ARCHIVE
                && !integration.isQueuedForRetry( puzzle.getId() );
    }

    /**
     * @return true mentre si attende il giudizio su una mossa
     */
    public boolean isJudging() {
        return judging;
    }

    /** La partita delle occasioni mancate; gli altri problemi non vengono da una partita. */
    @Override
    public File getFile() {
        return integration.getGameFile( puzzle.getId() );
    }

    @Override
    public boolean hasPendingJudgement() {
        return judging;
    }

    /** Conta per il rating il primo tentativo del problema. */
    @Override
    public boolean isRated() {
        return integration.getRecord( puzzle.getId() ).attempts() == 0;
    }

    /** Vinto dall'utente se risolto senza aiuto. */
    @Override
    public GameResult getResult() {
        return new GameResult( isSolvedWithoutHelp() ? getColor() : Chess.getEnemyColor( getColor() ), 0 );
    }

    /** Il colore dell'utente. */
    @Override
    public int getColor() {
        return puzzle.getEnemyColor();
    }

    /** La mossa errata si lascia una volta giudicata. */
    @Override
    public boolean canDismissWrongMove() {
        return !judging;
    }

    /**
     * @return true dopo un giudizio che ha respinto la mossa
     */
    public boolean isHinting() {
        return hinting;
    }

    /**
     * Applica il giudizio ricevuto mostrandolo nella segnalazione. Un giudizio diverso da
     * {@link TacticsJudge.Verdict#ALTERNATIVE} rivela la soluzione e conta come errore.
     *
     * @param judgement giudizio da applicare sulla mossa appena giocata
     */
    public void applyJudgement( TacticsJudge.Judgement judgement ) {
        judging = false;
        message = judgement.getHeadline();
        // ALTERNATIVE is shown as information. Any other verdict is shown as an error and also
        // reveals the solution, counts a mistake and turns hinting on.
        messageLevel = judgement.getVerdict() == TacticsJudge.Verdict.ALTERNATIVE ?
                TacticsState.VerdictKind.INFO
                : TacticsState.VerdictKind.ERROR;
        detail = judgement.getExplanation();
        if ( judgement.getVerdict() != TacticsJudge.Verdict.ALTERNATIVE ) {
            revealed = true;
            withMistakes = true;
            hinting = true;
        }
    }

    /**
     * Mostra l'aiuto richiesto dall'utente; conta come soluzione rivelata.
     */
    public void showHint() {
        // withMistakes is not set here, so a puzzle completed after a hint alone gives WITH_HINT,
        // unless an earlier judgement had rejected a move.
        revealed = true;
        message = LocalizedText.of( "TACTICS_HINT_HEADLINE" );
        messageLevel = TacticsState.VerdictKind.INFO;
        detail = LocalizedText.of( "TACTICS_HINT_MESSAGE" );
    }

    /**
     * Toglie la segnalazione corrente.
     *
     * @param spectated true se la prossima mossa dell'utente e' quella mostrata
     */
    public void clearFeedback( boolean spectated ) {
        // judging and messageLevel are left as they are. The showMoves value set here is used up
        // by the next move that evaluateMove accepts.
        hinting = false;
        message = null;
        detail = null;
        showMoves = spectated;
    }

    /**
     * Mossa della soluzione attesa nella posizione indicata.
     *
     * @param position posizione corrente
     * @return la mossa attesa, giocabile in quella posizione
     */
    public Move expectedMove( CompletePosition position ) {
        // get throws IndexOutOfBoundsException when the position lies before the start or past the
        // end of the solution. parseMove throws IllegalStateException when the stored notation is
        // not legal in the position.
        return parseMove( position, puzzle.getMoves().get( solutionIndex( position ) ) );
    }

    /**
     * Mosse della soluzione dalla posizione indicata fino alla fine; vuoto se la posizione
     * precede l'inizio del problema.
     */
    public List<Move> remainingSolution( CompletePosition position ) {
        List<Move> moves = new ArrayList<>();
        int index = solutionIndex( position );
        if ( index < 0 ) {
            return moves;
        }
        // The moves are applied to a copy, so the caller's position is not changed. Each notation
        // is parsed in the position reached after the previous move.
        CompletePosition scratch = new CompletePosition( position );
        // Math.min turns an index past the end into an empty sublist, so the result is empty
        // instead of an exception.
        for ( String notation : puzzle.getMoves().subList( Math.min( index, puzzle.getMoves().size() ), puzzle.getMoves().size() ) ) {
            Move move = parseMove( scratch, notation );
            Resolver.executeMove( scratch, move );
            moves.add( move );
        }
        return moves;
    }

    private int solutionIndex( CompletePosition position ) {
        return FenUtils.plyOf( position ) - startIndex;
    }

    /**
     * Converte una mossa in notazione corta; una mossa illegale e' un errore di stato.
     */
    private static Move parseMove( CompletePosition position, String notation ) {
        try {
            return Resolver.getMoveFromShortNotation(position, notation);
        } catch (IllegalNotationException | PromotionUndefinedException ex) {
            throw new IllegalStateException("Mossa " + notation + " illegale in " + position.getFen(), ex);
        }
    }

    @Override
    public SearchResult evaluateMove( ExtendedCompletePosition position, Move move, OpeningNodeView node ) {
        int index = solutionIndex( position );
        List<String> moves = puzzle.getMoves();
        // The notation is compared without regard to case. The range check turns positions outside
        // the solution into "not expected" instead of an out-of-bounds error.
        boolean expected = index >= 0 && index < moves.size() && moves.get( index ).equalsIgnoreCase( move.getShortNotation() );
        // A move that ends the game is accepted even when it differs from the stored solution.
        boolean mating = endsGame( position, move );
        if ( !expected && !mating ) {
            // Mossa diversa dalla soluzione: si attende il giudizio
            judging = true;
            message = TacticsJudge.text( "TACTICS_HEADLINE_NOT_SOLUTION", TacticsAnalysis.moveLabel( position, move ) );
            messageLevel = TacticsState.VerdictKind.INFO;
            detail = LocalizedText.of( "TACTICS_JUDGE_THINKING" );
            return new SearchResult( null, true );
        }
        message = showMoves ?
                TacticsJudge.text( "TACTICS_MOVE_SHOWN", TacticsAnalysis.moveLabel( position, move ) )
                : null;
        messageLevel = TacticsState.VerdictKind.INFO;
        detail = null;
        // A one-element array is passed only for moves the user found without help; a shown move
        // passes null.
        int[] touched = ( showMoves ? null : new int[]{ 17 } );
        // Example: with a 3-move solution, accepting index 2 gives 3 >= 3, which completes the
        // puzzle.
        if ( mating || index + 1 >= moves.size() ) {
            // Ultima mossa della soluzione o partita conclusa: esercizio completato
            completed = true;
            // Records whether the move that completed the puzzle was a shown one; resultKind then
            // gives no outcome.
            solutionShown = showMoves;
        }
        // A shown move counts for one accepted move only, whatever the result of that move.
        showMoves = false;
        return new SearchResult( touched );
    }

    /**
     * @return true se dopo la mossa la partita risulta conclusa con causa 0
     */
    private static boolean endsGame( ExtendedCompletePosition position, Move move ) {
        // The move is played on a copy, so the position being evaluated stays unchanged; only a
        // GameResult whose cause is 0 counts.
        ExtendedCompletePosition copy = new ExtendedCompletePosition( position );
        Resolver.executeMove( copy, move );
        GameResult result = copy.getGameResult();
        return result != null && result.getCause() == 0;
    }

    @Override
    public String formatComment( OpeningWalker walker ) {
        throw new IllegalStateException();
    }

    @Override
    public MoveScores analyseMove( ExtendedCompletePosition position, Move move,
                                 OpeningNodeView node ) {
        throw new IllegalStateException();
    }

    @Override
    public MoveScores scoreMove( ExtendedCompletePosition position, Move move ) {
        throw new IllegalStateException();
    }

    @Override
    public MoveWithSquares pickMove( ExtendedCompletePosition position ) {
        int index = solutionIndex( position );
        // Il tempo parte dalla prima mossa della soluzione, con il ritardo iniziale
        if ( index == 0 ) {
            // The clock starts only when the opponent plays solution index 0; later indices leave
            // startTime as it is.
            startTime = System.currentTimeMillis() + FIRST_HINT_DELAY_MS;
        }
        // The index must lie inside the solution list, otherwise get throws.
        return new MoveWithSquares( parseMove( position, puzzle.getMoves().get( index ) ), null );
    }

    @Override
    public int adjustLevel( int level ) {
        // The level argument is ignored; the value depends only on whether the clock has started.
        return ( startTime == 0 ? FIRST_HINT_DELAY_MS : HINT_DELAY_MS );
    }

    @Override
    public TimeLimits getTimeLimits( ExtendedCompletePosition position ) {
        // After completion a TimeLimits built from null is returned; while the puzzle is open the
        // result is null.
        return ( completed ? new TimeLimits( null ) : null );
    }

    @Override
    public boolean isHuman() {
        return true;
    }

    @Override
    public int getStrength() {
        return 16;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public String getSaveTag( GameInfo slot ) {
        return Messages.get( "GAME_MODE_" + ID );
    }

    @Override
    public boolean allowsUndo() {
        return true;
    }

    /**
     * @return gli esercizi rimasti nella sessione, -1 senza sessione
     */
    @Override
    public int getDepthLimit() {
        return ( session == null ? -1 : session.getRemaining() );
    }

    /**
     * Partita del prossimo esercizio della sessione: un problema da rifare se la sessione ha
     * un elenco di problemi, altrimenti uno scelto dall'archivio per il tema corrente.
     *
     * @return la partita, null se la sessione non ha altri esercizi
     */
    @Override
    public GameInfo getDefaultSlot() {
        if ( session == null || !session.hasRemaining() ) {
            return null;
        }
        // A session with a list of puzzle ids takes the next puzzle to retry from it. Otherwise
        // the archive picks one for the session's theme, leaving out the ids already solved.
        Puzzle puzzle = ( session.getPuzzleIds() != null ?
                pickNextPuzzle(integration, session)
                : integration.pickPuzzle( session.getTheme(), session.getSolvedIds() ) );
        return ( puzzle == null ?
                null : startSession( puzzle, integration.sourceOf( puzzle.getId() ), session ) );
    }

    /**
     * Prossimo problema da rifare della sessione. I problemi non piu' presenti nell'archivio
     * o non giocabili vengono saltati e segnati nella sessione.
     */
    public static Puzzle pickNextPuzzle( PuzzleSource integration, TrainingSession session ) {
        // The next id is requested only after the current one has been returned or marked solved
        // in the session.
        for ( String id = session.nextUnsolved(); id != null; id = session.nextUnsolved() ) {
            Puzzle puzzle = integration.findPuzzle( id );
            if ( puzzle != null ) {
                try {
                    // Replaying the moves is used as a playability check; a PuzzleException makes
                    // the loop skip the id.
                    puzzle.replayMoves();
                }
                catch ( Puzzle.PuzzleException ex ) {
                    if ( Log.isWarnEnabled() ) {
                        Log.warn( "Problema di tattica da rifare non giocabile, saltato: " + ex.getMessage() );
                    }
                    session.markSolved( id );
                    continue;
                }
                return puzzle;
            }
            if ( Log.isWarnEnabled() ) {
                Log.warn( "Problema di tattica da rifare non piu' nell'archivio, saltato: " + id );
            }
            session.markSolved( id );
        }
        return null;
    }
}
