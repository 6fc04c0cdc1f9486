/*
 * Plays WAV clips for board moves, e-board feedback, and online and tactics events, and can speak
 * a move word by word from a notation voice set. loadSounds fills four SoundBank maps from the
 * classpath and, for notation, from a folder under the install directory. Each public play method
 * checks its Settings flag and then asks one bank to play a key. When a clip stops, its STOP event
 * queues work on the shared executor: the next word of a chain after a short pause, then closing
 * the clip and its stream after a longer one. Until loadSounds runs, the banks are empty and every
 * play is silent.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.NotationParser;
import it.ghero.commons.ArrayLib;
import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class SoundPlayer
{
    private SoundPlayer()
    {
    }
    /**
     * Shared by every bank: STOP handlers queue the next chained word and the clip cleanup here,
     * so those waits do not hold up the thread that delivers line events.
     */
    private static final ExecutorService executor
        = ConcurrencyUtil.newSingleThreadExecutor(SoundPlayer.class.getSimpleName());
    /**
     * A finished clip is closed this long (1000 ms) after it stops, and chained notation words are
     * spaced by a tenth of it, 100 ms.
     */
    private static final long pauseMillis = 1000;
    private static final SoundBank eboardSounds = new SoundBank();
    private static final SoundBank notationSounds = new SoundBank();
    private static final SoundBank onlineSounds = new SoundBank();
    private static final SoundBank boardSounds = new SoundBank();
    private static final String audioRoot = "com/sytania/application/resources/audio";
    private static final String notationSetKey = "NOTATION_AUDIO_SET";
    /**
     * Becomes true only after a complete notation set was registered; while it is false, playMove
     * falls back to the generic e-board move sound.
     */
    private static boolean notationReady = false;
    public static boolean isNotationReady()
    {
        return notationReady;
    }
    /**
     * A classpath sound that is missing is logged and skipped, so playing its key later is silent
     * rather than an error.
     */
    public static void loadSounds()
    {
        String base = audioRoot + "/eboard";
        eboardSounds.addFromClasspath("confirm", base + "/confirm.wav");
        eboardSounds.addFromClasspath("error", base + "/error.wav");
        eboardSounds.addFromClasspath("move", base + "/move.wav");
        boardSounds.addFromClasspath("move", audioRoot + "/board/move.wav");
        boardSounds.addFromClasspath("capture", audioRoot + "/board/capture.wav");
        onlineSounds.addFromClasspath("game-start", audioRoot + "/online/game-start.wav");
        onlineSounds.addFromClasspath("low-time", audioRoot + "/online/low-time.wav");
        onlineSounds.addFromClasspath("draw-offer", audioRoot + "/online/draw-offer.wav");
        onlineSounds.addFromClasspath("victory", audioRoot + "/online/victory.wav");
        onlineSounds.addFromClasspath("defeat", audioRoot + "/online/defeat.wav");
        onlineSounds.addFromClasspath("draw", audioRoot + "/online/draw.wav");
        loadNotationSounds();
    }
    //Esegue il passo successivo (se c'e'), poi dopo una pausa l'azione finale.
    static void runThenDelayed(ExecutorService exec, Runnable first, Runnable last)
    {
        // If the executor refuses work, for example after shutdown, last runs at once on the
        // calling thread so the clip is still closed, and a refused first task is dropped. last
        // must be non-null; first is null when there is nothing left to chain.
        try
        {
            if(first != null)
                exec.execute(first);
            exec.execute(() ->
            {
                // The result of the sleep is ignored, so last runs even when the wait ends early.
                ConcurrencyUtil.sleepUnlessShutdown(pauseMillis);
                last.run();
            });
        }
        catch(RejectedExecutionException ex)
        {
            last.run();
        }
    }
    /**
     * Needs all 73 files in the chosen set's folder: the 64 square names plus nine piece and move
     * words. A set with any file missing is rejected whole, and the generic move sound stays in
     * use.
     */
    private static void loadNotationSounds()
    {
        // The set name comes from the translation table, so the voice set follows the current
        // language; a blank value means there is no set.
        String setName = TranslationLookup.translate(notationSetKey);
        if(StringLib.isBlank(setName))
            return; //Nessun set: l'assenza non e' un errore.
        List<String> tokens = new ArrayList<>();
        for(int sq = 0; sq < 64; ++sq)
            tokens.add(Chess.getSquareString(sq));
        tokens.addAll(List.of("K", "Q", "R", "B", "N", "0-0", "0-0-0", "x", "promote"));
        File dir = AppPaths.resolveInstallFile("resources/audio/notation/" + setName.trim());
        List<String> missing = new ArrayList<>();
        Map<String, URL> resolved = new HashMap<>();
        for(String token : tokens)
        {
            File f = new File(dir, token + ".wav");
            // Missing files are collected instead of stopping at the first one, so the warning
            // lists all of them.
            if(!f.isFile())
            {
                missing.add(f.getName());
                continue;
            }
            try
            {
                resolved.put(token, f.toURI().toURL());
            }
            catch(MalformedURLException exc)
            {
                throw new IllegalStateException(exc);
            }
        }
        if(!missing.isEmpty())
        {
            if(Log.isWarnEnabled())
                Log.warn("Voci della notazione " + notationSetKey + "=" + setName + " incomplete in "
                    + dir.getAbsolutePath() + ", uso il suono generico; mancano: "
                    + String.join(", ", missing));
            return;
        }
        // Reached only when every token resolved, so notationSounds is filled in one step and
        // never holds a partial set.
        resolved.forEach(notationSounds::addUrl);
        notationReady = true;
        Log.info("Voci della notazione: " + dir.getAbsolutePath());
    }
    /**
     * Nothing plays unless e-board sounds are enabled. With a voice set loaded, a move whose
     * notation the parser reports as not legal plays nothing at all.
     */
    public static void playMove(Move move)
    {
        Validate.notNull(move);
        if(!Settings.isEboardSounds())
            return;
        if(!notationReady)
        {
            eboardSounds.play("move");
            return;
        }
        NotationParser parser = new NotationParser(move.getNotation());
        if(!parser.isLegal())
            return;
        // Castle type 0 speaks 0-0 and type 1 speaks 0-0-0; any other value is spoken through the
        // token chain.
        int castle = move.getCastleType();
        if(castle == 0)
            notationSounds.play("0-0");
        else if(castle == 1)
            notationSounds.play("0-0-0");
        else
        {
            List<String> tokens = notationTokens(move, parser);
            notationSounds.playChain(ArrayLib.getStringArray(tokens));
        }
    }
    /**
     * Builds the spoken word list in this order: the piece letter (none for a pawn), the origin
     * square when the notation disambiguates, x for a capture, the target square, then promote and
     * the promoted piece letter. For example, a capturing pawn move from e4 to d5 whose notation
     * carries a file spec yields e4, x, d5.
     */
    private static List<String> notationTokens(Move move, NotationParser parser)
    {
        List<String> out = new ArrayList<>();
        int pieceType = move.getPieceType();
        if(pieceType != 5) //Il pedone non ha lettera.
            out.add(Character.toString(Chess.getPieceChar(pieceType)));
        // A spec other than '*' means the notation names part of the origin, and the full origin
        // square is spoken even when only its file or rank was written.
        if(parser.getLetterSpec() != '*' || parser.getNumberSpec() != '*')
            out.add(Chess.getSquareString(move.getFromSquare()));
        if(move.isCapture())
            out.add("x");
        out.add(Chess.getSquareString(move.getToSquare()));
        // Skipped when the promotion piece is undefined, so no promote word is spoken without a
        // piece after it.
        if(move.isPromotionMove() && !move.isPromotionUndefined())
        {
            out.add("promote");
            out.add(Character.toString(Chess.getPieceChar(move.getPromotionPieceType())));
        }
        return out;
    }
    /**
     * Governed by the move-sounds setting, which is separate from the e-board one.
     */
    public static void playBoardSound(boolean capture)
    {
        if(!Settings.isMoveSounds())
            return;
        boardSounds.play(capture ? "capture" : "move");
    }
    public static void playConfirm()
    {
        if(Settings.isEboardSounds())
            eboardSounds.play("confirm");
    }
    public static void playError()
    {
        if(Settings.isEboardSounds())
            eboardSounds.play("error");
    }
    public static void playGameStart()
    {
        if(Settings.isOnlineSounds())
            onlineSounds.play("game-start");
    }
    public static void playLowTime()
    {
        if(Settings.isLowTimeSounds())
            onlineSounds.play("low-time");
    }
    public static void playDrawOffer()
    {
        if(Settings.isOnlineSounds())
            onlineSounds.play("draw-offer");
    }
    public static void playVictory()
    {
        playOnline("victory");
    }
    public static void playDefeat()
    {
        playOnline("defeat");
    }
    public static void playDraw()
    {
        playOnline("draw");
    }
    private static void playOnline(String key)
    {
        if(Settings.isOnlineSounds())
            onlineSounds.play(key);
    }
    /**
     * The Result and Notice variants reuse the same clips, but Result is gated by the tactics
     * setting and Notice by the online setting.
     */
    public static void playVictoryResult()
    {
        if(Settings.isTacticsSounds())
            onlineSounds.play("victory");
    }
    public static void playDefeatResult()
    {
        if(Settings.isTacticsSounds())
            onlineSounds.play("defeat");
    }
    public static void playVictoryNotice()
    {
        if(Settings.isOnlineSounds())
            onlineSounds.play("victory");
    }
    public static void playDefeatNotice()
    {
        if(Settings.isOnlineSounds())
            onlineSounds.play("defeat");
    }
    public static void playDrawNotice()
    {
        if(Settings.isOnlineSounds())
            onlineSounds.play("draw");
    }
    /**
     * Maps keys to clip URLs and optional linear gains. A fresh Clip is opened for every play, so
     * overlapping plays of the same key do not interfere.
     */
    private static final class SoundBank
    {
        private final Map<String, URL> urls = new HashMap<>();
        private final Map<String, Float> gains = new HashMap<>();
        void addFromClasspath(String key, String resourceName)
        {
            URL url = SoundPlayer.class.getClassLoader().getResource(resourceName);
            if(url == null)
            {
                if(Log.isWarnEnabled())
                    Log.warn("Audio non trovato nel classpath: " + resourceName);
                return;
            }
            addWithGain(key, url, null);
        }
        void addUrl(String key, URL url)
        {
            addWithGain(key, url, null);
        }
        /**
         * A later add for the same key replaces its URL; a null gain leaves any stored gain
         * unchanged.
         */
        void addWithGain(String key, URL url, Float gain)
        {
            urls.put(key, url);
            if(gain != null)
                gains.put(key, gain);
        }
        void play(String key)
        {
            playFrom(new String[]{key}, 0);
        }
        void playChain(String[] keys)
        {
            playFrom(keys, 0);
        }
        /**
         * Plays keys[index] and, through the clip's STOP listener, continues with the keys after
         * it. A key with no URL plays nothing and ends the chain there, because no listener is
         * attached. index must lie inside keys.
         */
        void playFrom(String[] keys, int index)
        {
            URL url = urls.get(keys[index]);
            Float gain = gains.get(keys[index]);
            if(url != null)
            {
                try
                {
                    AudioInputStream stream = AudioSystem.getAudioInputStream(url);
                    AudioFormat format = stream.getFormat();
                    DataLine.Info info = new DataLine.Info(Clip.class, format);
                    Clip opened = null;
                    try
                    {
                        opened = (Clip)AudioSystem.getLine(info);
                        opened.open(stream);
                    }
                    catch(LineUnavailableException | IOException | RuntimeException ex)
                    {
                        if(opened != null)
                            opened.close();
                        try
                        {
                            stream.close();
                        }
                        catch(IOException closeEx)
                        {
                        }
                        throw ex;
                    }
                    Clip clip = opened;
                    if(gain != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
                    {
                        FloatControl control = (FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);
                        // The gain is a linear amplitude turned into decibels as 20·log10(gain):
                        // 0.5 gives about -6.02 dB. Values at or below 0.0001 floor at -80 dB, and
                        // the result is then clamped to the control's range.
                        float db = (float)(20 * Math.log10(Math.max(gain, 0.0001f)));
                        control.setValue(Math.clamp(db, control.getMinimum(), control.getMaximum()));
                    }
                    // Only STOP events act; other line events are ignored.
                    clip.addLineListener((LineEvent event) ->
                    {
                        try
                        {
                            if(event.getType().equals(LineEvent.Type.STOP))
                                SoundPlayer.runThenDelayed(executor, index + 1 < keys.length
                                    ? () ->
                                    {
                                        if(ConcurrencyUtil.sleepUnlessShutdown(pauseMillis / 10))
                                            playFrom(keys, index + 1);
                                    } : null, () ->
                                    {
                                        clip.close();
                                        try
                                        {
                                            stream.close();
                                        }
                                        catch(IOException ex)
                                        {
                                        }
                                    });
                        }
                        catch(RuntimeException ex)
                        {
                            // This code runs on the thread that delivers line events, so runtime
                            // failures are handed to the default uncaught-exception handler; with
                            // no handler set, they are dropped.
                            Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
                                Thread.getDefaultUncaughtExceptionHandler();
                            if(uncaughtExceptionHandler != null)
                                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), ex);
                        }
                    });
                    clip.start();
                }
                catch(UnsupportedAudioFileException | LineUnavailableException | IOException
                    | IllegalArgumentException ex)
                {
                    if(Log.isWarnEnabled())
                        Log.warnWithCause("Si e' verificato un errore nella riproduzione dell'audio " + url, ex);
                }
            }
        }
    }
}
