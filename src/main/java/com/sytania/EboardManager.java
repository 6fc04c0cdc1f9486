/*
 * Connects the application to a physical or simulated board. It keeps one driver per EboardModel,
 * created on demand by the configured factory, starts only the selected one and registers itself
 * as that driver's listener. Board events update the EngineStatus2 (its state with a
 * connection-lost flag, its position and its revision), and position changes and commands are also
 * broadcast through EventDispatcher. configure must run before setModel, because setModel calls
 * the factory; finish stops the active driver.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.SimplePosition;
import it.ghero.commons.Validate;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

/**
 * La scacchiera reale, quando ce n'è una.
 */
public final class EboardManager implements Visitor, EboardListener
{
    @Inject
    private EngineStatus2 boardService;

    /**
     * Both stay null until configure selects a model.
     */
    private EboardDriver driver;
    private EboardModel model;
    private Function<EboardModel, EboardDriver> driverFactory;
    /**
     * Switching back to a model reuses the same driver instance instead of creating a new one.
     */
    private final Map<EboardModel, EboardDriver> drivers = new EnumMap<>(EboardModel.class);

    // Vero mentre si arresta il driver: un cambio di stato notificato durante
    // l'arresto non conta come connessione persa.
    private volatile boolean notifying = false;

    public void configure(Function<EboardModel, EboardDriver> driverFactory, EboardModel model)
    {
        Validate.notNull(driverFactory);

        this.driverFactory = driverFactory;

        setModel(model);
    }

    /**
     * Seleziona il modello attivo, creando il rispettivo driver alla prima
     * richiesta e riusandolo in seguito.
     */
    public synchronized void setModel(EboardModel model)
    {
        Validate.notNull(model);

        // Selecting the model that is already active does nothing and does not restart its driver.
        if (model == this.model && driver != null)
            return;

        // The old driver is stopped before switching, with notifying set, so its disconnect is not
        // reported as a lost connection.
        stopDriver();

        // Se la connessione risulta persa, si ripropone lo stato corrente senza il
        // segnale di perdita.
        EngineInfo engine = boardService.getEngine();
        // Sending the current configuration again with false clears the lost flag.
        if (engine != null && boardService.isConnectionLost())
            boardService.setEngine(engine, false);

        EboardDriver newDriver = drivers.computeIfAbsent(model, driverFactory);

        this.model = model;
        this.driver = newDriver;

        // The listener is set before start, so events raised while the driver starts already reach
        // this manager.
        newDriver.setListener(this);
        newDriver.start();
    }

    /**
     * @return il modello di scacchiera attivo.
     */
    public EboardModel getModel()
    {
        return model;
    }

    public EboardDriver getDriver()
    {
        return driver;
    }

    public boolean isAvailable()
    {
        if (driver == null)
            return false;

        // A ready driver answers true right away; otherwise the lost flag is cleared and the
        // answer comes from isConnected.
        if (driver.isReady())
            return true;

        // Se la connessione risulta persa, si ripropone lo stato corrente senza il
        // segnale di perdita.
        EngineInfo engine = boardService.getEngine();
        if (engine != null && boardService.isConnectionLost())
            boardService.setEngine(engine, false);

        return driver.isConnected();
    }

    public void stopDriver()
    {
        if (isDriverReady()) {
            // The flag is set before stop and cleared in finally, so a failing stop cannot leave
            // it set; volatile makes the write visible to listener calls on any thread.
            notifying = true;
            try {
                driver.stop();
            }
            finally {
                notifying = false;
            }
        }
    }

    public boolean isDriverReady()
    {
        if (driver == null)
            return false;

        return driver.isReady();
    }

    public void setLightsState(int[] squaresIndices)
    {
        if (isDriverReady())
            driver.setLights(squaresIndices);
    }

    public void takeBack()
    {
        // This runs only when the driver is ready and can go back, and it raises the revision by
        // one.
        if (isDriverReady() && driver.canGoBack())
            boardService.setRevision(boardService.getRevision() + 1);
    }

    public void resetSetup()
    {
        // Nothing is set when the revision is already 0.
        if (boardService.getRevision() != 0)
            boardService.setRevision(0);
    }

    public Position getPosition()
    {
        return boardService.getPosition();
    }

    /**
     * Un nuovo stato collegato non segnala mai una perdita; se era collegato lo
     * stato corrente, la perdita vale salvo che l'arresto venga da qui; altrimenti
     * si conserva il segnale attuale.
     */
    @Override
    public void onStateChange(EngineInfo newState)
    {
        Validate.notNull(newState);

        EngineInfo currentConfig = boardService.getEngine();

        boolean lost;

        // For example, a board that drops while the current state is connected marks the
        // connection lost, unless the drop comes from stopDriver. A disconnected state following
        // another disconnected state keeps the existing flag.
        if (newState.isConnected()) {
            lost = false;
        }
        else {
            lost = currentConfig != null && currentConfig.isConnected()
                    ? ! notifying
                    : boardService.isConnectionLost();
        }

        boardService.setEngine(newState, lost);
    }

    @Override
    public void onPositionChange(Position position)
    {
        Validate.notNull(position);
        // The session is updated before the broadcast, so listeners that read it see the new
        // position.
        boardService.setPosition(position);

        EventDispatcher.getInstance().notifyProperty(
                "EBOARD_CHANGE_POSITION", new EboardEvent(position, null));
    }

    @Override
    public void onCommand(Position position, int square)
    {
        Validate.notNull(position);
        Validate.isTrue(Chess.isSquare(square));

        // Command events carry the square, while position events carry null.
        EventDispatcher.getInstance().notifyProperty(
                "EBOARD_COMMAND", new EboardEvent(position, square));
    }

    public static CompletePosition createCompletePosition(Position position, int activeColor)
    {
        Validate.notNull(position);
        Validate.isTrue(Chess.isColor(activeColor));

        // La posizione iniziale si costruisce completa; per le altre i diritti di
        // arrocco si ricavano dalla posizione. Una posizione non valida dà null.
        SimplePosition simplePosition = new SimplePosition(position);

        CompletePosition completePosition;

        // The start position uses the no-argument CompletePosition, so activeColor is not used in
        // that case.
        if (simplePosition.equals(new SimplePosition().setStartPosition()))
            completePosition = new CompletePosition();
        else {
            // Castling rights are derived by FenUtils from the piece placement alone.
            boolean[][] availableCastle = FenUtils.castlingRights(position);

            completePosition = new CompletePosition(simplePosition, activeColor, availableCastle, -1, 0, 1);
        }

        // Callers must check for null, which stands for an invalid position.
        if (! completePosition.isValid())
            return null;

        return completePosition;
    }

    @Override
    public void visit(BeanInitReport report)
    {
    }

    @Override
    public void finish()
    {
        // Shutdown stops the active driver; visit does nothing.
        stopDriver();
    }
}
