/*
 * Maps the theme tags of the puzzle database onto a smaller set of app themes. Each constant lists
 * its tags, themesOf reduces a puzzle's tag set to the matching constants, and getLabel looks up
 * the display text by constant name.
 */
package com.sytania;

import java.util.EnumSet;
import java.util.Set;

/** I temi di tattica dell'app, ciascuno con i temi del database Lichess che lo rappresentano; il nome della voce
 *  serve anche da chiave per l'etichetta in {@link Messages} */
public enum Theme {

    FORK("fork"),
    PIN("pin"),
    SKEWER("skewer"),
    DISCOVERED_ATTACK("discoveredAttack", "discoveredCheck"),
    DOUBLE_CHECK("doubleCheck"),
    DEFLECTION("deflection"),
    ATTRACTION("attraction"),
    CAPTURING_DEFENDER("capturingDefender"),
    INTERMEZZO("intermezzo"),
    HANGING_PIECE("hangingPiece"),
    TRAPPED_PIECE("trappedPiece"),
    SACRIFICE("sacrifice"),
    PROMOTION("promotion", "advancedPawn"),
    QUIET_MOVE("quietMove"),
    DEFENSIVE_MOVE("defensiveMove"),
    KING_ATTACK("kingsideAttack", "exposedKing"),
    MATE_IN_1("mateIn1"),
    MATE_IN_2("mateIn2"),
    MATE_IN_3_PLUS("mateIn3", "mateIn4", "mateIn5"),
    BACK_RANK_MATE("backRankMate"),
    OPENING("opening"),
    ENDGAME("endgame");

    private final Set<String> aliases;

    Theme(String... aliases) {
        // Set.of throws if a constant lists the same tag twice, which would fail when the enum is
        // initialized.
        this.aliases= Set.of(aliases);
    }

    /** I temi del database che corrispondono a questo tema */
    public Set<String> getAliases() {
        return aliases;
    }

    /** Il nome mostrato, dalla chiave {@code TACTICS_THEME_} seguita dal nome della voce */
    public String getLabel() {
        // For FORK the key is TACTICS_THEME_FORK, so renaming a constant needs a matching message
        // key.
        return Messages.get("TACTICS_THEME_" + name());
    }

    /** I temi dell'app che hanno almeno un alias tra i temi del database dati */
    public static Set<Theme> themesOf(Set<String> tags) {
        // EnumSet keeps declaration order. Example: tags {"mateIn4", "fork"} give {FORK,
        // MATE_IN_3_PLUS}; the break stops at the first matching tag of each theme.
        Set<Theme> result= EnumSet.noneOf(Theme.class);
        for (Theme theme : Theme.values()) {
            for (String alias : theme.aliases) {
                if (tags.contains(alias)) {
                    result.add(theme);
                    break;
                }
            }
        }
        return result;
    }
}
