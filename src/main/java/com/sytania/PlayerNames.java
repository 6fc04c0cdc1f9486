/*
 * Supplies the default PGN player name: the stored name if one is set, otherwise a name asked from
 * the user, trimmed and saved under PGN_PLAYER_NAME.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.util.Map;

public final class PlayerNames
{
    private PlayerNames()
    {
    }
    public static String getDefaultPlayerName()
    {
        String legacy = Settings.getPgnPlayerName();
        if(!StringLib.isBlank(legacy))
            return legacy;
        String name = UiHandler.getInstance().askText("PLAYER_NAME", null, 40);
        if(StringLib.isBlank(name))
            return null;
        boolean saved = Settings.saveOptions(Map.of("PGN_PLAYER_NAME", name.trim()));
        // Returns null when saving fails, so the caller never gets a name that was not stored.
        return saved ? name.trim() : null;
    }
    /**
     * Returns null when a name is already stored or the candidate is blank. Otherwise trims it and
     * keeps at most 40 characters, trimming again so a cut just after a space leaves no trailing
     * blank.
     */
    static String normalizePlayerName(String legacy, String candidate)
    {
        if(!StringLib.isBlank(legacy) || StringLib.isBlank(candidate))
            return null;
        String name = candidate.trim();
        return name.length() > 40 ? name.substring(0, 40).trim() : name;
    }
    public static void setDefaultPlayerName(String candidate)
    {
        String name = normalizePlayerName(Settings.getPgnPlayerName(), candidate);
        if(name != null)
            Settings.saveOptions(Map.of("PGN_PLAYER_NAME", name));
    }
}
