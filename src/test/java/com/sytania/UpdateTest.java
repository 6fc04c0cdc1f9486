package com.sytania;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hosts.LocalHosts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Updates from the update site's stand-in over HTTPS, fetched as UpdateChecker fetches them. */
class UpdateTest {

    /**
     * Static, so one folder holds the keys, trust store, site and options for the whole class.
     */
    @TempDir
    static Path dir;
    static Path site;
    static LocalHosts hosts;
    /**
     * Ends with /updates/, the path under which serveUpdates exposes the site folder; installer
     * and page URLs in the manifest are built on it.
     */
    static String base;

    /** The manifest fetcher and the installer downloader, as UpdateChecker builds them. */
    static final ManifestLoader.Fetcher FETCHER = url -> HttpUtils.getTextWithTimeout(url, Map.of("Cache-Control", "no-cache"), 8000);
    /**
     * The response stream goes straight to the given reader and nothing is returned; the
     * Cancellation is new and never triggered here.
     */
    static final SetupInstaller.Downloader DOWNLOADER = (url, reader) -> HttpUtils.requestWithHandler(url, Map.of(), null, null,
            8000, 30000, new HttpUtils.Cancellation(), stream -> {
                reader.read(stream);
                return null;
            });

    @BeforeAll
    static void startSite() throws Exception {
        // The stand-in's certificate for 127.0.0.1, made by the JDK's keytool.
        File keys = dir.resolve("hosts.p12").toFile();
        // keytool comes from the running JDK's java.home; the IP SAN entry lets hostname checks
        // pass for 127.0.0.1.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "hosts", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
        // A non-zero exit stops here, before a keystore that may not exist is read.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance(keys, "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given: the host presents this certificate, and the null trust
        // managers and random leave the JDK defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // The program trusts it as it trusts any site: through the JDK's trust store.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with nulls makes an empty store, which then holds only this certificate.
        trust.load(null, null);
        trust.setCertificateEntry("hosts", keyStore.getCertificate("hosts"));
        File trustFile = dir.resolve("trust.p12").toFile();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "secret".toCharArray());
        }
        // Clients using the default SSL settings now trust the host's certificate; stopSite clears
        // both properties.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");

        site = Files.createDirectories(dir.resolve("site"));
        // Port 0 lets the host pick a free port, read back through getPort once it has started.
        hosts = new LocalHosts(0, tls);
        hosts.serveUpdates(site.toFile());
        hosts.start();
        base = "https://127.0.0.1:" + hosts.getPort() + "/updates/";
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        // Turned off so closing the test window does not end the FX platform that later tests use.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopSite() {
        hosts.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    static <T> T fx(Supplier<T> action) throws Exception {
        // task.get blocks the test thread until the FX thread has run the action, and rethrows its
        // failure wrapped.
        FutureTask<T> task = new FutureTask<>(action::get);
        Platform.runLater(task);
        return task.get();
    }

    /** Publishes {@code installer} and a manifest with its size and the SHA-256 of {@code hashed}. */
    static void publish(String version, byte[] installer, byte[] hashed) throws Exception {
        String name = "sytania-setup-" + version + ".exe";
        Files.write(site.resolve(name), installer);
        // Size is taken from installer and the hash from hashed, so a test can make them disagree;
        // each call replaces latest.json and points it at its own installer.
        Files.writeString(site.resolve("latest.json"), new JSONObject().put("version", version)
                .put("page", base + "index.html").put("released", "2025-06-01")
                .put("notes", new JSONObject().put("it", "Note della " + version).put("en", "Notes of " + version))
                .put("installer", base + name).put("size", installer.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(hashed))).toString());
    }

    @Test
    void aNewerReleaseIsShownInTheStatusBarWithItsBalloonAndNotes() throws Exception {
        byte[] installer = "installer 0.13".getBytes(StandardCharsets.UTF_8);
        // Same bytes for both, so the published hash matches the installer.
        publish("0.13", installer, installer);
        // UPDATE_BASE_URL points the checker at the local host.
        Path options = Files.writeString(dir.resolve("sytania.properties"), "UPDATE_BASE_URL=" + base + "\n");
        ExternalSettings state = new ExternalSettings(dir.resolve("state.properties").toFile());
        BeanContext context = new BeanContext() {
        };
        context.register(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(), new File[] {options.toFile()}));
        context.register(state);
        ShellTest.registerWindowBeans(context);
        EventDispatcher.getInstance().setContext(context);
        EventDispatcher.getInstance().startContext();
        AppIcons icons = ShellTest.openWindow();
        fx(() -> {
            icons.getStage().show();
            return null;
        });

        // As the start queues it: the check runs after its pause.
        UpdateChecker.checkForUpdates(Platform::runLater);
        Button update = (Button) icons.getRoot().lookup(".status-update-link");
        // The link has no text until the check has found a release, so the loop polls through fx
        // for at most 30 seconds.
        for (long end = System.currentTimeMillis() + 30_000; fx(update::getText) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertEquals("Disponibile la versione 0.13", fx(update::getText));
        // The balloon is the showing Popup whose first content node holds the .update-balloon-text
        // label.
        Label balloon = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
                .map(w -> (Label) ((Popup) w).getContent().getFirst().lookup(".update-balloon-text")).findFirst().orElseThrow());
        assertEquals("È disponibile la versione 0.13 di Sytania.", balloon.getText());
        // Showing the balloon is recorded in the state settings as version;date, e.g. 0.13
        // followed by today's date.
        assertEquals("0.13;" + LocalDate.now(), state.getSetting("UPDATE_BALLOON"));

        // A click offers the download with the notes of the user's language; no.
        Platform.runLater(update::fire);
        DialogPane question = null;
        // The dialog opens later on the FX thread, so each showing Stage is searched for a
        // .dialog-pane every 100 ms, for at most ten seconds.
        for (long end = System.currentTimeMillis() + 10_000; question == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            question = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(p -> p != null)
                    .map(p -> (DialogPane) p).findFirst().orElse(null));
        }
        DialogPane pane = question;
        // The notes shown are the Italian ones, matching the messages loaded here; the full text
        // becomes the failure message.
        assertTrue(pane.getContentText().contains("0.13") && pane.getContentText().endsWith("Note della 0.13"), pane.getContentText());
        fx(() -> {
            // Firing the CANCEL_CLOSE button answers no, so nothing is downloaded; the window
            // closes in the same FX call.
            pane.getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE)
                    .forEach(b -> ((Button) pane.lookupButton(b)).fire());
            icons.getStage().close();
            return null;
        });
    }

    @Test
    void anOlderReleaseIsIgnored() throws Exception {
        publish("0.11", new byte[] {1}, new byte[] {1});
        // 0.11 is older than the running 0.12, so newerReleaseFor returns null.
        assertNull(new ManifestLoader(base, FETCHER).newerReleaseFor("0.12"));
    }

    @Test
    void anInstallerWhoseSha256DiffersIsRefused() throws Exception {
        // The manifest carries the hash of other bytes than the installer served.
        publish("0.14", "installer 0.14".getBytes(StandardCharsets.UTF_8), "another file".getBytes(StandardCharsets.UTF_8));
        Release release = new ManifestLoader(base, FETCHER).newerReleaseFor("0.12");
        Path downloads = dir.resolve("downloads");

        InstallerException refused = assertThrows(InstallerException.class,
                () -> SetupInstaller.download(downloads, release, DOWNLOADER, (done, total) -> {
                }));
        assertEquals(InstallerException.ErrorKind.CHECK, refused.getKind());
        // The download folder exists but holds no file: a failed check leaves no installer behind.
        assertArrayEquals(new String[0], downloads.toFile().list());
    }
}
