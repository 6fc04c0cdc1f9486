/*
 * What the licence dialog and the start show and do, computed from a License2: the status text,
 * the machine id, which sections and buttons apply, the checks of the request form. The actions go
 * through the dispatcher: the request is written by SaveLicenseTask (into the desktop folder by
 * default, named after the computer, where savedRequest finds it again) and a licence file is
 * installed by ImportLicenseTask, which verifies it first.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Azioni e testi della finestra della licenza.
 */
public final class LicenseService {

    private static final String CONTACT_EMAIL = "licenze@sytania.example";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private LicenseService() {
    }

    /** Un messaggio da mostrare all'avvio con una licenza valida. */
    public static final class LicenseData {

        private final boolean info;
        private final String key;
        private final Map<String, String> replacements;

        LicenseData(boolean info, String key, Map<String, String> replacements) {
            this.info = info;
            this.key = key;
            this.replacements = replacements;
        }

        /** Vero per un'informazione, falso per un avviso. */
        public boolean isInfo() {
            return info;
        }

        public String getKey() {
            return key;
        }

        public Map<String, String> getReplacements() {
            return replacements;
        }
    }

    /** I campi del modulo di richiesta. */
    public enum LicenseField {
        NAME, EMAIL
    }

    /** Esito di un'azione: il messaggio da mostrare e i suoi valori ("NAME" se si e' aperta una licenza). */
    public record LicenseResult(boolean success, String messageKey, Map<String, String> params) {
    }

    /** Il messaggio di avvio per una licenza valida: solo la prova ne ha uno. */
    public static LicenseData fromLicense(License2 license) {
        if (!license.isTrial()) {
            return null;
        }
        Map<String, String> params = Map.of("END", TextFormat.formatDate(license.getLastDay()));
        if (license.getException() != null) {
            return new LicenseData(false, "LICENSE_TRIAL_OTHER_VERSION", params);
        }
        return license.isNewTrial() ? new LicenseData(true, "LICENSE_TRIAL_STARTED", params) : null;
    }

    public static String statusText(License2 license) {
        LocalDate end = license.isTrial() ? license.getLastDay()
                : license.getException() != null ? license.getException().getTrialEnd() : null;
        Map<String, String> params = new HashMap<>();
        if (end != null) {
            params.put("END", TextFormat.formatDate(end));
            params.put("DAYS", String.valueOf(ChronoUnit.DAYS.between(license.getDate(), end) + 1));
        }
        return Messages.getWithParams("LICENSE_STATUS_" + license.getStatus().getCode(), params);
    }

    public static String machineId(License2 license) {
        return license.getMacAddress() != null ? license.getMacAddress() : Messages.get("LICENSE_MACHINE_ID_UNAVAILABLE");
    }

    public static String versionOf(LicenseDetails details) {
        return LicenseIO.versionText(details.version());
    }

    /** Riprovare serve quando il file o il computer non si sono potuti leggere. */
    public static boolean canRetry(License2 license) {
        return license.getStatus() == License2.Status.UNREADABLE
                || license.getStatus() == License2.Status.MACHINE_ID_UNAVAILABLE;
    }

    /** La richiesta serve a chi non ha una licenza valida. */
    public static boolean canRequest(License2 license) {
        return license.getStatus() != License2.Status.VALID;
    }

    /** Richiesta e apertura richiedono il codice del computer. */
    public static boolean actionsEnabled(License2 license) {
        return license.getMacAddress() != null;
    }

