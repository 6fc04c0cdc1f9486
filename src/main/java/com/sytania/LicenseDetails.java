/*
 * Holder, e-mail and program version shown by the licence dialog, taken from a licence or from a
 * saved request.
 */
package com.sytania;

import it.ghero.commons.StringLib;

/**
 * Dati dell'intestatario di una licenza.
 *
 * @param version la versione, nella forma di {@link LicenseIO#parseVersion}
 */
public record LicenseDetails(String name, String email, int version) {

    /** Vero se mancano sia il nome sia l'e-mail, come nelle prove. */
    public boolean isEmpty() {
        return StringLib.isBlank(name) && StringLib.isBlank(email);
    }
}
