/*
 * Opens the opening-tree files (.cot) and keeps them by name: the base trees, every .cot in the
 * installation's resources/books folder, which can't be removed, then the files listed in the
 * property OPENING_TREES. A file that can't be opened is kept as a failed entry with its status.
 * The default tree is the one named by OPENING_TREE_DEFAULT, else the first loaded one.
 */
package com.sytania;

import it.chesslab.openingtree.IOpeningTree;
import it.chesslab.openingtree.OpeningTreeException;
import it.chesslab.openingtree.OpeningTreeFileImpl;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gli alberi delle aperture caricati, di base e aggiunti dall'utente.
 */
public final class OpeningTree2 implements Visitor {

    /** Estensione dei file degli alberi. */
    public static final String EXTENSION = ".cot";

    /** Separatore dei file nella property OPENING_TREES. */
    private static final String SEPARATOR = "|";

    /** Un file di albero: aperto, oppure con l'errore che lo ha fermato. */
    public static final class RegistryEntry {

        public enum Status {
            NOT_FOUND, INVALID, NAME_IN_USE
        }

        private final File file;
        private final boolean removable;
        private final OpeningTreeFileImpl tree;
        private final Status error;

        RegistryEntry(File file, boolean removable, OpeningTreeFileImpl tree, Status error) {
            this.file = file;
            this.removable = removable;
            this.tree = tree;
            this.error = error;
        }

        public File getFile() {
            return file;
        }

        public Status getError() {
            return error;
        }
    }

    /** Alberi aperti, per nome, nell'ordine di caricamento. */
    private final Map<String, RegistryEntry> trees = new LinkedHashMap<>();

    /** File che non è stato possibile aprire. */
    private final List<RegistryEntry> failed = new ArrayList<>();

    @Override
    public synchronized void visit(BeanInitReport report) {
        for (File file : getBaseFiles()) {
            load(file, false);
        }
        for (File file : getConfiguredFiles()) {
            load(file, true);
        }
    }

    @Override
    public void finish() {
    }

    /** La cartella degli alberi di base, nell'installazione. */
    public static File getBaseDirectory() {
        return AppPaths.resolveInstallFile("resources/books");
    }

    private static List<File> getBaseFiles() {
        File[] files = getBaseDirectory().listFiles((dir, name) -> name.toLowerCase().endsWith(EXTENSION));
        if (files == null) {
            return List.of();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /** Il nome di un albero: il nome del file senza estensione. */
    public static String nameOf(File file) {
        String name = file.getName();
        return name.toLowerCase().endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    /** I file della property OPENING_TREES, in una lista modificabile. */
    public static List<File> getConfiguredFiles() {
        List<File> files = new ArrayList<>();
        String value = TranslationLookup.translate("OPENING_TREES");
        if (!StringLib.isBlank(value)) {
            for (String path : value.split("\\" + SEPARATOR)) {
                if (!path.isBlank()) {
                    files.add(new File(path.trim()));
                }
            }
        }
        return files;
    }

    /** Il valore della property OPENING_TREES per i file indicati. */
    public static String formatFiles(List<File> files) {
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return String.join(SEPARATOR, paths);
    }

    /** Verifica un file: {@code null} se si può aprire, altrimenti il motivo. */
    public synchronized RegistryEntry.Status check(File file) {
        if (!file.isFile()) {
            return RegistryEntry.Status.NOT_FOUND;
        }
        try {
            new OpeningTreeFileImpl(file);
        } catch (IOException e) {
            return RegistryEntry.Status.INVALID;
        }
        RegistryEntry other = find(nameOf(file));
        return other != null && !samePath(other.file, file) ? RegistryEntry.Status.NAME_IN_USE : null;
    }

    private void load(File file, boolean removable) {
        RegistryEntry.Status status = check(file);
        if (status != null) {
            failed.add(new RegistryEntry(file, removable, null, status));
            return;
        }
        try {
            trees.put(nameOf(file), new RegistryEntry(file, removable, new OpeningTreeFileImpl(file), null));
        } catch (IOException e) {
            failed.add(new RegistryEntry(file, removable, null, RegistryEntry.Status.INVALID));
        }
    }

    /** Rilegge un file secondo la configurazione attuale: lo riapre se è ancora configurato, altrimenti lo dimentica. */
    public synchronized void reload(File file) {
        trees.values().removeIf(entry -> samePath(entry.file, file));
        failed.removeIf(entry -> samePath(entry.file, file));
        if (getBaseFiles().stream().anyMatch(base -> samePath(base, file))) {
            load(file, false);
        } else if (getConfiguredFiles().stream().anyMatch(configured -> samePath(configured, file))) {
            load(file, true);
        }
    }

    /** Chiude l'albero indicato. */
    public synchronized void unload(String name) {
        RegistryEntry entry = find(name);
        if (entry != null) {
            trees.values().remove(entry);
        }
    }

    public synchronized List<String> getNames() {
        return new ArrayList<>(trees.keySet());
    }

    public synchronized List<RegistryEntry> getFailedEntries() {
        return new ArrayList<>(failed);
    }

    public synchronized boolean contains(String name) {
        return find(name) != null;
    }

    /** Vero se il nome è solo quello di un file che non si è potuto aprire. */
    public synchronized boolean hasError(String name) {
        return find(name) == null && failed.stream().anyMatch(entry -> nameOf(entry.file).equalsIgnoreCase(name));
    }

    public synchronized File getFile(String name) {
        return find(name).file;
    }

    public synchronized boolean isRemovable(String name) {
        return find(name).removable;
    }

    /** Le semimosse per partita con cui l'albero è stato costruito. */
    public synchronized int getDepth(String name) {
        return find(name).tree.getMaxPly();
    }

    /** Il nome dell'albero predefinito, {@code null} se non ce ne sono. */
    public synchronized String getDefaultName() {
        RegistryEntry entry = find(StringLib.trim(TranslationLookup.translate("OPENING_TREE_DEFAULT")));
        if (entry != null) {
            return nameOf(entry.file);
        }
        return trees.isEmpty() ? null : trees.keySet().iterator().next();
    }

    /** L'albero usato dalla review delle partite per riconoscere le mosse di libro: il predefinito. */
    public String getCurrentTreeKey() {
        return getDefaultName();
    }

    /** L'albero aperto con il nome indicato. */
    public synchronized IOpeningTree openBook(String name) throws OpeningTreeException {
        RegistryEntry entry = find(name);
        if (entry == null) {
            throw new OpeningTreeException(new FileNotFoundException("Libro delle aperture \"" + name + "\" non caricato"));
        }
        return entry.tree;
    }

    /** Un navigatore sull'albero indicato. */
    public synchronized OpeningWalker createWalker(String name) {
        return new OpeningWalker(find(name).tree, null);
    }

    private RegistryEntry find(String name) {
        if (name == null) {
            return null;
        }
        for (Map.Entry<String, RegistryEntry> entry : trees.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static boolean samePath(File a, File b) {
        return a.getAbsolutePath().equalsIgnoreCase(b.getAbsolutePath());
    }
}