    /** Nome ed e-mail della richiesta gia' salvata per questo computer, oppure {@code null}. */
    public static LicenseDetails savedRequest(License2 license) {
        File folder = requestDirectory();
        if (folder == null || license.getMacAddress() == null) {
            return null;
        }
        File file = new File(folder, requestFileName(license));
        if (!file.isFile()) {
            return null;
        }
        try {
            LicenseRequest request = LicenseIO.parseRequest(LicenseIO.readText(file));
            return request == null ? null : new LicenseDetails((request.firstName() + " " + request.lastName()).trim(),
                    request.email(), LicenseIO.parseVersion(request.version()));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String openSectionTitleKey(License2 license, boolean activation) {
        return license.getStatus() == License2.Status.VALID ? "LICENSE_REPLACE_SECTION" : "LICENSE_OPEN_SECTION";
    }

    /** Nell'attivazione la licenza vale subito (il programma riparte), altrimenti dal prossimo avvio. */
    public static String openSectionHintKey(License2 license, boolean activation) {
        return activation ? "LICENSE_OPEN_HELP" : "LICENSE_OPEN_HELP_NEXT_START";
    }

    public static String contactEmail() {
        return CONTACT_EMAIL;
    }

    /** Apre l'informativa sulla privacy, accanto al manuale. */
    public static void open(Predicate<File> opener) {
        opener.test(AppPaths.resolveInstallFile(HelpFiles.getManualPath() + "privacy.html"));
    }

    public static Iterable<FieldCondition<LicenseField>> check(String name, String email) {
        List<FieldCondition<LicenseField>> failed = new ArrayList<>();
        if (name.isEmpty()) {
            failed.add(new FieldCondition<>(LicenseField.NAME, "LICENSE_NAME_MISSING", Map.of()));
        }
        if (!EMAIL.matcher(email).matches()) {
            failed.add(new FieldCondition<>(LicenseField.EMAIL, "LICENSE_EMAIL_INVALID", Map.of()));
        }
        return failed;
    }

    /** La cartella proposta per la richiesta: il desktop, se c'e'. */
    public static File requestDirectory() {
        File desktop = AppPaths.getDesktopDirectory();
        return desktop.isDirectory() ? desktop : null;
    }

    public static String requestFileName(License2 license) {
        return AppConfig.getInstance().getAppName() + "-" + license.getMacAddress() + ".ldreq";
    }

    /** Scrive la richiesta; il nome si divide al primo spazio in nome e cognome. */
    public static LicenseResult createRequest(License2 license, String name, String email, File file) {
        int space = name.indexOf(' ');
        String firstName = space < 0 ? name : name.substring(0, space);
        String lastName = space < 0 ? "" : name.substring(space + 1).trim();
        try {
            EventDispatcher.getInstance().dispatch(new SaveLicenseTask(firstName, lastName, email, file));
        } catch (LicenseException e) {
            return new LicenseResult(false, "LICENSE_REQUEST_FAILED", Map.of("FILE", file.getAbsolutePath()));
        }
        return new LicenseResult(true, "LICENSE_REQUEST_SAVED",
                Map.of("FILE", file.getAbsolutePath(), "EMAIL", contactEmail()));
    }

    /** Dice dove e' la richiesta e a chi mandarla, e offre di aprirne la cartella. */
    public static void completeRequest(LicenseResult result, File file, Predicate<File> folderOpener) {
        if (UiHandler.getInstance().showChoice(result.messageKey(), result.params(), 0, true,
                new String[] { "BUTTON_LICENSE_OPEN_FOLDER", "DIALOG_OK" }) == 0) {
            File folder = file.getAbsoluteFile().getParentFile();
            if (!folderOpener.test(folder)) {
                UiHandler.getInstance().showErrorDetails("SAVE_LOGS_OPEN_FOLDER_FAILED", Map.of("PATH", folder.getAbsolutePath()));
            }
        }
    }

    /** Installa la licenza del file; se non vale, il messaggio ne dice il motivo. */
    public static LicenseResult openLicense(License2 license, File file, boolean activation) {
        License installed;
        try {
            installed = EventDispatcher.getInstance().dispatch(new ImportLicenseTask(file));
        } catch (LicenseException e) {
            return new LicenseResult(false, "LICENSE_OPEN_" + e.getKind().name(), Map.of("FILE", file.getAbsolutePath()));
        }
        return new LicenseResult(true, "LICENSE_ACTIVATED", Map.of("NAME", StringLib.safe(installed.getName())));
    }
}
