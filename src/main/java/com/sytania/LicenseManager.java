/*
 * Decides whether the program may run. It first checks an installed signed license file. If there
 * is none, or the installed one was issued for another version, it checks a signed trial file
 * instead, whose start date is kept in a settings-backed state store. For the trial, today's date
 * from the injected clock is raised to the latest recorded use and to the build date. Network time
 * is also recorded: fetched inline when the trial looks expired, and in the background otherwise.
 * This way setting the computer clock back does not extend the trial. getLicense caches the first
 * evaluation, which is the only one that writes state, while peekLicense reevaluates read-only;
 * the package-private constructor takes every collaborator so clock, network time and executor can
 * be replaced.
 */
package com.sytania;

import com.sytania.LicenseException.Kind;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Determina lo stato della licenza installata o, in sua mancanza, di quella di prova ({@link License2}),
 * tenendo conto dell'ultimo utilizzo registrato e dell'ora di rete per controllare l'orologio del computer.
 */
public final class LicenseManager {

    public static final int PROTOCOL_VERSION = 5;
    
    /**
     * Versione del programma, per confrontarla con quella associata alla licenza
     */
    public static final int VERSION = LicenseIO.parseVersion("0.12");
    
    /**
     * URL di un server che ha l'indicazione di data ed ora
     */
    static final String NETWORK_TIME_URL = "https://www.microsoft.com/";
    
    /**
     * The short timeout is used when an evaluation waits for network time before returning; the
     * long one only in the background sync, where no caller is blocked.
     */
    private static final int NETWORK_TIMEOUT_MS = 3000;
    private static final int ASYNC_TIMEOUT_MS = 10000;
    
    private static final int MAX_TRIAL_ATTEMPTS = 2;
    
    /**
     * Whether this path is a regular file is what chooses the installed-license path over the
     * trial; install writes it.
     */
    private final File licenseFile;
    
    private final File trialFile;
    
    private final LicenseSupplier licenseSupplier;
    
    private final PublicKey publicKey;

    /**
     * Keeps lists of values per MAC address under the keys "CLOCK" and "TRIAL_" plus the program
     * version; readers skip entries that do not parse and take the earliest or latest of the rest.
     */
    private final LicenseStateStore stateStore;
    
    private final Supplier<Instant> clock;
    
    private final LocalDate buildDate;
    
    private final int programVersion;
    
    private final NetworkClock networkClock;
    
    private final Executor executor;
    
    /**
     * Volatile so peekLicense can test it without taking the lock; it is only assigned inside the
     * synchronized getLicense.
     */
    private volatile License2 cachedLicense;

    /**
     * Shared by every instance built with the public constructor and created lazily under the
     * class lock; its single thread runs background network-time syncs one at a time.
     */
    private static ExecutorService executorService;
    
    public LicenseManager(File licenseFile, File trialFile, ExternalSettings settings) {
        // The executor lambda creates the shared thread only when the first background sync is
        // submitted, not at construction.
        this(licenseFile, 
             trialFile, 
             LicenseLoader::load, 
             LicenseVerifier.getPublicKey(), 
             LicenseStateStore.create(settings), 
             Instant::now, 
             BuildInfo.buildDate(), 
             VERSION, 
             LicenseManager::fetchNetworkTime, 
             cmd -> getExecutorService().execute(cmd));
    }

    private static synchronized ExecutorService getExecutorService() {
        if (executorService==null) {
            executorService = ConcurrencyUtil.newSingleThreadExecutor(LicenseManager.class.getSimpleName());
        }
        return executorService;
    }
    
    LicenseManager(File licenseFile, 
            File trialFile, 
            LicenseSupplier licenseSupplier, 
            PublicKey publicKey, 
            LicenseStateStore stateStore, 
            Supplier<Instant> clock, 
            LocalDate buildDate, 
            int programVersion, 
            NetworkClock networkClock, 
            Executor executor) {
        this.licenseFile = licenseFile;
        this.trialFile = trialFile;
        this.licenseSupplier = licenseSupplier;
        this.publicKey = publicKey;
        this.stateStore = stateStore;
        this.clock = clock;
        this.buildDate = buildDate;
        this.programVersion = programVersion;
        this.networkClock = networkClock;
        this.executor = executor;
    }

