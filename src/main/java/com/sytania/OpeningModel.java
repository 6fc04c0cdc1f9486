/*
 * Holds the editor state for the repertoire of opening positions: the store's position list, a
 * parallel list of win, draw and loss stats, the selected index and the name being typed. Stats
 * come from dispatching ConvertItemsTask in load, which runs at construction, after save and after
 * update, and resets selection and name. setName compares the typed name with the selected
 * position's key to drive modified. save and update dispatch tasks through EventDispatcher and
 * turn an IOException into a message key plus an error map. Most accessors that read the selection
 * need a valid selectedIndex.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Modello dell'editor delle posizioni di apertura: elenco del repertorio, posizione selezionata e suoi conteggi. */
public final class OpeningModel {

    public static final int MAX_LENGTH = 40;

    /** Chiave del messaggio di chiusura dell'editor delle posizioni di apertura. */
    public static final String CLOSE_KEY = "OPENING_POSITIONS_CLOSE";
    /** Bottoni dell'avviso di chiusura, nell'ordine di presentazione. */
    public static final String[] CLOSE_BUTTONS = {
            "BUTTON_OPENING_POSITIONS_CLOSE_SAVE",     // BUTTON_SAVE
            "BUTTON_OPENING_POSITIONS_CLOSE_DISCARD",  // BUTTON_DISCARD
            "DIALOG_CANCEL"};                          // BUTTON_CANCEL

    /** Indice del bottone di salvataggio nell'avviso di chiusura. */
    public static final int BUTTON_SAVE = 0;
    /** Indice del bottone che abbandona le modifiche nell'avviso di chiusura. */
    public static final int BUTTON_DISCARD = 1;
    /** Indice del bottone di annullamento nell'avviso di chiusura. */
    public static final int BUTTON_CANCEL = 2;

    /**
     * Fetched once from the dispatcher's context when the model is built; every position lookup
     * goes through it, so its list defines the indices used by selectedIndex and entries.
     */
    private final OpeningPositionStore repository =
            EventDispatcher.getInstance().getContext().getBean(OpeningPositionStore.class);
    /**
     * -1 means no selection; load clamps any other value to the last position.
     */
    private int selectedIndex = -1;
    private String name;
    private boolean modified;
    /**
     * Stats at the same index as each position, replaced only in load.
     */
    private List<OpeningStats> entries = List.of();
    private Map<String, String> errors = Map.of();

    public OpeningModel() {
        load(null);
    }

    /** @return le posizioni del repertorio */
    public List<OpeningEntry> getPositions() {
        return repository.getPositions();
    }

    /** @return i conteggi della posizione interessata */
    public OpeningStats entryFor(OpeningEntry position) {
        // Looks the position up by equality in the current list; a position that is not found, or
        // lies beyond the stats loaded last, gets OpeningStats.EMPTY instead of failing.
        int index = repository.getPositions().indexOf(position);
        return index < 0 || index >= entries.size() ? OpeningStats.EMPTY : entries.get(index);
    }

    /** @return la posizione scritta come testo */
    public String labelFor(OpeningEntry position) {
        OpeningStats stats = entryFor(position);
        return OpeningFormat.format(position.getKey(), stats.getWins(), stats.getDraws(), stats.getLosses());
    }

    /** @return i pareggi e le sconfitte della posizione interessata */
    public String detailFor(OpeningEntry position) {
        OpeningStats stats = entryFor(position);
        return OpeningFormat.formatPair(stats.getDraws(), stats.getLosses());
    }

    /** @return il colore che muove nella posizione interessata */
    public static String colorLabel(OpeningEntry position) {
        // Level 0 gives the white label and any other level the black one.
        return Messages.get(position.getLevel() == 0 ? "COLOR_WHITE" : "COLOR_BLACK");
    }

    /** @return la posizione selezionata nell'elenco */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** @return se il nome scritto non corrisponde a quello della posizione selezionata */
    public boolean isModified() {
        return modified;
    }

    /** @return se il nome scritto corrisponde a quello della posizione selezionata */
    public boolean isUnmodified() {
        return !modified;
    }

    /** @return se c'è una posizione selezionata e il nome non è stato modificato */
    public boolean hasSelection() {
        // Reports false while the name is modified, even though hasIndex is still true.
        return selectedIndex >= 0 && !modified;
    }

    /** @return se la posizione selezionata ha dei conteggi */
    public boolean isSelectionValid() {
        // Short-circuits on hasSelection, so the list is only indexed when selectedIndex is
        // non-negative.
        return hasSelection() && entryFor(repository.getPositions().get(selectedIndex)).hasData();
    }

    /** @return se c'è una posizione selezionata */
    public boolean hasIndex() {
        return selectedIndex >= 0;
    }

    /** @return il nome scritto dall'utente */
    public String getName() {
        return StringLib.safe(name);
    }

    /** Riscrive i conteggi come testo, vuoto se non ci sono conteggi.
     * @return i conteggi per l'utente */
    public String getDetail() {
        if (selectedIndex < 0) {
            return "";
        }
        OpeningStats stats = entries.get(selectedIndex);
        String text = OpeningFormat.format("", stats.getWins(), stats.getDraws(), stats.getLosses());
        // A text equal to a single em dash is returned as an empty string.
        return text.equals("\u2014") ? "" : text;
    }

