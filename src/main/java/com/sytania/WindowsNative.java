package com.sytania;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;

/**
 * Accesso alle API native di Windows: ogni chiamata passa per {@link #invokeNative} con gli
 * argomenti dichiarati nel descrittore della funzione.
 */
public final class WindowsNative {

    private WindowsNative() {
        // Classe di utilità: nessuna istanza.
    }

    /** Valore di {@code HKEY_LOCAL_MACHINE} in {@code WinReg.h}. */
    public static final long HKEY_LOCAL_MACHINE = 0xFFFF_FFFF_8000_0002L;

    /** Valore di {@code HKEY_CURRENT_USER} in {@code WinReg.h}. */
    public static final long HKEY_CURRENT_USER = 0xFFFF_FFFF_8000_0001L;

    private static final int RRF_RT_REG_SZ = 0x00000002;
    private static final int RRF_RT_REG_DWORD = 0x00000010;
    private static final int REG_SZ = 1;

    private static final int ERROR_FILE_NOT_FOUND = 2;

    /** {@code MB_ICONERROR | MB_SETFOREGROUND}. */
    private static final int MESSAGE_BOX_ERROR = 0x10010;

    /** {@code MB_ICONINFORMATION | MB_SETFOREGROUND}. */
    private static final int MESSAGE_BOX_INFO = 0x10040;

    private static final int ERROR_ALREADY_EXISTS = 183;
    private static final int ASFW_ANY = -1;
    private static final long HWND_BROADCAST = 0xFFFF;
    private static final int BUFFER_SIZE = 1024;

    // ----------------------------------------------------------------------------------------- Registro di sistema

