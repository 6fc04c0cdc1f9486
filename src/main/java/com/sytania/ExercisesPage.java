/*
 * The exercises page of the training screen: the catalog or the user's own exercises in a table
 * with their training state, filtered by category, family and level, today's new and due counts,
 * and the commands. Train today, Train (the selected exercises as a series) and Study go to the
 * training screen (TrainingActivity). New and Edit open ExerciseEditDialog and save through the
 * save task; Delete, Training on and Training off dispatch their tasks (training on for the whole
 * filtered catalog also stores the filter, so exercises the catalog adds later join the
 * training). A failed save shows EXERCISE_SAVE_FAILED or EXERCISE_SAVE_REFUSED. refresh reloads
 * the snapshot and keeps the selection.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Pagina degli esercizi. */
final class ExercisesPage extends VBox {

    private final TableView<ExerciseView> table = new TableView<>();
    private final ComboBox<String> sourceBox = new ComboBox<>();
    private final ComboBox<String> categoryBox = new ComboBox<>();
    private final ComboBox<String> familyBox = new ComboBox<>();
    private final ComboBox<String> levelBox = new ComboBox<>();
    private final Label todayLabel = new Label();
    private final Button trainButton;
    private final Button studyButton;
    private final Button editButton;
    private final Button deleteButton;
    private final Button trainingOnButton;
    private final Button trainingOffButton;
    /**
     * Null until refresh first runs; the group column, sourceRows, fillFilters and edit all read
     * it, so refresh has to run before the page is used.
     */
    private ExerciseSnapshot snapshot;
    /** Vero mentre le scelte dei filtri vengono riempite, così non rifiltrano a ogni voce. */
    private boolean filling;

    ExercisesPage() {
        table.getColumns().add(Controls.createTableColumn("TABLE_EXERCISES_NAME", ExercisesPage::nameOf, false, 260));
        // An exercise with no site shows the snapshot's default category instead of an empty cell.
        table.getColumns().add(Controls.createTableColumn("TABLE_EXERCISES_GROUP",
                view -> Objects.toString(view.exercise().getSite(), snapshot.defaultCategory()), false, 160));
        table.getColumns().add(Controls.createTableColumn("TABLE_EXERCISES_GOAL",
                view -> Messages.get(view.exercise().buildGoalKey()), false, 180));
        // Level 0 shows as a blank cell, the same way fillFilters leaves level 0 out of the level
        // choices.
        table.getColumns().add(Controls.fixColumnWidth(Controls.createTableColumn("TABLE_EXERCISES_LEVEL",
                view -> view.exercise().getIndex() == 0 ? "" : String.valueOf(view.exercise().getIndex()), true, 0), 70));
        table.getColumns().add(Controls.createTableColumn("TABLE_EXERCISES_STATUS", ExercisesPage::statusOf, false, 200));
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Every change of selection, including the one caused by replacing the rows in showRows,
        // re-runs updateButtons.
        table.getSelectionModel().getSelectedItems().addListener(
                (javafx.collections.ListChangeListener<ExerciseView>) change -> updateButtons());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        HBox.setHgrow(table, Priority.ALWAYS);

        // Index 0 is the catalog and index 1 the user's own exercises; sourceRows and wholeFilter
        // both go by this index.
        sourceBox.getItems().setAll(Messages.get("EXERCISES_SOURCE_CATALOG"), Messages.get("EXERCISES_SOURCE_MINE"));
        // The page opens on the user's own exercises; this runs before the listeners below are
        // added, so it does not reach fillFilters or showRows while snapshot is still null.
        sourceBox.getSelectionModel().select(1);
        for (ComboBox<String> box : List.of(sourceBox, categoryBox, familyBox, levelBox)) {
            // A new source refills the three filter boxes first, because their choices come from
            // the rows of that source; the refill itself changes box values, and filling stops
            // those changes from running showRows again.
            box.valueProperty().addListener((value, previous, current) -> {
                if (!filling) {
                    if (box == sourceBox) {
                        fillFilters();
                    }
                    showRows();
                }
            });
        }
        HBox filters = new HBox(sourceBox, Widgets.formLabel("TABLE_EXERCISES_GROUP"), categoryBox,
                Widgets.formLabel("EXERCISES_FAMILY"), familyBox, Widgets.formLabel("TABLE_EXERCISES_LEVEL"), levelBox);
        filters.getStyleClass().add("exercise-filters");

        Button newButton = Widgets.iconButton("M12 5l0 14 M5 12l14 0", "BUTTON_EXERCISES_NEW", () -> edit(null));
        table.setPlaceholder(Widgets.emptyStateWithAction("M9 5h-2a2 2 0 0 0 -2 2v12a2 2 0 0 0 2 2h10a2 2 0 0 0 2 -2v-12"
                + "a2 2 0 0 0 -2 -2h-2 M9 3m0 2a2 2 0 0 1 2 -2h2a2 2 0 0 1 2 2v0a2 2 0 0 1 -2 2h-2a2 2 0 0 1 -2 -2z",
                "EXERCISES_EMPTY", "M12 5l0 14 M5 12l14 0", "BUTTON_EXERCISES_NEW", newButton));
        Button todayButton = Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_EXERCISES_TRAIN_TODAY",
                () -> Widgets.withService(TrainingActivity.class, training -> training.startSeries(0, List.of())));
        HBox additions = new HBox(newButton, todayButton, Widgets.spacer(), todayLabel);
        additions.getStyleClass().add("page-additions");

