/*
 * Checked IOException subtype carrying only a message; the fixed serialVersionUID keeps serialized
 * forms stable.
 */
package com.sytania;

import java.io.IOException;

public final class AccountClosedException extends IOException {

    private static final long serialVersionUID = 4127730961538821942L;

    public AccountClosedException(String message) {
        super(message);
    }
}