    /**
     * Legge il valore stringa di una chiave del registro, sotto HKEY_LOCAL_MACHINE o
     * HKEY_CURRENT_USER.
     *
     * @param hive       la sede del registro
     * @param subKey     il percorso della chiave
     * @param valueName  il nome del valore
     * @return il valore, oppure {@code null} se la chiave o il valore mancano
     * @throws IOException se la lettura fallisce
     */
    public static String readRegistryString(long hive, String subKey, String valueName) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            MethodHandle getValue = lookupNativeFunction(arena,
                    "advapi32",
                    "RegGetValueW",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS));

            MemorySegment dataBuffer = arena.allocate(BUFFER_SIZE);

            // Dimensione del buffer in byte, aggiornata dalla chiamata.
            MemorySegment byteCount = arena.allocateFrom(ValueLayout.JAVA_INT, BUFFER_SIZE);

            int status = (int) invokeNative(getValue, MemorySegment.ofAddress(hive),
                    arena.allocateFrom(subKey, StandardCharsets.UTF_16LE),
                    arena.allocateFrom(valueName, StandardCharsets.UTF_16LE),
                    RRF_RT_REG_SZ,
                    MemorySegment.NULL,
                    dataBuffer,
                    byteCount);
            if (status == ERROR_FILE_NOT_FOUND) {
                return null;
            }

            if (status != 0) {
                throw new IOException("RegGetValueW ha risposto " + status);
            }

            // La stringa termina al primo carattere nullo.
            return dataBuffer.getString(0, StandardCharsets.UTF_16LE);
        }
    }

    /**
     * Legge il valore stringa di una chiave HKEY_CURRENT_USER.
     *
     * @param subKey    il percorso della chiave
     * @param valueName il nome del valore
     * @return il valore, oppure {@code null} se la chiave o il valore mancano
     * @throws IOException se la lettura fallisce
     */
    public static String readCurrentUserString(String subKey, String valueName) throws IOException {
        return readRegistryString(HKEY_CURRENT_USER, subKey, valueName);
    }

    /**
     * Legge il valore numerico di una chiave HKEY_CURRENT_USER.
     *
     * @param subKey    il percorso della chiave
     * @param valueName il nome del valore
     * @return il valore, oppure {@code null} se la chiave o il valore mancano
     * @throws IOException se la lettura fallisce
     */
    public static Integer readCurrentUserDword(String subKey, String valueName) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            MethodHandle getValue = lookupNativeFunction(arena,
                    "advapi32",
                    "RegGetValueW",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS));

            // Dimensione del dato in byte, aggiornata dalla chiamata.
            MemorySegment data = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment byteCount = arena.allocateFrom(ValueLayout.JAVA_INT, (int) ValueLayout.JAVA_INT.byteSize());

            int status = (int) invokeNative(getValue, MemorySegment.ofAddress(HKEY_CURRENT_USER),
                    arena.allocateFrom(subKey, StandardCharsets.UTF_16LE),
                    arena.allocateFrom(valueName, StandardCharsets.UTF_16LE),
                    RRF_RT_REG_DWORD,
                    MemorySegment.NULL,
                    data,
                    byteCount);
            if (status == ERROR_FILE_NOT_FOUND) {
                return null;
            }

            if (status != 0) {
                throw new IOException("RegGetValueW ha risposto " + status);
            }

            return data.get(ValueLayout.JAVA_INT, 0);
        }
    }

    /**
     * Scrive una stringa nel registro, sotto HKEY_LOCAL_MACHINE o HKEY_CURRENT_USER, creando la
     * chiave se manca.
     *
     * @param hive       la sede del registro
     * @param subKey     il percorso della chiave
     * @param valueName  il nome del valore
     * @param data       la stringa da scrivere
     * @throws IOException se la scrittura fallisce
     */
    public static void writeRegistryString(long hive, String subKey, String valueName, String data)
            throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            MethodHandle setValue = lookupNativeFunction(arena,
                    "advapi32",
                    "RegSetKeyValueW",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT));

            MemorySegment dataSegment = arena.allocateFrom(data, StandardCharsets.UTF_16LE);
            int status = (int) invokeNative(setValue, MemorySegment.ofAddress(hive),
                    arena.allocateFrom(subKey, StandardCharsets.UTF_16LE),
                    arena.allocateFrom(valueName, StandardCharsets.UTF_16LE),
                    REG_SZ,
                    dataSegment,
                    (int) dataSegment.byteSize());
            if (status != 0) {
                throw new IOException("RegSetKeyValueW ha risposto " + status);
            }
        }
    }

    // ----------------------------------------------------------------------------------------- Finestre e processi

    /**
     * Mostra una finestra di errore di Windows.
     *
     * @param title titolo della finestra
     * @param text  messaggio di errore
     * @throws IOException se la finestra non può essere mostrata
     */
    public static void showErrorMessageBox(String title, String text) throws IOException {
        showMessageBox(title, text, MESSAGE_BOX_ERROR);
    }

    /**
     * Mostra una finestra informativa di Windows.
     *
     * @param title titolo della finestra
     * @param text  messaggio di informazione
     * @throws IOException se la finestra non può essere mostrata
     */
    public static void showInfoMessageBox(String title, String text) throws IOException {
        showMessageBox(title, text, MESSAGE_BOX_INFO);
    }

    private static void showMessageBox(String title, String text, int flags) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            MethodHandle messageBox = lookupNativeFunction(arena,
                    "user32",
                    "MessageBoxW",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT));

            int result = (int) invokeNative(messageBox, MemorySegment.NULL,
                    arena.allocateFrom(text, StandardCharsets.UTF_16LE),
                    arena.allocateFrom(title, StandardCharsets.UTF_16LE),
                    flags);
            if (result == 0) {
                throw new IOException("MessageBoxW non ha mostrato la finestra");
            }
        }
    }

    /**
     * Associa un identificatore utente al processo, cosi da raggruppare le sue finestre nella
     * barra delle applicazioni di Windows.
     *
     * @param appId l'identificatore utente dell'applicazione
     * @throws IOException se l'associazione fallisce
     */
    public static void setAppUserModelId(String appId) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            MethodHandle setId = lookupNativeFunction(arena,
                    "shell32",
                    "SetCurrentProcessExplicitAppUserModelID",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));

            int status = (int) invokeNative(setId, arena.allocateFrom(appId, StandardCharsets.UTF_16LE));
            if (status != 0) {
                throw new IOException("SetCurrentProcessExplicitAppUserModelID ha risposto " + status);
            }
        }
    }

    // ----------------------------------------------------------------------------------------- Mutex e messaggi registrati

    /**
     * Crea un mutex con nome, per garantire che l'applicazione sia in esecuzione una sola volta.
     * Il mutex resta legato alla vita del processo.
     *
     * @param name il nome del mutex
     * @return {@code 0} se il mutex esiste gia (un'altra istanza e in esecuzione),
     *         altrimenti l'handle del mutex appena creato
     * @throws IOException se il mutex non può essere creato
     */
    public static long createSingleInstanceMutex(String name) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            StructLayout captureLayout = Linker.Option.captureStateLayout();
            Linker.Option captureLastError;
            try {
                captureLastError = Linker.Option.captureCallState("GetLastError");
            } catch (IllegalArgumentException e) {
                // Fuori da Windows GetLastError non esiste.
                throw new IOException("GetLastError non disponibile", e);
            }
            MethodHandle createMutex = lookupNativeFunction(arena,
                    "kernel32",
                    "CreateMutexW",
                    FunctionDescriptor.of(ValueLayout.JAVA_LONG,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS),
                    captureLastError);

            // Spazio per il valore di GetLastError catturato dalla chiamata.
            MemorySegment callState = arena.allocate(captureLayout);
            long handle = (long) invokeNative(createMutex, callState, MemorySegment.NULL, 0,
                    arena.allocateFrom(name, StandardCharsets.UTF_16LE));
            if (handle == 0) {
                throw new IOException("CreateMutexW non ha creato " + name);
            }

            VarHandle errorHandle = captureLayout.varHandle(MemoryLayout.PathElement.groupElement("GetLastError"));
            int lastError = (int) errorHandle.get(callState, 0L);
            if (lastError == ERROR_ALREADY_EXISTS) {
                closeHandle(handle);
                return 0;
            }

            return handle;
        }
    }

    /**
     * Chiude un handle di Windows.
     *
     * @param handle l'handle da chiudere
     */
    public static void closeHandle(long handle) {
        try (Arena arena = Arena.ofConfined()) {
            MethodHandle closeHandle = lookupNativeFunction(arena,
                    "kernel32",
                    "CloseHandle",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG));
            invokeNative(closeHandle, handle);
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Handle di Windows non chiuso", e);
            }
        }
    }

    /**
     * Consente a qualunque processo di portarsi in primo piano e invia a tutte le finestre di
     * primo livello il messaggio registrato con quel nome.
     *
     * @param messageName il nome del messaggio registrato
     * @throws IOException se la registrazione del messaggio fallisce
     */
    public static void broadcastRegisteredMessage(String messageName) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            MethodHandle allowSetForeground = lookupNativeFunction(arena,
                    "user32",
                    "AllowSetForegroundWindow",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
            invokeNative(allowSetForeground, ASFW_ANY);

            int messageId = registerWindowMessage(messageName);
            MethodHandle postMessage = lookupNativeFunction(arena,
                    "user32",
                    "PostMessageW",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_LONG));
            invokeNative(postMessage, HWND_BROADCAST, messageId, 0L, 0L);
        }
    }

    /**
     * Registra un messaggio di finestra con nome: ogni applicazione riceve lo stesso identificatore
     * per quel nome, entro la medesima sessione di Windows.
     *
     * @param messageName il nome del messaggio
     * @return l'identificatore assegnato al messaggio
     * @throws IOException se la registrazione fallisce
     */
    public static int registerWindowMessage(String messageName) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            MethodHandle registerWindowMessage = lookupNativeFunction(arena,
                    "user32",
                    "RegisterWindowMessageW",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));

            int messageId = (int) invokeNative(registerWindowMessage,
                    arena.allocateFrom(messageName, StandardCharsets.UTF_16LE));
            if (messageId == 0) {
                throw new IOException("RegisterWindowMessageW non ha registrato " + messageName);
            }

            return messageId;
        }
    }

    // ----------------------------------------------------------------------------------------- Accesso ai simboli nativi

    /**
     * Costruisce un {@link MethodHandle} per la funzione nativa di una libreria, cercandola tra
     * i simboli della libreria e descrivendone i parametri.
     *
     * @param arena     arena per l'accesso
     * @param library   nome della libreria
     * @param name      nome della funzione
     * @param descriptor descrizione di parametri e valore di ritorno
     * @param options   opzioni della chiamata
     * @return il downcall handle pronto
     * @throws IOException se la libreria non e disponibile o la funzione non e presente
     */
    public static MethodHandle lookupNativeFunction(Arena arena,
                                                    String library,
                                                    String name,
                                                    FunctionDescriptor descriptor,
                                                    Linker.Option... options) throws IOException {
        SymbolLookup lookup;
        try {
            lookup = SymbolLookup.libraryLookup(library, arena);
        } catch (IllegalArgumentException e) {
            throw new IOException("Libreria " + library + " non disponibile", e);
        }

        MemorySegment symbol = lookup.find(name)
                                     .orElseThrow(() -> new IOException("Funzione " + name + " non trovata in " + library));
        return Linker.nativeLinker()
                     .downcallHandle(symbol, descriptor, options);
    }

    /**
     * Invoca un {@link MethodHandle} nativo, avvolgendo ogni errore in una
     * {@link IllegalStateException}: gli argomenti devono combaciare con il descrittore della funzione.
     *
     * @param target    il downcall handle
     * @param arguments gli argomenti della chiamata
     * @return il valore di ritorno della funzione nativa
     */
    public static Object invokeNative(MethodHandle target, Object... arguments) {
        try {
            return target.invokeWithArguments(arguments);
        } catch (Throwable t) {
            throw new IllegalStateException("Chiamata nativa non riuscita", t);
        }
    }
}