    /**
     * Synchronized so concurrent first callers evaluate, and write state, only once; afterwards
     * the same object is returned even if files or the clock change.
     */
    public synchronized License2 getLicense() {
        if (cachedLicense==null) {
            cachedLicense = evaluateLicense(true);
        }
        return cachedLicense;
    }

    /**
     * Come {@code getLicense()}, ma dopo il primo calcolo rivaluta la licenza senza memorizzare dati.
     */
    public License2 peekLicense() {
        // The first call goes through getLicense so that the state-writing evaluation always
        // happens before any read-only one.
        if (cachedLicense==null) {
            return getLicense();
        }
        return evaluateLicense(false);
    }

    /**
     * @return {@code true} se la licenza corrente è valida
     */
    public boolean isValid() {
        return getLicense().isValid();
    }

    private License2 evaluateLicense(boolean update) {
        LocalDate today = toLocalDate(clock.get());
        LicenseLoader.LicenseFileData installedLicenseData;
        try {
            // If the computer's identity data cannot be obtained, the result is invalid with a
            // null MAC address and no license or trial file is looked at.
            installedLicenseData = licenseSupplier.get();
        } catch (LicenseException e) {
            return License2.invalid(e, null, today);
        }
        License2 result = licenseFile.isFile() ? 
                evaluateInstalled(installedLicenseData, update) : 
                    evaluateTrial(installedLicenseData.getMacAddress(), update);
        if (!result.isValid() && Log.isWarnEnabled()) {
            Log.warn("Licenza non valida: " + result.getException().getMessage());
        }
        return result;
    }

    /**
     * Only an OTHER_VERSION failure falls back to the trial: a valid trial is returned still
     * carrying the version error, otherwise the version error is returned with the trial's date.
     * Any other failure, such as a bad signature or another computer, is final.
     */
    private License2 evaluateInstalled(LicenseLoader.LicenseFileData installedLicenseData, boolean update) {
        try {
            return License2.valid(
                    verifyLicense(readFile(licenseFile), installedLicenseData), 
                    installedLicenseData.getMacAddress(), 
                    toLocalDate(clock.get()));
        } catch (LicenseException e) {
            if (e.getKind()!=Kind.OTHER_VERSION) {
                return License2.invalid(e, installedLicenseData.getMacAddress(), toLocalDate(clock.get()));
            }
            if (Log.isWarnEnabled()) {
                Log.warn("Licenza installata non valida qui (" + e.getMessage() + "): si prova la licenza di prova");
            }
            License2 trial = evaluateTrial(installedLicenseData.getMacAddress(), update);
            return trial.isValid() ? 
                    trial.withException(e) : 
                        License2.invalid(e, installedLicenseData.getMacAddress(), trial.getDate());
        }
    }

