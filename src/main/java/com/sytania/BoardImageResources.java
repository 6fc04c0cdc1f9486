/*
 * Supplies the SVG bytes for board pieces and emoticons, choosing each set from an installed
 * folder named by a translated key. Each load method runs once and caches its array in a static
 * field until reset, all under the class lock. visit triggers both loads and then hands the report
 * any warnings gathered about unusable sets. A custom set is used only if every required file
 * reads and renders as SVG; otherwise the bundled set replaces it entirely, except that the last
 * emoticon may come from the bundled set.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.ghero.commons.StringLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * Immagini della scacchiera: i set di pezzi e di emoticon sono ricavati dalle cartelle sotto {@code resources/}. Se i
 * file di una cartella non sono leggibili o non rappresentano SVG validi, viene utilizzato il set incluso nel programma.
 */
public final class BoardImageResources implements Visitor {
    /**
     * Name of the bundled set. Choosing it skips the folder lookup.
     */
    public static final String DEFAULT_PIECES_SET = "cburnett";
    public static final String PIECES_SET_KEY = "PIECES_SET";
    public static final String DEFAULT_EMOTICONS_SET = "sytania";
    public static final String EMOTICONS_SET_KEY = "EMOTICONS_SET";
    /**
     * Classpath root of the bundled sets. Pieces and emoticons sit in subfolders named after their
     * default set.
     */
    public static final String BOARD_RESOURCE_PATH = "/com/sytania/application/resources/board";
    /**
     * Pixel size used only to test-render an SVG in readValidSvg. The rendered image is discarded.
     */
    private static final int ICON_SIZE = 16;

    /**
     * Set di pezzi in uso, un'immagine SVG per ognuno dei 6 tipi di pezzo e dei 2 colori.
     */
    private static byte[][][] pieceImages;

    /** Set di emoticon in uso, una per ogni tipo di emoticon. */
    private static byte[][] emoticonImages;

    /**
     * Avvisi raccolti al caricamento dei set di immagini, quando un set indicato non è utilizzabile.
     * {@link #visit(BeanInitReport)} li consegna al report.
     */
    private static final List<String> startupWarnings = new ArrayList<>();

    @Override
    public void visit(BeanInitReport report) {
        loadPieceImages();
        loadEmoticonImages();
        // The warnings are read under the class lock, the same lock held by the load methods and
        // reset, so the list cannot change while it is being copied.
        synchronized (BoardImageResources.class) {
            for (String warning : startupWarnings) {
                report.addWarning(warning);
            }
        }
    }

    @Override
    public void finish() {
    }

    /**
     * Set di pezzi della directory di resources indicato da {@link #PIECES_SET_KEY}, oppure, in alternativa, il set di
     * pezzi incluso nel programma.
     */
    public static synchronized byte[][][] loadPieceImages() {
        // Cached after the first call, so a change to the pieces setting takes effect only after
        // reset.
        if (pieceImages != null) {
            return pieceImages;
        }
        String piecesSet = TranslationLookup.translate(PIECES_SET_KEY);
        // A blank setting, or the bundled set's own name, goes straight to the bundled images.
        if (!StringLib.isBlank(piecesSet) && !DEFAULT_PIECES_SET.equals(piecesSet)) {
            File piecesDirectory = AppPaths.resolveInstallFile("resources/pieces/" + piecesSet);
            byte[][][] images = new byte[6][2][];
            String invalidFile = null;
            // Both loops stop at the first unusable file. Its path goes into the warning, and the
            // partial array is discarded.
            for (int piece = 0; piece < 6 && invalidFile == null; piece++) {
                for (int color = 0; color < 2 && invalidFile == null; color++) {
                    File file = new File(piecesDirectory, pieceFileName(piece, color));
                    images[piece][color] = readValidSvg(file);
                    if (images[piece][color] == null) {
                        invalidFile = file.getAbsolutePath();
                    }
                }
            }
            if (invalidFile == null) {
                Log.info("Pezzi della scacchiera: " + piecesDirectory.getAbsolutePath());
                pieceImages = images;
                return pieceImages;
            }
            // Adds a warning and falls through to the bundled set. The result is then cached, so
            // the warning is added only once per load.
            startupWarnings.add(Messages.getWithParams("STARTUP_PIECES_SET_UNREADABLE", Map.of("NAME", piecesSet, "FILE", invalidFile)));
        }
        // Bundled images are read without validation. A missing resource raises
        // IllegalStateException from readResource.
        byte[][][] images = new byte[6][2][];
        for (int piece = 0; piece < 6; piece++) {
            for (int color = 0; color < 2; color++) {
                images[piece][color] = readResource(BOARD_RESOURCE_PATH + "/pieces/" + DEFAULT_PIECES_SET + "/" +
                        pieceFileName(piece, color));
            }
        }
        pieceImages = images;
        return pieceImages;
    }

