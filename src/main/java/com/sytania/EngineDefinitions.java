/*
 * Engine definition files: one java.util.Properties file (UTF-8) per engine, read into an
 * EngineProcessDescription and back. Keys: name; command (the executable) and arguments (separated
 * by spaces); directory (working directory); environment.NAME (replaces the inherited
 * environment); option.NAME (UCI options such as Threads, Hash, MultiPV, SyzygyPath); goMaxNodes
 * (node limit of every go). The whole file is also the description's properties, so keys such as
 * ENGINE_maxBlunderWinPercentLoss are read from there. A value written ${KEY} is looked up under
 * KEY in the settings.
 */
package com.sytania;

import it.chesslab.uci.EngineProcessDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * File di definizione dei motori UCI.
 */
public final class EngineDefinitions {

    static final String EXTENSION = ".engine";

    private static final String OPTION_PREFIX = "option.";
    private static final String ENVIRONMENT_PREFIX = "environment.";

    private EngineDefinitions() {
    }

    static Properties load(InputStream in) throws IOException {
        Properties definition = new Properties();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            definition.load(reader);
        }
        return definition;
    }

    static Properties load(File file) throws IOException {
        return load(Files.newInputStream(file.toPath()));
    }

    private static void store(Properties definition, File file) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            definition.store(writer, null);
        }
    }

    private static String value(Properties definition, String key) {
        String value = definition.getProperty(key);
        if (value != null && value.startsWith("${") && value.endsWith("}")) {
            value = TranslationLookup.translate(value.substring(2, value.length() - 1));
        }
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * @return the description of the definition, null if it names no executable
     */
    static EngineProcessDescription toDescription(Properties definition) {
        String name = value(definition, "name");
        String command = value(definition, "command");
        if (name == null || command == null) {
            return null;
        }
        List<String> commandArray = new ArrayList<>(List.of(command));
        String arguments = value(definition, "arguments");
        if (arguments != null) {
            commandArray.addAll(List.of(arguments.split("\\s+")));
        }
        List<String> environment = new ArrayList<>();
        for (String key : definition.stringPropertyNames()) {
            if (key.startsWith(ENVIRONMENT_PREFIX)) {
                environment.add(key.substring(ENVIRONMENT_PREFIX.length()) + "=" + definition.getProperty(key));
            }
        }
        String directory = value(definition, "directory");
        EngineProcessDescription description = new EngineProcessDescription(name, commandArray.toArray(new String[0]),
                environment.isEmpty() ? null : environment.toArray(new String[0]), directory == null ? null : new File(directory));
        for (String key : definition.stringPropertyNames()) {
            if (key.startsWith(OPTION_PREFIX) && value(definition, key) != null) {
                description.setOption(key.substring(OPTION_PREFIX.length()), value(definition, key));
            }
        }
        String maxNodes = value(definition, "goMaxNodes");
        description.setGoCommandMaxNodes(maxNodes == null ? null : Long.valueOf(maxNodes));
        description.setProperties(definition);
        return description;
    }

    /**
     * Writes the definition of a new engine in dir, in a file named after the engine.
     */
    public static void createEngine(File dir, String name, File exe, Integer threads, Integer hash) throws IOException {
        Files.createDirectories(dir.toPath());
        String base = name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(dir, base + EXTENSION);
        for (int n = 2; file.exists(); n++) {
            file = new File(dir, base + "-" + n + EXTENSION);
        }
        Properties definition = new Properties();
        definition.setProperty("name", name.trim());
        definition.setProperty("command", exe.getAbsolutePath());
        putThreadsAndHash(definition, threads, hash);
        store(definition, file);
    }

    private static void putThreadsAndHash(Properties definition, Integer threads, Integer hash) {
        putOption(definition, "Threads", threads);
        putOption(definition, "Hash", hash);
    }

    private static void putOption(Properties definition, String option, Integer value) {
        if (value == null) {
            definition.remove(OPTION_PREFIX + option);
        } else {
            definition.setProperty(OPTION_PREFIX + option, String.valueOf(value));
        }
    }

    public static void setThreadsAndHash(File file, Integer threads, Integer hash) throws IOException {
        Properties definition = load(file);
        putThreadsAndHash(definition, threads, hash);
        store(definition, file);
    }

    public static void setProcessPath(File file, File exe) throws IOException {
        Properties definition = load(file);
        definition.setProperty("command", exe.getAbsolutePath());
        store(definition, file);
    }

    public static void deleteEngine(File file) throws IOException {
        Files.delete(file.toPath());
    }

    /**
     * Settings key of the threads and hash chosen for the engine of the definition file.
     */
    public static String optionsKey(File file) {
        return "ENGINE_OPTIONS_" + file.getName();
    }

    /**
     * "threads;hash", an unset value left empty.
     */
    public static String formatPair(Integer threads, Integer hash) {
        return (threads == null ? "" : threads) + ";" + (hash == null ? "" : hash);
    }
}
