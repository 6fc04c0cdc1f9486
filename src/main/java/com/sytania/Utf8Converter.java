package com.sytania;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Converte le impostazioni scritte in ANSI o in UTF-16 in UTF-8 senza BOM, conservando
 * l'originale con suffisso {@value #BACKUP_SUFFIX}.
 *
 * L'ANSI è segnato da byte che non formano UTF-8 valido, l'UTF-16 dalla sua BOM. I file già
 * in UTF-8 si lasciano intatti, BOM compreso.
 */
public final class Utf8Converter {

    /** Suffisso dell'esemplare originale conservato dopo la conversione. */
    public static final String BACKUP_SUFFIX = ".ansi";

    /** Charset dell'ANSI di Windows per le lingue occidentali. */
    static final Charset ANSI_CHARSET = Charset.forName("windows-1252");

    private Utf8Converter() {
    }

    /**
     * Riscrive il file delle impostazioni in UTF-8, se è in ANSI o in UTF-16; l'originale si
     * conserva accanto con suffisso {@value #BACKUP_SUFFIX}. Un errore d'I/O lascia il file
     * com'era, con il motivo accodato al log.
     *
     * @return {@code true} se il file è stato convertito
     */
    public static boolean convertToUtf8(File preferences) {
        if (!preferences.isFile()) {
            return false;
        }

        try {
            byte[] raw = Files.readAllBytes(preferences.toPath());
            if (isValidUtf8(raw)) { // già in UTF-8, con o senza BOM
                return false;
            }

            boolean utf16 = hasUtf16Bom(raw);
            String  text  = utf16 ? new String(raw, StandardCharsets.UTF_16) : new String(raw, ANSI_CHARSET);

            // Si conserva l'originale.
            Files.copy(preferences.toPath(), new File(preferences.getPath() + BACKUP_SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Salvataggio atomico.
            AtomicFiles.writeAtomically(preferences, AppConfig.getInstance()
                                                            .getAppFileName("properties"), out -> out.write(text.getBytes(StandardCharsets.UTF_8)));

            if (Log.isWarnEnabled()) {
                Log.warn("Impostazioni " + preferences.getAbsolutePath() + " salvate in " + (utf16 ? "UTF-16" : "ANSI") + ": convertite in UTF-8, l'originale in " + preferences.getName() + BACKUP_SUFFIX);
            }

            return true;
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Impostazioni " + preferences.getAbsolutePath() + " non convertite in UTF-8, restano com'erano: " + e);
            }

            return false;
        }
    }

    /**
     * Riconosce la BOM UTF-16, little-endian o big-endian.
     */
    static boolean hasUtf16Bom(byte[] raw) {
        return raw.length >= 2 && ((raw[0] == (byte) 0xFF && raw[1] == (byte) 0xFE) // little-endian
                                   || (raw[0] == (byte) 0xFE && raw[1] == (byte) 0xFF)); // big-endian
    }

    /** Decodifica severa in UTF-8: byte improponibili o sequenze non valide non si tacciono. */
    static boolean isValidUtf8(byte[] raw) {
        try {
            StandardCharsets.UTF_8.newDecoder()
                                  .onMalformedInput(CodingErrorAction.REPORT)
                                  .onUnmappableCharacter(CodingErrorAction.REPORT)
                                  .decode(ByteBuffer.wrap(raw));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