    /**
     * Set di emoticon della directory di resources indicato da {@link #EMOTICONS_SET_KEY}, oppure, in alternativa, il
     * set di emoticon incluso nel programma.
     */
    public static synchronized byte[][] loadEmoticonImages() {
        if (emoticonImages != null) {
            return emoticonImages;
        }
        String emoticonsSet = TranslationLookup.translate(EMOTICONS_SET_KEY);
        if (!StringLib.isBlank(emoticonsSet) && !DEFAULT_EMOTICONS_SET.equals(emoticonsSet)) {
            File emoticonsDirectory = AppPaths.resolveInstallFile("resources/emoticons/" + emoticonsSet);
            // There are 24 slots, filled from the files e0.svg to e23.svg.
            byte[][] images = new byte[24][];
            String invalidFile = null;
            for (int i = 0; i < images.length && invalidFile == null; i++) {
                File file = new File(emoticonsDirectory, "e" + i + ".svg");
                if (i >= 23 && !file.exists()) {
                    // le emoticon dalla 23 in poi possono mancare nel set scelto: si usa quella del set incluso
                    images[i] = readResource(emoticonPath(i));
                }
                else {
                    // For every slot except a missing last one, the file must be a renderable SVG,
                    // or the whole custom set is rejected.
                    images[i] = readValidSvg(file);
                    if (images[i] == null) {
                        invalidFile = file.getAbsolutePath();
                    }
                }
            }
            if (invalidFile == null) {
                Log.info("Emoticon della scacchiera: " + emoticonsDirectory.getAbsolutePath());
                emoticonImages = images;
                return emoticonImages;
            }
            startupWarnings.add(Messages.getWithParams("STARTUP_EMOTICONS_SET_UNREADABLE", Map.of("NAME", emoticonsSet, "FILE", invalidFile)));
        }
        byte[][] images = new byte[24][];
        for (int i = 0; i < images.length; i++) {
            images[i] = readResource(emoticonPath(i));
        }
        emoticonImages = images;
        return emoticonImages;
    }

    /**
     * Path of an emoticon in the bundled set. For example, index 5 gives the file e5.svg under
     * emoticons/sytania.
     */
    private static String emoticonPath(int index) {
        return BOARD_RESOURCE_PATH + "/emoticons/" + DEFAULT_EMOTICONS_SET + "/e" + index + ".svg";
    }

    /**
     * Builds the name from the piece letter returned by Chess.getPieceChar, followed by w for
     * color 0 and b for any other color.
     */
    public static String pieceFileName(int piece, int color) {
        return Character.toString(Chess.getPieceChar(piece)) + (color == 0 ? 'w' : 'b') + ".svg";
    }

    /**
     * Both a missing resource and a read error become IllegalStateException, so a broken bundle
     * fails at once rather than returning null.
     */
    public static byte[] readResource(String resourcePath) {
        try (InputStream in = BoardImageResources.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalStateException("Risorsa mancante nell'applicazione: " + resourcePath);
            }
            return in.readAllBytes();
        }
        catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the original SVG bytes, not the PNG; transcoding to a 16 by 16 image only proves the
     * file parses and renders. On a read or render failure it logs a warning and returns null.
     */
    static byte[] readValidSvg(File file) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        }
        catch (IOException ex) {
            if (Log.isWarnEnabled()) {
                Log.warn("SVG della scacchiera non leggibile " + file.getAbsolutePath() + ", uso il set incluso: " + ex);
            }
            return null;
        }
        PNGTranscoder transcoder = new PNGTranscoder();
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) ICON_SIZE);
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) ICON_SIZE);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            transcoder.transcode(new TranscoderInput(new ByteArrayInputStream(bytes)),
                                 new TranscoderOutput(out));
        }
        catch (TranscoderException | IOException ex) {
            if (Log.isWarnEnabled()) {
                Log.warn("SVG della scacchiera non valido " + file.getAbsolutePath() + ", uso il set incluso: " + ex);
            }
            return null;
        }
        return bytes;
    }

    /**
     * Clears both caches and the warnings, so the next load reads the settings and files again. It
     * holds the same lock as the load methods.
     */
    static synchronized void reset() {
        pieceImages = null;
        emoticonImages = null;
        startupWarnings.clear();
    }
}
