package com.valdador.plugin.check_status_vat.engine.vies.model;

/**
 * The part of the VIES REST reply that is read.
 */
public class ViesVatStatus {

    private boolean isValid;

    public boolean isValid() {
        return isValid;
    }
}