    private License2 evaluateTrial(final String macAddress, boolean update) {
        LocalDate today = toLocalDate(clock.get());
        if (!trialFile.isFile()) {
            // Neither file exists, so the message names the license path.
            return License2.invalid(new LicenseException(Kind.MISSING, "Nessuna licenza in " + licenseFile.getAbsolutePath() + " e nessuna prova"), 
                    macAddress, 
                    today);
        }
        License trial;
        try {
            trial = LicenseVerifier.parseTrialWithKey(LicenseIO.readText(trialFile), publicKey);
        } catch (IOException | LicenseException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Prova " + trialFile.getAbsolutePath() + " non valida: " + e);
            }
            // Any read or verification failure of the trial is reported as MISSING; the underlying
            // error only reaches the log.
            return License2.invalid(new LicenseException(Kind.MISSING, 
                    "Nessuna licenza in " + licenseFile.getAbsolutePath() + " e prova non valida"), 
                    macAddress, 
                    today);
        }
        // Only from here on is today the clock-checked date; the earlier returns use the raw
        // computer date.
        today = resolveClockDate(macAddress, update);
        // The key includes the program version, so each version starts its own trial period.
        String trialDateKey = "TRIAL_" + programVersion;
        LocalDate trialStart = readStoredDate(trialDateKey, macAddress);
        boolean newTrial = trialStart == null;
        // A stored start later than today is pulled back to today; with update false the reset
        // stays in memory and nothing is written.
        if (trialStart == null || trialStart.isAfter(today)) {
            trialStart = today;
            if (update) {
                stateStore.write(trialDateKey, trialStart.toString(), macAddress);
            }
        }
        // The last day is inclusive: a 30-day trial started on day D gives lastDay D+29, so day
        // D+29 is still valid and D+30 is ended.
        LocalDate lastDay = trialStart.plusDays(trial.getTrialDays() - 1L);
        // Only when the trial seems over and state may be written does a blocking fetch confirm
        // it; network time then replaces today even if it is earlier, so a clock set forward
        // cannot end the trial, and is recorded as CLOCK.
        if (today.isAfter(lastDay) && update) {
            Instant networkTime = networkClock.get(NETWORK_TIMEOUT_MS);
            if (networkTime!=null) {
                stateStore.write("CLOCK", networkTime.toString(), macAddress);
                today = toLocalDate(networkTime);
            }
        }
        // The background sync runs after every storing evaluation, including ones where the trial
        // is still valid.
        if (update) {
            syncNetworkClock(macAddress);
        }
        if (today.isAfter(lastDay)) {
            return License2.invalid(new LicenseException(Kind.TRIAL_ENDED, "Prova terminata il " + lastDay, lastDay, null), 
                    macAddress, 
                    today);
        }
        if (Log.isInfoEnabled()) {
            Log.info("Licenza di prova: " + (newTrial ? "iniziata oggi" : "dal " + trialStart) + ", ultimo giorno " + lastDay);
        }
        // newTrial is true whenever no start date was stored, even when update was false and none
        // was written.
        return License2.trial(trial, macAddress, lastDay, newTrial, today);
    }

    /**
     * Returns the earliest parseable date among the stored values, or null when there are none or
     * none parse, so an extra later entry cannot move the start forward.
     */
    private LocalDate readStoredDate(String key, String macAddress) {
        LocalDate result = null;
        for (String s : stateStore.read(key, macAddress)) {
            try {
                LocalDate date = LocalDate.parse(s);
                if (result==null || date.isBefore(result)) {
                    result = date;
                }
            } catch (DateTimeParseException e) {/* usa il fallback sugli altri valori */}
        }
        return result;
    }

    /**
     * Data corrente, non anteriore all'ultimo utilizzo registrato (se non oltre due anni dopo la data del build)
     * né alla data del build.
     */
    private LocalDate resolveClockDate(String macAddress, boolean update) {
        Instant buildDateTime = buildDate.plusYears(2).atStartOfDay(ZoneId.systemDefault()).toInstant();
        Instant computerTime = clock.get();
        Instant result = computerTime;
        boolean back = false;
        for (String s : stateStore.read("CLOCK", macAddress)) {
            try {
                Instant previousUse = Instant.parse(s);
                if (previousUse.isAfter(result) && !previousUse.isAfter(buildDateTime)) {
                    result = previousUse;
                    back = true;
                }
            } catch (DateTimeParseException e) {/* usa il fallback sugli altri valori */}
        }
        Instant buildDateTimeStart = buildDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
        if (buildDateTimeStart.isAfter(result)) {
            result = buildDateTimeStart;
        }
        if (back && Log.isInfoEnabled()) {
            Log.info("Orologio del computer (" + computerTime + ") indietro rispetto all'ultimo utilizzo (" + result + ")");
        }
        // The resolved time is recorded only while within the two-year cap, matching the entries
        // the read loop accepts.
        if (update && !result.isAfter(buildDateTime)) {
            stateStore.write("CLOCK", result.toString(), macAddress);
        }
        return toLocalDate(result);
    }
    
    /**
     * Does nothing when network time is unavailable; otherwise records it and, if the stored trial
     * start is later than the network date, writes that date so the earliest stored start becomes
     * it.
     */
    private void syncNetworkClock(String macAddress) {
        executor.execute(() -> {
            Instant networkTime = networkClock.get(ASYNC_TIMEOUT_MS);
            if (networkTime==null) {
                return;
            }
            stateStore.write("CLOCK", networkTime.toString(), macAddress);
            String trialDateKey = "TRIAL_" + programVersion;
            LocalDate trialStart = readStoredDate(trialDateKey, macAddress);
            if (trialStart!=null && trialStart.isAfter(toLocalDate(networkTime))) {
                stateStore.write(trialDateKey, toLocalDate(networkTime).toString(), macAddress);
            }
        });
    }
    
    /**
     * Any IOException becomes null, which is how NetworkClock signals that time is unavailable;
     * the timeout is in milliseconds.
     */
    private static Instant fetchNetworkTime(int timeout) {
        try {
            return HttpUtils.getServerTime(NETWORK_TIME_URL, timeout);
        } catch (IOException e) {
            if (Log.isInfoEnabled()) {
                Log.info("Ora di rete non disponibile: " + e);
            }
            return null;
        }
    }

    /**
     * Uses the system default zone, so where a day begins depends on the machine's time zone.
     */
    private LocalDate toLocalDate(Instant i) {
        return i.atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The file is verified before anything is written, so a rejected file never replaces the
     * installed one. The write is atomic. cachedLicense is not cleared, so getLicense keeps
     * returning the earlier result.
     */
    public License install(final File sourceFile) throws LicenseException {
        String data = readFile(sourceFile);
        License installed = verifyLicense(data, licenseSupplier.get());
        try {
            AtomicFiles.writeAtomically(licenseFile, "sampleapp-license-", o -> o.write(data.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new LicenseException(Kind.SAVE_FAILED, "Scrittura della licenza in " + licenseFile.getAbsolutePath() + " non riuscita", e);
        }
        if (Log.isInfoEnabled()) {
            Log.info("Licenza installata da " + sourceFile.getAbsolutePath() + ", versione " + installed.getVersion());
        }
        return installed;
    }

    public License verify(final File sourceFile) throws LicenseException {
        // Same checks as install, without writing anything.
        return verifyLicense(readFile(sourceFile), licenseSupplier.get());
    }

    private String readFile(final File sourceFile) throws LicenseException {
        try {
            return LicenseIO.readText(sourceFile);
        } catch (IOException e) {
            throw new LicenseException(Kind.UNREADABLE, "Licenza " + sourceFile.getAbsolutePath() + " non leggibile", e);
        }
    }

    private License verifyLicense(final String data, LicenseLoader.LicenseFileData installedLicenseData) throws LicenseException {
        // Any of the computer's MAC addresses is accepted, and the version check uses this
        // instance's programVersion rather than VERSION.
        return LicenseVerifier.parseLicenseWithKey(data, installedLicenseData.getMacAddresses(), programVersion, publicKey);
    }

    public void writeRequest(String firstName, String lastName, String email, File destination) throws LicenseException {
        // A failure of the identity supplier propagates before any file is written; only its
        // primary MAC address goes into the request.
        LicenseRequest request = new LicenseRequest(
                firstName, 
                lastName, 
                licenseSupplier.get().getMacAddress(), 
                "0.12", 
                toLocalDate(clock.get()), 
                email);
        try {
            AtomicFiles.writeAtomically(destination, "sampleapp-request-", o -> o.write(LicenseIO.requestText(request).getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new LicenseException(Kind.SAVE_FAILED, "Scrittura della richiesta di licenza in " + destination.getAbsolutePath() + " non riuscita", e);
        }
        if (Log.isInfoEnabled()) {
            Log.info("Richiesta di licenza scritta in " + destination.getAbsolutePath());
        }
    }
    
    /**
     * Raw stored strings, with no parsing or filtering.
     */
    List<String> readStoredValues(String key, String defaultMacAddress) {
        return stateStore.read(key, defaultMacAddress);
    }
    
    @FunctionalInterface
    static interface LicenseSupplier {
        LicenseLoader.LicenseFileData get() throws LicenseException;
    }
    
    @FunctionalInterface
    static interface NetworkClock {
        
        /**
         * @return l'ora di rete oppure {@code null} se non disponibile
         */
        Instant get(int timeout);
        
    }

}
