/*
 * Checked exception that keeps its status text as both message and a field read through getStatus.
 */
package com.valdador.plugin.check_status_vat.exception;

public class UnknownStatusException extends Exception {

    private final String status;

    public UnknownStatusException(String status) {
        super(status);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
