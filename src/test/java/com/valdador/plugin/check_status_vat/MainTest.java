/*
 * Runs the Spring context against a MockWebServer and checks the status texts, the request path
 * and when answers are cached. The server serves queued replies in order, so each test must
 * enqueue exactly one reply per lookup that reaches it.
 */
package com.valdador.plugin.check_status_vat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.plugin.check_status_vat.engine.vies.service.VIESService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class MainTest {

    private static final String BRAK = "Brak połączenia z Internetem – kontrahent europejski  nie został zweryfikowany w systemie VIES";

    private static MockWebServer server = new MockWebServer();
    private static AnnotationConfigApplicationContext context;
    private static VIESService service;

    @BeforeClass
    public static void start() throws Exception {
        server.start();
        // Set before the context is built, so beans that read vies.url at creation get the mock
        // server's address.
        System.setProperty("vies.url", server.url("/ms/").toString());
        context = new AnnotationConfigApplicationContext(Main.class.getPackageName());
        service = context.getBean(VIESService.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        server.shutdown();
    }

    private static void reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    @Test
    public void answersAndCachesNormalisedNumber() throws Exception {
        reply("{\"isValid\":true}");
        reply("{\"isValid\":false}");
        assertEquals("Tak, numer VAT aktywny", service.getStatusVat("pl 123-456-78-90"));
        // The input's lowercase prefix, space and dashes come out as PL and 1234567890 in the
        // path, so the number is normalised before the request.
        assertTrue(server.takeRequest().getPath().endsWith("/ms/PL/vat/1234567890"));
        assertEquals("Nie, numer VAT nieaktywny", service.getStatusVat("DE123456789"));
        server.takeRequest();
        int asked = server.getRequestCount();
        // PL1234567890 normalises to the same number as the first lookup, and the unchanged
        // request count shows the answer came from cache.
        assertEquals("Tak, numer VAT aktywny", service.getStatusVat("PL1234567890"));
        assertEquals(asked, server.getRequestCount());
    }

    @Test
    public void failedLoadGivesFixedTextAndIsNotCached() throws Exception {
        // A dropped connection, a non-JSON body and a 503 each give BRAK, and the retry reaches
        // the next queued reply, so failed loads are not cached.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        reply("{\"isValid\":true}");
        assertEquals(BRAK, service.getStatusVat("FR12345678901"));
        assertEquals("Tak, numer VAT aktywny", service.getStatusVat("FR12345678901"));
        reply("<html>");
        reply("{\"isValid\":false}");
        assertEquals(BRAK, service.getStatusVat("IT12345678901"));
        assertEquals("Nie, numer VAT nieaktywny", service.getStatusVat("IT12345678901"));
        server.enqueue(new MockResponse().setResponseCode(503).setBody("{}"));
        reply("{\"isValid\":true}");
        assertEquals(BRAK, service.getStatusVat("ES12345678"));
        assertEquals("Tak, numer VAT aktywny", service.getStatusVat("ES12345678"));
        // Removes this test's six recorded requests so another test's takeRequest does not read
        // them.
        for (int i = 0; i < 6; i++) {
            server.takeRequest();
        }
    }
}
