/*
 * Renders the piece images of BoardImageResources at the pixel size asked, keeping each image for
 * the next call, and the two icons of the brush palettes: no brush (the pieces are moved) and the
 * eraser.
 */
package com.sytania;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/** Immagini dei pezzi e dei pennelli. */
public final class BrushImages {

    private static final String MOVE_ICON = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 64 64'>"
            + "<path fill='#555' d='M32 6L23 16H29V29H16V23L6 32L16 41V35H29V48H23L32 58L41 48H35V35H48V41"
            + "L58 32L48 23V29H35V16H41Z'/></svg>";
    private static final String ERASE_ICON = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 64 64'>"
            + "<path stroke='#c62828' stroke-width='8' stroke-linecap='round' d='M16 16L48 48M48 16L16 48'/></svg>";

    private final Map<Integer, Image> images = new HashMap<>();

    /** Il pezzo {@code type} del colore {@code color}, largo {@code px} pixel. */
    public Image imageFor(int type, int color, int px) {
        return images.computeIfAbsent(px * 12 + type * 2 + color,
                key -> render(BoardImageResources.loadPieceImages()[type][color], px));
    }

    /** L'icona della gomma, o quella senza pennello. */
    public static Image controlIcon(boolean remove, int px) {
        return render((remove ? ERASE_ICON : MOVE_ICON).getBytes(StandardCharsets.UTF_8), px);
    }

    static Image render(byte[] svg, int px) {
        PNGTranscoder transcoder = new PNGTranscoder();
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) px);
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) px);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            transcoder.transcode(new TranscoderInput(new ByteArrayInputStream(svg)), new TranscoderOutput(out));
        } catch (TranscoderException e) {
            throw new IllegalStateException(e);
        }
        return new Image(new ByteArrayInputStream(out.toByteArray()));
    }
}
