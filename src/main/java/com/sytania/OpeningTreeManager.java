/*
 * Keeps the list of opening-tree files in the property "OPENING_TREES" and the default in
 * "OPENING_TREE_DEFAULT". It keeps OpeningTree2's loaded set and AppSettings in step with these
 * properties. Each change builds the new property values, saves them in one setAll call, then
 * reloads or unloads in OpeningTree2 and refreshes AppSettings. Files are matched by absolute path
 * ignoring case throughout.
 */
package com.sytania;

import com.sytania.OpeningTreeException2.ErrorType;
import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OpeningTreeManager {

    @Inject
    private OpeningTree2 openingTree2;
    
    @Inject
    private AppSettings appSettings;
    
    @Inject
    private PropertiesConfig propertiesConfig;
    
    /**
     * Loaded trees come first, marked default by exact name and current by case-insensitive name.
     * Entries that failed to load follow, always removable, with length -1, never default or
     * current, and carrying their error.
     */
    public List<OpeningTree> getOpeningTrees() {
        List<OpeningTree> result = new ArrayList<>();
        String defaultOpeningTreeName = openingTree2.getDefaultName();
        String currentOpeningTreeName = appSettings.getOpeningTreeName();
        for (String name : openingTree2.getNames()) {
            result.add(new OpeningTree(
                    name, 
                    openingTree2.getFile(name), 
                    openingTree2.isRemovable(name), 
                    openingTree2.getDepth(name), 
                    name.equals(defaultOpeningTreeName), 
                    name.equalsIgnoreCase(currentOpeningTreeName), 
                    null));
        }
        for (OpeningTree2.RegistryEntry registryEntry : openingTree2.getFailedEntries()) {
            result.add(new OpeningTree(
                    OpeningTree2.nameOf(registryEntry.getFile()), 
                    registryEntry.getFile(), 
                    true, 
                    -1, 
                    false, 
                    false, 
                    registryEntry.getError()));
        }
        return result;
    }
    
    public void addOpeningTree(File openingTreeFile) throws OpeningTreeException2 {
        Validate.notNull(openingTreeFile);
        String openingTreeName = OpeningTree2.nameOf(openingTreeFile);
        // A file already loaded is rejected before it is even checked.
        for (String name : openingTree2.getNames()) {
            if (openingTree2.getFile(name).getAbsolutePath().equalsIgnoreCase(openingTreeFile.getAbsolutePath())) {
                throw new OpeningTreeException2(
                        ErrorType.ALREADY_ADDED, 
                        "Libro delle aperture " + openingTreeFile.getAbsolutePath() + " già presente", 
                        null);
            }
        }
        String loggingOpeningTreePath = propertiesConfig.getString("OPENING_TREE_DEFAULT");
        // When no explicit default is configured, the implicit default is captured before the list
        // changes and later saved explicitly, so adding a tree does not change which one is
        // default.
        String previousDefaultOpeningTreeName = loggingOpeningTreePath==null || loggingOpeningTreePath.isBlank() ? openingTree2.getDefaultName() : null;
        OpeningTree2.RegistryEntry.Status status = openingTree2.check(openingTreeFile);
        // A null status means the check passed; any other status maps to the matching ErrorType
        // and nothing is saved.
        if (status!=null) {
            ErrorType errorType = switch (status) {
                case NOT_FOUND -> ErrorType.NOT_FOUND;
                case INVALID -> ErrorType.INVALID;
                case NAME_IN_USE -> ErrorType.NAME_IN_USE;
            };
            throw new OpeningTreeException2(errorType, "Aggiunta del libro delle aperture " + openingTreeFile.getAbsolutePath() + " non riuscita", null);
        }
        List<File> openingTreeFiles = OpeningTree2.getConfiguredFiles();
        boolean foundToDefinition = indexOfFile(openingTreeFiles, openingTreeFile)>=0;
        // A file already in the configured list, for example one that failed to load earlier, is
        // only reloaded without rewriting the properties.
        if (!foundToDefinition) {
            openingTreeFiles.add(openingTreeFile);
            Map<String, String> nuoveProprieta = new LinkedHashMap<>();
            nuoveProprieta.put("OPENING_TREES", OpeningTree2.formatFiles(openingTreeFiles));
            if (previousDefaultOpeningTreeName!=null) {
                nuoveProprieta.put("OPENING_TREE_DEFAULT", previousDefaultOpeningTreeName);
            }
            try {
                propertiesConfig.setAll(nuoveProprieta);
            } catch (IOException e) {
                openingTree2.unload(openingTreeName);
                throw saveFailure(openingTreeName, e);
            }
        }
        openingTree2.reload(openingTreeFile);
        appSettings.refreshOpeningTrees();
    }

    /**
     * Only removable trees are accepted. A loaded tree that is the current one is refused with
     * IN_USE, while a failed entry with the same name can still be removed.
     */
    public void removeOpeningTree(OpeningTree o) throws OpeningTreeException2 {
        Validate.isTrue(o.isRemovable());
        if (!o.hasError() && o.getName().equalsIgnoreCase(appSettings.getOpeningTreeName())) {
            throw new OpeningTreeException2(ErrorType.IN_USE, "Libro delle aperture \"" + o.getName() + "\" in uso", null);
        }
        //rimuove la definizione del file
        List<File> openingTreeFiles = OpeningTree2.getConfiguredFiles();
        int foundIndex = indexOfFile(openingTreeFiles, o.getFile());
        if (foundIndex>=0) {
            openingTreeFiles.remove(foundIndex);
        }
        Map<String, String> nuoviStringheConfigurazioneLocale = new LinkedHashMap<>();
        nuoviStringheConfigurazioneLocale.put("OPENING_TREES", OpeningTree2.formatFiles(openingTreeFiles));
        //rimuove l'impostazione predefinita se indica questo libro
        String currentDefaultOpeningTreeName = propertiesConfig.getString("OPENING_TREE_DEFAULT");
        if (currentDefaultOpeningTreeName!=null && currentDefaultOpeningTreeName.trim().equalsIgnoreCase(o.getName())) {
            // An empty value clears the default; addOpeningTree treats a blank value as no
            // explicit default.
            nuoviStringheConfigurazioneLocale.put("OPENING_TREE_DEFAULT", "");
        }
        try {
            propertiesConfig.setAll(nuoviStringheConfigurazioneLocale);
        } catch (IOException e) {
            throw saveFailure(o.getName(), e);
        }
        // A failed entry is reloaded so OpeningTree2 reads the new configuration; a loaded tree is
        // unloaded by name.
        if (o.hasError()) {
            openingTree2.reload(o.getFile());
        } else {
            openingTree2.unload(o.getName());
        }
        appSettings.refreshOpeningTrees();
    }
    
    public void setDefaultOpeningTree(String name) throws OpeningTreeException2 {
        // The name must be loaded without error, otherwise Validate throws; AppSettings is not
        // refreshed here.
        Validate.isTrue(openingTree2.contains(name) && !openingTree2.hasError(name));
        try {
            propertiesConfig.set("OPENING_TREE_DEFAULT", name);
        } catch (IOException e) {
            throw saveFailure(name, e);
        }
    }

    /**
     * Returns the first match by case-insensitive absolute path, or -1 when there is none.
     */
    private static int indexOfFile(List<File> openingTreeFiles, File openingTreeFile) {
        for (int i = 0; i<openingTreeFiles.size(); i++) {
            if (openingTreeFiles.get(i).getAbsolutePath().equalsIgnoreCase(openingTreeFile.getAbsolutePath())) {
                return i;
            }
        }
        return -1;
    }
    
    private static OpeningTreeException2 saveFailure(String name, IOException cause) {
        return new OpeningTreeException2(ErrorType.SAVE_FAILED, "Salvataggio del libro delle aperture \"" + name + "\" non riuscito", cause);
    }

}
