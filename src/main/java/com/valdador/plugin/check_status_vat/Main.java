/*
 * Starts a Spring context that scans this package, takes its VIESService bean and prints each
 * argument with the status text returned for it, closing the context afterwards.
 */
package com.valdador.plugin.check_status_vat;

import com.valdador.plugin.check_status_vat.engine.vies.service.VIESService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Main {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Main.class.getPackageName())) {
            VIESService service = context.getBean(VIESService.class);
            for (String nip : args) {
                System.out.println(nip + ": " + service.getStatusVat(nip));
            }
        }
    }
}
