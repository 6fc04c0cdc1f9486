/*
 * Shows the configured engines in a table and lets the user add one, edit its threads and hash,
 * swap its executable, remove it or make it the default. Engines are read with EventDispatcher.query, and
 * each change is sent as a Command through EventDispatcher.dispatch. After each successful change,
 * refresh reloads the whole list and reselects the affected engine by name. On an
 * EngineException2, runTask shows an alert and refreshes instead. The full list, hidden engines
 * included, is kept in engines and used for duplicate-executable and name checks, while
 * updateButtons enables actions from the current table selection.
 */
package com.sytania;

import com.sytania.EngineEditDialog.EngineFormResult;
import com.sytania.EngineProbe.ExecutableInfo;
import com.sytania.Engines.EngineActions;
import com.sytania.Engines.EngineMatch;

import it.ghero.commons.StringLib;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public final class EnginesDialog {

    private final TableView<Engine> engineTable = new TableView<>();
    private final Label statusLabel = new Label();
    private Button addButton;
    private Button editButton;
    private Button changeExecutableButton;
    private Button removeButton;
    private Button setDefaultButton;
    private Window owner;
    /**
     * Label keys handed on unchanged to every dialog, alert and confirmation opened from here.
     */
    private java.util.List<String> names;
    /**
     * Full result of the last query, hidden engines included, so add-time checks also see engines
     * the table does not list; empty until the first refresh.
     */
    private List<Engine> engines = List.of();

    /**
     * Buttons stay null until buildDialog runs, so an instance must be built before any action or
     * refresh can work.
     */
    EnginesDialog() {
    }

    /**
     * Blocks until the dialog closes and returns nothing: every change has already been applied by
     * its own task.
     */
    public static void show(Window owner, java.util.List<String> names) {
        EnginesDialog dialog = new EnginesDialog();
        dialog.buildDialog(owner, names).showAndWait();
    }

    /**
     * Buttons must be created before refresh(null), because refresh ends in updateButtons, which
     * dereferences every action button.
     */
    Dialog<javafx.scene.control.ButtonType> buildDialog(Window owner, java.util.List<String> names) {
        this.names = names;
        TableColumn<Engine, String> nameCol = com.sytania.Controls.createTableColumn("TABLE_ENGINES_NAME", Engine::getName, false, 300);
        nameCol.setCellFactory(TableCellFactories.defaultMarkerFactory(Engine::isDefault));
        engineTable.getColumns().add(nameCol);
        // Threads and hash show an empty cell when the engine has no value, rather than the text
        // null.
        engineTable.getColumns().add(com.sytania.Controls.fixColumnWidth(com.sytania.Controls.createTableColumn("TABLE_ENGINES_THREADS",
                engine -> engine.getThreads() == null ? "" : String.valueOf(engine.getThreads()), true, 0), 80));
        engineTable.getColumns().add(com.sytania.Controls.fixColumnWidth(com.sytania.Controls.createTableColumn("TABLE_ENGINES_HASH",
                engine -> engine.getHash() == null ? "" : String.valueOf(engine.getHash()), true, 0), 120));
        // The status column takes its text from EngineTexts and its cell styling from the engine
        // status.
        TableColumn<Engine, String> statusCol = com.sytania.Controls.fixColumnWidth(com.sytania.Controls.createTableColumn("TABLE_ENGINES_STATUS",
                EngineTexts::getEngineStatusText, true, 0), 175);
        statusCol.setCellFactory(TableCellFactories.statusFactory(Engine::isUnavailable));
        engineTable.getColumns().add(statusCol);
        com.sytania.Controls.configureTable(engineTable, this::updateButtons);

        addButton = Widgets.fillWidth(Widgets.iconButton("M12 5l0 14 M5 12l14 0",
                "BUTTON_ENGINES_ADD", this::addEngine));
        editButton = Widgets.fillWidth(Widgets.iconButton("M14 3v4a1 1 0 0 0 1 1h4 M17 21h-10a2 2 0 0 1 -2 -2v-14a2 2 0 0 1 2 -2h7l5 5v11a2 2 0 0 1 -2 2z M10 18l5 -5a1.414 1.414 0 0 0 -2 -2l-5 5v2h2z",
                "BUTTON_ENGINES_EDIT", this::editEngine));
        changeExecutableButton = Widgets.fillWidth(Widgets.iconButton("M14 3v4a1 1 0 0 0 1 1h4 M11.5 21h-4.5a2 2 0 0 1 -2 -2v-14a2 2 0 0 1 2 -2h7l5 5v5 M16.687 22.031v-6 M19.687 19.031l-3 -3l-3 3",
                "BUTTON_ENGINES_CHANGE_EXECUTABLE", this::changeExecutable));
        removeButton = Widgets.fillWidth(Widgets.iconButton("M4 7l16 0 M10 11l0 6 M14 11l0 6 M5 7l1 12a2 2 0 0 0 2 2h8a2 2 0 0 0 2 -2l1 -12 M9 7v-3a1 1 0 0 1 1 -1h4a1 1 0 0 1 1 1v3",
                "BUTTON_ENGINES_REMOVE", this::removeEngine));
        setDefaultButton = Widgets.fillWidth(Widgets.iconButton("M12 16.929l-5.29 2.781l1.011 -5.891l-4.286 -4.172l5.914 -0.857l2.645 -5.36l2.645 5.36l5.914 0.857l-4.286 4.172l1.011 5.891z",
                "BUTTON_ENGINES_SET_DEFAULT", this::setDefaultEngine));

        HBox content = com.sytania.Controls.buildManagementLayout(engineTable, statusLabel, addButton, editButton,
                changeExecutableButton, removeButton, setDefaultButton);

        // First load passes no name, so ListSearch.indexOfPreferred picks the row on its own, with the
        // isDefault predicate available.
        refresh(null);

        // The callback given to createDialog is the only place owner is set; choosers and alerts
        // opened earlier get a null owner.
        return com.sytania.Controls.createDialog(owner, names, "DIALOG_ENGINES_TITLE", "BUTTON_ENGINES_CLOSE",
                content, w -> this.owner = w);
    }

    /**
     * Each step can end the flow quietly: no file chosen, the duplicate warning declined, the
     * probe failing, or the form cancelled. Only a completed form dispatches AddEngineTask, and on
     * success the new engine is selected by the name typed in the form.
     */
    private void addEngine() {
        File file = chooseExecutable();
        if (file == null) {
            return;
        }
        // Searches the full list, so reusing the executable of a hidden engine also triggers the
        // confirmation.
        Engine existingEngine = Engines.findByExecutable(engines, file);
        if (existingEngine != null && !DialogScenes.confirm("ENGINES_SAME_EXECUTABLE",
                Map.of("FILE", file.getName(), "ENGINE", existingEngine.getName()), owner, names)) {
            return;
        }
        ExecutableInfo executableInfo = Engines.probeExecutable(file);
        if (executableInfo == null) {
            return;
        }
        // The probe result is matched against existing engines to prefill the form's name,
        // threads, hash and their maximums.
        EngineMatch match = Engines.matchExecutable(engines, executableInfo);
        // The name checker closes over the current engines list, so duplicates are judged against
        // hidden engines as well.
        EngineFormResult result = EngineEditDialog.open("DIALOG_ENGINE_ADD_TITLE", match.name(), true,
                name -> Engines.checkName(this.engines, name),
                file.getAbsolutePath(), match.threads(), match.maxThreads(), match.hash(), match.maxHash(), owner, names);
        if (result == null) {
            return;
        }

        AddEngineTask work = new AddEngineTask(result.name(), file, result.threads(), result.hash());
        if (runTask(work, result.name())) {
            refresh(result.name());
        }
    }

    /**
     * Only threads and hash are read back from the form, and the task is keyed by the selected
     * engine's name. Maximums come from EngineLimits here instead of from a probe, and no name
     * checker is passed.
     */
    private void editEngine() {
        Engine selected = engineTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        EngineFormResult result = EngineEditDialog.open("DIALOG_ENGINE_EDIT_TITLE", selected.getName(), false, null,
                selected.getPath(), selected.getThreads(), EngineLimits.maxThreads(), selected.getHash(),
                EngineLimits.maxHash(), owner, names);
        if (result == null) {
            return;
        }
        UpdateEngineOptionsTask work = new UpdateEngineOptionsTask(selected.getName(), result.threads(), result.hash());
        if (runTask(work, selected.getName())) {
            refresh(selected.getName());
        }
    }

    private void changeExecutable() {
        Engine selected = engineTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        File file = chooseExecutable();
        // The probe acts only as a gate here: its ExecutableInfo is dropped, and a null result
        // cancels without any message from this method.
        if (file == null || Engines.probeExecutable(file) == null) {
            return;
        }

        ReplaceEngineFileTask work = new ReplaceEngineFileTask(selected, file);
        if (runTask(work, selected.getName())) {
            refresh(selected.getName());
        }
    }

    /**
     * No confirmation is asked here. On success refresh gets null, because the removed name can no
     * longer be selected.
     */
    private void removeEngine() {
        Engine selected = engineTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        RemoveEngineTask work = new RemoveEngineTask(selected);
        if (runTask(work, selected.getName())) {
            refresh(null);
        }
    }

    private void setDefaultEngine() {
        Engine selected = engineTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        SetDefaultEngineTask work = new SetDefaultEngineTask(selected.getName());
        if (runTask(work, selected.getName())) {
            refresh(selected.getName());
        }
    }

    /**
     * Returns true when dispatch returns normally. On EngineException2 it shows the failure text
     * from Engines.describeFailure, refreshes so the table matches whatever state the failed task
     * left, and returns false so callers skip their own refresh. Other exceptions are not caught
     * here.
     */
    private boolean runTask(EventAction<Void, EngineException2> task, String selectName) {
        try {
            EventDispatcher.getInstance().dispatch(task);
            return true;
        } catch (EngineException2 ex) {
            DialogScenes.showAlertForResult(Engines.describeFailure(ex, selectName), owner, names);
            refresh(selectName);
            return false;
        }
    }

    private File chooseExecutable() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.get("DIALOG_ENGINES_CHOOSE_EXECUTABLE_TITLE"));
        // The first filter, limited to *.exe, is listed first; the second accepts any file.
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Messages.get("ENGINES_EXECUTABLE_FILES"), "*.exe"),
                new FileChooser.ExtensionFilter(Messages.get("ENGINES_ALL_FILES"), "*"));
        // Null when the user cancels, which every caller treats as no action.
        return chooser.showOpenDialog(owner);
    }

    /**
     * Replaces engines entirely on every call, so later checks always use the latest query.
     */
    private void refresh(String selectName) {
        engines = EventDispatcher.getInstance().query(new EngineListProvider());
        // Hidden engines are not listed.
        List<Engine> visible = engines.stream().filter(engine -> !engine.isHidden()).toList();
        engineTable.getItems().setAll(visible);
        // selectName is preferred when present; otherwise the choice is left to ListSearch
        // with the isDefault predicate.
        com.sytania.Controls.selectAndScrollTo(engineTable,
                ListSearch.indexOfPreferred(visible, Engine::getName, Engine::isDefault, selectName));
        updateButtons();
    }

    /**
     * The add button is never disabled here; the other four follow the EngineActions computed for
     * the selection, which may be null. The status label shows the selected engine's path, or
     * stays empty when nothing is selected.
     */
    private void updateButtons() {
        EngineActions actions = Engines.actionsFor(engineTable.getSelectionModel().getSelectedItem());
        editButton.setDisable(!actions.canEdit());
        changeExecutableButton.setDisable(!actions.canChangeExecutable());
        removeButton.setDisable(!actions.canRemove());
        setDefaultButton.setDisable(!actions.canSetDefault());
        Engine selected = engineTable.getSelectionModel().getSelectedItem();
        statusLabel.setText(selected != null ? StringLib.safe(selected.getPath()) : "");
    }

}
