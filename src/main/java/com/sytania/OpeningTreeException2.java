/*
 * Checked exception for opening-tree operations; its ErrorType tells callers which failure
 * occurred, alongside the message and optional cause.
 */
package com.sytania;

public final class OpeningTreeException2 extends Exception {

    /**
     * IN_USE and SAVE_FAILED come from the manager itself, while NOT_FOUND, INVALID and
     * NAME_IN_USE mirror the file check.
     */
    public static enum ErrorType {
        IN_USE, NOT_FOUND, INVALID, ALREADY_ADDED, NAME_IN_USE, SAVE_FAILED
    }
    
    private static final long serialVersionUID = 4417301586205148730L;
    
    private final ErrorType type;

    public OpeningTreeException2(ErrorType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }
    
    public ErrorType getType() {
        return type;
    }
    
}