        trainButton = command("M7 4v16l13 -8z", "BUTTON_EXERCISES_TRAIN",
                () -> Widgets.withService(TrainingActivity.class, training -> training.startSeries(1, selectedIds())));
        studyButton = command("M3 19a9 9 0 0 1 9 0a9 9 0 0 1 9 0 M3 6a9 9 0 0 1 9 0a9 9 0 0 1 9 0 M3 6l0 13 M12 6l0 13 M21 6l0 13",
                "BUTTON_EXERCISES_STUDY", () -> Widgets.withService(TrainingActivity.class,
                        training -> training.studyExercises(selectedIds())));
        // getSelectedItem is the last selected row; updateButtons enables this button only when
        // exactly one own exercise is selected, so the item is not null here.
        editButton = command("M4 20h4l10.5 -10.5a2.828 2.828 0 1 0 -4 -4l-10.5 10.5v4 M13.5 6.5l4 4",
                "BUTTON_EXERCISES_EDIT", () -> edit(table.getSelectionModel().getSelectedItem().exercise()));
        // Training on and off send the selected titles as ids, plus the filter to store when
        // wholeFilter returns one.
        trainingOnButton = command("M5 12l5 5l10 -10", "BUTTON_EXERCISES_TRAINING_ON",
                () -> save(new AddTrainingTask(selectedIds(), wholeFilter())));
        trainingOffButton = command("M18 6l-12 12 M6 6l12 12", "BUTTON_EXERCISES_TRAINING_OFF",
                () -> save(new RemoveTrainingTask(selectedIds(), wholeFilter())));
        deleteButton = command("M4 7l16 0 M10 11l0 6 M14 11l0 6 M5 7l1 12a2 2 0 0 0 2 2h8a2 2 0 0 0 2 -2l1 -12"
                + " M9 7v-3a1 1 0 0 1 1 -1h4a1 1 0 0 1 1 1v3", "BUTTON_EXERCISES_DELETE", () -> {
                    // Answering no dispatches nothing and skips the refresh in save.
                    if (UiHandler.getInstance().askYesNo("EXERCISES_DELETE")) {
                        save(new DeleteExercisesTask(selectedIds()));
                    }
                });
        VBox commands = new VBox(trainButton, studyButton, trainingOnButton, trainingOffButton, editButton, deleteButton);
        commands.getStyleClass().addAll("management-commands", "centered-commands");
        Widgets.releaseMinWidths(commands);
        Widgets.bindDeleteKey(table, deleteButton);
        HBox content = new HBox(table, commands);
        content.getStyleClass().add("management-content");
        VBox.setVgrow(content, Priority.ALWAYS);
        getChildren().setAll(additions, filters, content);
        getStyleClass().add("exercise-page");
    }

    private static Button command(String icon, String key, Runnable action) {
        return Widgets.fillWidth(Widgets.iconButton(icon, key, action));
    }

    /**
     * A display name, when present, is shown in place of the title.
     */
    private static String nameOf(ExerciseView view) {
        Exercise exercise = view.exercise();
        return exercise.getDisplayName() != null ? exercise.getDisplayName() : exercise.getTitle();
    }

    /**
     * An inactive exercise always shows as inactive, whatever its review status.
     */
    private static String statusOf(ExerciseView view) {
        if (!view.isActive()) {
            return Messages.get("EXERCISES_STATUS_INACTIVE");
        }
        String status = switch (view.getStatus()) {
            case NEW -> Messages.get(view.todayNew() ? "EXERCISES_STATUS_NEW_TODAY" : "EXERCISES_STATUS_NEW");
            case OVERDUE -> Messages.get("EXERCISES_STATUS_OVERDUE");
            case NOT_DUE -> Messages.getWithParams("EXERCISES_STATUS_NOT_DUE",
                    java.util.Map.of("DATE", TextFormat.formatDate(view.state().getDueDate())));
        };
        // A recent exercise gets its status wrapped in the EXERCISES_STATUS_RECENT text, e.g. the
        // overdue text passed as STATUS.
        return view.recent() ? Messages.getWithParams("EXERCISES_STATUS_RECENT", java.util.Map.of("STATUS", status)) : status;
    }

    /** Ricarica gli esercizi, tenendo la selezione. */
    void refresh() {
        // The selected titles are read before the snapshot is replaced, because showRows replaces
        // the table items and the old selection does not survive that.
        List<String> selected = selectedIds();
        snapshot = EventDispatcher.getInstance().query(new SnapshotTask());
        List<ExerciseView> all = Stream.concat(snapshot.catalog().stream(), snapshot.mine().stream()).toList();
        // Both counts cover the catalog and the user's own exercises together, whatever the source
        // or filters are.
        todayLabel.setText(Messages.getWithParams("EXERCISES_TODAY", java.util.Map.of(
                "NEW", String.valueOf(all.stream().filter(ExerciseView::todayNew).count()),
                "DUE", String.valueOf(all.stream().filter(view -> view.isActive()
                        && view.getStatus() == ReviewStatus.OVERDUE).count()))));
        fillFilters();
        showRows();
        // Rows are selected again by title; a selected exercise that the filters now hide stays
        // unselected.
        for (int row = 0; row < table.getItems().size(); row++) {
            if (selected.contains(table.getItems().get(row).exercise().getTitle())) {
                table.getSelectionModel().select(row);
            }
        }
    }

    private List<ExerciseView> sourceRows() {
        // Any index but 0, including -1 when nothing is selected, gives the user's own exercises.
        return sourceBox.getSelectionModel().getSelectedIndex() == 0 ? snapshot.catalog() : snapshot.mine();
    }

    /** Le scelte dei filtri: "tutti" e i valori presenti tra gli esercizi mostrati. */
    private void fillFilters() {
        filling = true;
        fill(categoryBox, sourceRows().stream().map(view -> view.exercise().getSite()));
        fill(familyBox, sourceRows().stream().map(view -> view.exercise().getAnnotator()));
        // Level 0 becomes null here, so it is never offered as a choice.
        fill(levelBox, sourceRows().stream().map(view -> view.exercise().getIndex() == 0 ? null
                : String.valueOf(view.exercise().getIndex())));
        filling = false;
    }

    private static void fill(ComboBox<String> box, Stream<String> values) {
        // The value is read before the items change, so a choice that is still offered stays
        // selected: if "Endgames" was chosen and is still among the values, it is selected again
        // at its new index, otherwise the box goes back to index 0, "all".
        String current = box.getValue();
        List<String> items = new ArrayList<>(List.of(Messages.get("EXERCISES_ALL")));
        // Nulls are dropped, duplicates removed and values sorted as text, so levels 2 and 10 are
        // listed as "10" before "2".
        values.filter(Objects::nonNull).distinct().sorted().forEach(items::add);
        box.getItems().setAll(items);
        box.getSelectionModel().select(items.contains(current) ? items.indexOf(current) : 0);
    }

    /** Il filtro scelto, null se non esclude nulla. */
    private ExerciseFilter filter() {
        // Each of these is null when its box has "all" selected (index 0) or nothing selected
        // (-1).
        String category = chosen(categoryBox);
        String family = chosen(familyBox);
        String level = chosen(levelBox);
        // The level text can only be one that fill built from a number, so parseInt gets a numeric
        // string.
        return category == null && family == null && level == null ? null
                : new ExerciseFilter(category, family, level == null ? 0 : Integer.parseInt(level));
    }

    private static String chosen(ComboBox<String> box) {
        return box.getSelectionModel().getSelectedIndex() > 0 ? box.getValue() : null;
    }

    private void showRows() {
        // With a null filter every row of the source is shown.
        ExerciseFilter filter = filter();
        table.getItems().setAll(sourceRows().stream()
                .filter(view -> filter == null || filter.matches(view.exercise())).toList());
        updateButtons();
    }

    /** Il filtro da conservare: quello del catalogo, quando sono scelti tutti gli esercizi che prende. */
    private ExerciseFilter wholeFilter() {
        // Example: the catalog shows 40 rows with a family chosen; with all 40 selected the stored
        // filter is (null, family, 0), with 39 selected it is null and only the selected ids are
        // sent; with no filter chosen and everything selected it is (null, null, 0), which matches
        // every exercise.
        return sourceBox.getSelectionModel().getSelectedIndex() == 0
                && table.getSelectionModel().getSelectedItems().size() == table.getItems().size()
                ? Objects.requireNonNullElse(filter(), new ExerciseFilter(null, null, 0)) : null;
    }

    private List<String> selectedIds() {
        // The exercise title serves as its id here, in refresh and in the save task.
        return table.getSelectionModel().getSelectedItems().stream().map(view -> view.exercise().getTitle()).toList();
    }

    private void updateButtons() {
        List<ExerciseView> selected = table.getSelectionModel().getSelectedItems();
        boolean none = selected.isEmpty();
        // Own is true only when every selected exercise belongs to the user; a selection that
        // mixes in any catalog exercise disables Edit and Delete.
        boolean own = !none && selected.stream().allMatch(view -> view.exercise().isOwn());
        trainButton.setDisable(none);
        studyButton.setDisable(none);
        trainingOnButton.setDisable(none);
        trainingOffButton.setDisable(none);
        editButton.setDisable(!own || selected.size() != 1);
        deleteButton.setDisable(!own);
    }

    /** Crea (exercise null) o modifica un esercizio dell'utente. */
    private void edit(Exercise exercise) {
        // The dialog gets the default category first, then the groups of the user's own exercises
        // in their order, with nulls and repeats removed.
        List<String> groups = Stream.concat(Stream.of(snapshot.defaultCategory()),
                snapshot.mine().stream().map(view -> view.exercise().getSite()))
                .filter(Objects::nonNull).distinct().toList();
        ExerciseCommands.ExerciseResult draft = ExerciseEditDialog.open(exercise, exercise != null,
                groups.toArray(String[]::new), snapshot.defaultCategory(), getScene().getWindow(), Theme2.stylesheets());
        if (draft != null) {
            // A new exercise passes a null id and level 0; an edited one keeps its title as id and
            // its current level.
            save(new ExerciseCommands.SaveExerciseTask(exercise == null ? null : exercise.getTitle(), draft,
                    exercise == null ? 0 : exercise.getIndex()));
        }
    }

    /** Esegue un comando che salva gli esercizi; un salvataggio fallito ne mostra il motivo. */
    private void save(ErrorAwareEvent<?, ArchiveSaveException> task) {
        try {
            // A refused or failed save throws ArchiveSaveException; the alert key is EXERCISE_
            // followed by the name of the exception's reason.
            EventDispatcher.getInstance().dispatch(task);
        } catch (ArchiveSaveException exception) {
            Log.warnWithCause("Esercizi non salvati", exception);
            UiHandler.getInstance().showErrorDetails("EXERCISE_" + exception.getReason().name(),
                    SaveRejectedException.fileDetails(exception));
        }
        // The refresh runs after a success and after a failure alike, so the table always shows
        // what is stored now, with the selection kept by title.
        refresh();
    }
}
