/*
 * Maps one VAT number to a readable status text for Main.
 */
package com.valdador.plugin.check_status_vat.engine.vies.service;

public interface VIESService {

    String getStatusVat(String nip);
}
