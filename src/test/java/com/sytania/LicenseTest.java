/*
 * Each test builds a LicenseManager over two licence files in the temp folder, a loader that
 * reports the one fixed address MAC, the embedded public key, a state store kept in an
 * ExternalSettings file, the current clock and date, and the program's version. The manager, its
 * settings and a message configuration are registered in a new BeanContext set on the
 * EventDispatcher, so LicenseStatusTask queries reach it. Licence texts are built from real signed
 * content with a signature the key does not verify, which lets the tests follow the refusal paths
 * of parsing, opening and the trial file. The last test checks that off Windows the native calls
 * throw IOException while the startup locks still work.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence check as the start and the licence dialog run it, and the start's Windows-only calls on Linux. */
class LicenseTest {

    /**
     * The only address the machine loader reports, so status, requests and licences all refer to
     * it.
     */
    private static final String MAC = "00-11-22-33-44-55";

    @TempDir
    Path dir;

    private File licenseFile;
    private LicenseManager manager;

    @BeforeEach
    void start() {
        // Never written by the tests; its absence shows that a refused licence was not installed.
        licenseFile = dir.resolve("sytania.ldlic").toFile();
        // The same settings object backs the manager's state store and is registered in the
        // context below; the manager gets Runnable::run, so work it hands over runs at once on the
        // calling thread.
        ExternalSettings settings = new ExternalSettings(dir.resolve("state.properties").toFile());
        // The embedded key checks the signatures; only the computer's addresses are fixed.
        manager = new LicenseManager(licenseFile, dir.resolve("trial.ldlic").toFile(),
                () -> new LicenseLoader.LicenseFileData(List.of(MAC)), LicenseVerifier.getPublicKey(),
                LicenseStateStore.create(settings), Instant::now, LocalDate.now(), LicenseManager.VERSION,
                timeout -> null, Runnable::run);
        BeanContext context = new BeanContext() {
        };
        context.register(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(), new File[0]));
        context.register(settings);
        context.register(manager);
        EventDispatcher.getInstance().setContext(context);
    }

    /**
     * Builds the signed text of a licence for MAC and the current version, switching its type line
     * to the given type, then appends a signature not produced with the signing key, so
     * verification fails.
     */
    private static String licenseText(String type) {
        License license = new License(type.equals("trial"), "Anna Rossi", "anna@example.org", MAC,
                LicenseManager.VERSION, 30);
        String signed = LicenseIO.signedContent(license).replace("type=license", "type=" + type);
        return signed + "signature=" + Base64.getEncoder().encodeToString(new byte[64]) + "\n";
    }

    @Test
    void withoutLicenceFilesTheStartGetsTheMissingStatus() {
        // Neither licence file exists, so the status is MISSING, yet the machine id is known and a
        // request may still be made.
        License2 license = EventDispatcher.getInstance().query(new LicenseStatusTask(true));
        assertFalse(license.isValid());
        assertEquals(License2.Status.MISSING, license.getStatus());
        assertEquals(MAC, LicenseService.machineId(license));
        assertTrue(LicenseService.canRequest(license) && LicenseService.actionsEnabled(license));
        assertEquals(Messages.get("LICENSE_STATUS_MISSING"), LicenseService.statusText(license));
    }

    @Test
    void aLicenceWhoseSignatureDoesNotVerifyIsRefused() throws IOException {
        LicenseException e = assertThrows(LicenseException.class, () -> LicenseVerifier.parseLicense(
                licenseText("license"), List.of(MAC), LicenseManager.VERSION));
        assertEquals(LicenseException.Kind.INVALID, e.getKind());

        // Opened from the dialog, it is refused with its message and not installed.
        File opened = dir.resolve("anna.ldlic").toFile();
        Files.writeString(opened.toPath(), licenseText("license"));
        License2 current = manager.getLicense();
        // The dialog's open path gives the same verdict: failure with the invalid message key, and
        // nothing copied into the licence file.
        LicenseService.LicenseResult result = LicenseService.openLicense(current, opened, true);
        assertFalse(result.success());
        assertEquals("LICENSE_OPEN_INVALID", result.messageKey());
        assertFalse(licenseFile.exists());

        // A trial file that does not verify leaves the program without a licence.
        Files.writeString(dir.resolve("trial.ldlic"), licenseText("trial"));
        // Even with a trial file now present, the status stays MISSING.
        assertEquals(License2.Status.MISSING, manager.peekLicense().getStatus());
    }

    @Test
    void theRequestIsCheckedWrittenAndReadBack() throws IOException {
        License2 license = manager.getLicense();
        // An empty name is refused, and the first problem reported names the NAME field.
        LicenseService.LicenseField failed = LicenseService.check("", "anna@example.org").iterator().next().field();
        assertEquals(LicenseService.LicenseField.NAME, failed);

        // The request file takes its name from the licence state and is written in the temp
        // folder.
        File file = dir.resolve(LicenseService.requestFileName(license)).toFile();
        LicenseService.LicenseResult result = LicenseService.createRequest(license, "Anna Maria Rossi", "anna@example.org", file);
        assertTrue(result.success());
        LicenseRequest request = LicenseIO.parseRequest(LicenseIO.readText(file));
        // Written and parsed back, the request splits the full name at its first space into first
        // name and surname and carries today's date.
        assertEquals(new LicenseRequest("Anna", "Maria Rossi", MAC, "0.12", LocalDate.now(), "anna@example.org"), request);
    }

    @Test
    void theStateStoreKeepsTheLatestClockUsePerComputer() {
        File state = dir.resolve("clock.properties").toFile();
        LicenseStateStore store = LicenseStateStore.create(new ExternalSettings(state));
        store.write("CLOCK", "2025-03-01T10:00:00Z", MAC);
        store.write("CLOCK", "2025-03-02T10:00:00Z", MAC);
        // A write for another computer's address is kept apart from MAC's values.
        store.write("CLOCK", "2024-01-01T10:00:00Z", "66-77-88-99-AA-BB");
        LicenseStateStore reread = LicenseStateStore.create(new ExternalSettings(state));
        // Only the later of the two writes for MAC is returned, and a key never written gives an
        // empty list.
        assertEquals(List.of("2025-03-02T10:00:00Z"), reread.read("CLOCK", MAC));
        assertEquals(List.of(), reread.read("TRIAL_12", MAC));
    }

    @Test
    void offWindowsTheNativeCallsFailWithIOExceptionAndTheStartCarriesOn() {
        // The test is skipped on Windows.
        Assumptions.assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        assertThrows(IOException.class, () -> WindowsNative.createSingleInstanceMutex("Sytania.Test"));
        assertThrows(IOException.class, () -> WindowsNative.setAppUserModelId("Sytania.Test"));
        // Both locks on the temp folder succeed without the native calls, and locking the window
        // and releasing everything must not throw.
        assertTrue(StartupLocks.acquireInstance(dir.toFile(), null));
        assertTrue(StartupLocks.lockDataFolder(dir.toFile()));
        StartupLocks.lockWindow();
        StartupLocks.releaseLocks();
    }
}