    /** @return i parametri dei messaggi, col testo della posizione selezionata */
    public Map<String, String> getValues() {
        // Needs a selection: with selectedIndex at -1 the list lookup throws
        // IndexOutOfBoundsException.
        return Map.of("NAME", labelFor(repository.getPositions().get(selectedIndex)));
    }

    /** Seleziona una posizione, azzerando il nome modificato.
     * @param index posizione nell'elenco */
    public void select(int index) {
        // Any index is stored as given; the typed name is replaced by the key of that position, or
        // by null for -1.
        selectedIndex = index;
        modified = false;
        syncName();
    }

    /** Aggiorna il nome digitato, confrontandolo con quello della posizione selezionata.
     * @param text nome scritto dall'utente */
    public void setName(String text) {
        name = StringLib.safe(text);
        // Only the trimmed text is compared, so trailing spaces alone do not mark the name
        // modified; with no selection the name is never modified.
        modified = selectedIndex >= 0
                && !name.trim().equals(repository.getPositions().get(selectedIndex).getKey());
    }

    /** Esegue {@link RemovePositionTask} sulla posizione selezionata e ricarica il repertorio.
     * @return il messaggio d'errore, oppure {@code null} */
    public String save() {
        // Errors from a previous call are cleared first, so getErrors reflects only this call.
        errors = Map.of();
        try {
            // Dispatches RemovePositionTask for the selected index, then reloads with the same
            // index, which load clamps: removing the last of five positions (index 4) leaves four
            // and selects index 3.
            EventDispatcher.getInstance().dispatch(new RemovePositionTask(selectedIndex));
        } catch (IOException e) {
            return errorMessage(e);
        }
        load(selectedIndex);
        return null;
    }

    /** Cambia il nome della posizione selezionata, lasciando posizione, colore e etichette.
     * @return il messaggio d'errore, oppure {@code null} */
    public String update() {
        errors = Map.of();
        var original = repository.getPositions().get(selectedIndex);
        // The new entry keeps the label, level and tags of the original and takes only the trimmed
        // typed name as key.
        var updated = new OpeningEntry(getName().trim(), original.getLabel(), original.getLevel(), original.getTags());
        int index;
        try {
            // SavePositionTask returns the index where the entry now sits, and load selects it, so
            // the selection follows the renamed position.
            index = EventDispatcher.getInstance().dispatch(new SavePositionTask(selectedIndex, updated));
        } catch (IOException e) {
            return errorMessage(e);
        }
        load(index);
        return null;
    }

    /** Riseleziona la posizione corrente, annullando il nome modificato. */
    public void refresh() {
        // Selecting again drops the typed name and restores the stored key.
        select(selectedIndex);
    }

    /** @return le partite che giocano la posizione selezionata */
    public List<File> getFiles() {
        var position = repository.getPositions().get(selectedIndex);
        // Games are searched by the position's label and level.
        return PgnGames.findGamesByFen(position.getLabel(), position.getLevel());
    }

    /** Raccoglie l'errore in un esito per il messaggio e la finestra.
     * @param e errore lanciato dal salvataggio
     * @return il messaggio d'errore */
    private String errorMessage(IOException e) {
        var outcome = failureFor(e);
        // Stores the outcome's errors so that getErrors exposes them after the failed call.
        errors = outcome.getDetails();
        return outcome.getMessage();
    }

    /** Cataloga l'errore in un esito per il messaggio e la finestra.
     * @param e errore lanciato dal salvataggio
     * @return l'esito dell'errore */
    public static OperationResult failureFor(IOException e) {
        // A rejected save yields the refused key with the per-file details of the exception; any
        // other IOException yields the failed key with no details and is logged with its cause.
        if (e instanceof SaveRejectedException rejected) {
            if (Log.isWarnEnabled()) {
                Log.warn(rejected.getMessage());
            }
            return new OperationResult(OperationResult.Status.ERROR, "OPENING_POSITIONS_SAVE_REFUSED", e,
                    SaveRejectedException.fileDetails(rejected));
        }
        if (Log.isWarnEnabled()) {
            Log.warnWithCause("Salvataggio delle posizioni di apertura non riuscito", e);
        }
        return new OperationResult(OperationResult.Status.ERROR, "OPENING_POSITIONS_SAVE_FAILED", e, Map.of());
    }

    /** @return gli errori da mostrare, se il salvataggio è stato rifiutato */
    public Map<String, String> getErrors() {
        return errors;
    }

    private void load(Integer selected) {
        entries = EventDispatcher.getInstance().query(
                new ConvertItemsTask(repository.getPositions()));
        // With selected beyond the new list the last position is chosen, and an empty list yields
        // -1 (0 - 1).
        selectedIndex = selected == null ? -1 : Math.min(selected, repository.getPositions().size() - 1);
        modified = false;
        syncName();
    }

    private void syncName() {
        // The name mirrors the stored key of the selection, or is null without one; getName passes
        // it through StringLib.safe.
        name = selectedIndex >= 0 ? repository.getPositions().get(selectedIndex).getKey() : null;
    }
}
