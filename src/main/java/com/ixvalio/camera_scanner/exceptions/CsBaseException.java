/*
 * Abstract base for the scanner's unchecked exceptions, carrying an optional array of string
 * parameters next to the message; the array is kept as passed, so later changes by the caller show
 * through getParams.
 */
package com.ixvalio.camera_scanner.exceptions;

abstract public class CsBaseException extends RuntimeException {
    /**
     * Stays null unless the varargs constructor or setParams supplies values.
     */
    private String[] params = null;

    public CsBaseException() {
    }

    public CsBaseException(String message) {
        super(message);
    }

    public CsBaseException(String message, String... params) {
        super(message);
        this.params = params;
    }

    public CsBaseException(Throwable cause) {
        super(cause);
    }

    public CsBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public String[] getParams() {
        return this.params;
    }

    public void setParams(String... params) {
        this.params = params;
    }
}
