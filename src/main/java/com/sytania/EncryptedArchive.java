/*
 * Reads and writes the encrypted exercise archive. Its layout is four magic bytes, one version
 * byte and a 12-byte nonce, followed by AES-GCM ciphertext. The ciphertext wraps a gzip stream
 * holding an entry count and then, for each entry, a UTF name, an int length and the bytes.
 * writeArchive builds that layout and readArchive reverses it, both using the key deriveKey builds
 * from fragments held here, in KeyPartA and in ArchiveSaveException. Entries are written in the
 * map's iteration order, and readArchive returns a LinkedHashMap that keeps it.
 */
package com.sytania;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedArchive {

    private EncryptedArchive() {
    }

    /** Percorso tra le risorse dell'archivio degli esercizi. */
    public static final String archiveResourcePath
            = "/com/sytania/application/resources/exercises/exercise-archive.ctx";

    // CTXA — identifica l'archivio cifrato di esercizi.
    private static final byte[] magic = {67, 84, 88, 65};

    private static final int formatVersion = 1;

    private static final int nonceLength = 12;

    /**
     * GCM appends a 128-bit tag to the ciphertext and doFinal checks it, so any altered byte makes
     * decryption fail.
     */
    private static final int tagLengthBits = 128;

    private static final String cipherTransformation = "AES/GCM/NoPadding";

    // Primo frammento della chiave AES, combinato via xor con gli altri in deriveKey.
    private static final byte[] keyBytes = new byte[32];

    /** Legge e decifra un archivio, restituendo le voci nome -> contenuto nell'ordine in cui sono scritte. */
    public static Map<String, byte[]> readArchive(InputStream in, String sourceName) throws IOException {
        byte[] all;
        try (in) {
            all = in.readAllBytes();
        }
        // The header is 4 + 1 + 12 = 17 bytes, and the ciphertext, tag included, starts at that
        // offset.
        int header = magic.length + 1 + nonceLength;
        if (all.length < header || !Arrays.equals(Arrays.copyOf(all, magic.length), magic)) {
            throw new IOException("Non e' un archivio cifrato di Sytania: " + sourceName);
        }
        if (all[magic.length] != formatVersion) {
            throw new IOException("Versione dell'archivio cifrato non supportata ("
                    + all[magic.length] + "): " + sourceName);
        }
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(),
                    new GCMParameterSpec(tagLengthBits, all, magic.length + 1, nonceLength));
            plain = cipher.doFinal(all, header, all.length - header);
        } catch (GeneralSecurityException e) {
            // A failed tag check, from a wrong key or altered bytes, surfaces as an IOException,
            // so callers handle a single exception type.
            throw new IOException("Archivio cifrato danneggiato o alterato: " + sourceName, e);
        }

        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (DataInputStream data = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(plain)))) {
            int count = data.readInt();
            for (int i = 0; i < count; i++) {
                // readUTF reads what writeUTF wrote, names of at most 65535 encoded bytes; a
                // repeated name would replace the earlier entry in the map.
                String name = data.readUTF();
                byte[] bytes = new byte[data.readInt()];
                data.readFully(bytes);
                entries.put(name, bytes);
            }
        }
        return entries;
    }

    /** Scrive un archivio cifrato nel formato letto da {@link #readArchive}. */
    public static void writeArchive(File file, Map<String, byte[]> entries)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(baos))) {
            data.writeInt(entries.size());
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                data.writeUTF(e.getKey());
                data.writeInt(e.getValue().length);
                data.write(e.getValue());
            }
        }

        byte[] nonce = new byte[nonceLength];
        // GCM needs a nonce that is never reused with the same key, so every write draws a fresh
        // random one.
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(), new GCMParameterSpec(tagLengthBits, nonce));
        byte[] ciphertext = cipher.doFinal(baos.toByteArray());

        // Si scrive prima in un file temporaneo, poi lo si sposta sul file definitivo.
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tmp.toPath()))) {
            out.write(magic);
            out.writeByte(formatVersion);
            out.write(nonce);
            out.write(ciphertext);
        }
        // The target is replaced only after the temporary file is complete, so a failure while
        // writing leaves any existing archive unchanged.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Ricostruisce la chiave AES a runtime combinando via xor i tre frammenti. */
    private static SecretKeySpec deriveKey() {
        byte[] raw = new byte[keyBytes.length];
        for (int i = 0; i < raw.length; i++) {
            // Each key byte is the XOR of the matching bytes of the three fragments, so all three
            // must have at least 32 bytes or indexing fails.
            raw[i] = (byte) (keyBytes[i] ^ KeyPartA.keyPart[i]
                    ^ ArchiveSaveException.maskBytes[i]);
        }
        return new SecretKeySpec(raw, "AES");
    }
}
