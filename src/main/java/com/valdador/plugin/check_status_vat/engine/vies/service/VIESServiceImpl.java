/*
 * Checks a VAT number against the VIES REST API and returns a text status, caching results per
 * number. getStatusVat normalizes the input and reads the Guava cache; on a miss the loader builds
 * the URL, executeRequest fetches and parses the JSON into ViesVatStatus, and validity is mapped
 * to one of two status texts. Any failure during loading is turned into a returned text rather
 * than an exception.
 */
package com.valdador.plugin.check_status_vat.engine.vies.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.gson.Gson;
import com.valdador.plugin.check_status_vat.engine.vies.model.ViesVatStatus;
import com.valdador.plugin.check_status_vat.exception.UnknownStatusException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VIESServiceImpl implements VIESService{

    private static final Logger log = LoggerFactory.getLogger(VIESServiceImpl.class);

    /**
     * A "vies.url" system property overrides the default base URL, which must end with a slash
     * because the endpoint is appended directly.
     */
    private static final String VIES_URL = System.getProperty("vies.url", "https://ec.europa.eu/taxation_customs/vies/rest-api/ms/");

    private Gson gson = new Gson();
    /**
     * Shared by all instances, with 40-second connect and read timeouts.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build();

    /**
     * Holds up to 12000 numbers, each dropped 12 hours after being written. A loader exception
     * stores nothing, so the next call for that number retries the request.
     */
    private final LoadingCache<String, String> statusCache = CacheBuilder.newBuilder()
            .maximumSize(12000)
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String nip) throws IOException, UnknownStatusException {
                    log.debug("Brak danych w cache, Pobieranie nowych danych dla nip: " + nip);

                    ViesVatStatus nipStatus = loadNipStatusFromVIES(nip);
                    String status = nipStatus.isValid()? "Tak, numer VAT aktywny" : "Nie, numer VAT nieaktywny";

                    checkToCache(status);
                    return status;
                }
            });


    private void checkToCache(String status) throws UnknownStatusException {

        Pattern pViesYes = Pattern.compile("Tak, numer VAT aktywny");
        Matcher mViesYes = pViesYes.matcher(status);

        Pattern pViesNo = Pattern.compile("Nie, numer VAT nieaktywny");
        Matcher mViesNo = pViesNo.matcher(status);

        // Throws unless the status contains one of the two known texts; getStatusVat then returns
        // the exception's status text uncached.
        if( !(mViesYes.find() || mViesNo.find()) ) {
            throw new UnknownStatusException(status);
        }

        log.trace("Status VIES: " + status);
    }

    private ViesVatStatus loadNipStatusFromVIES(String nip) throws IOException {

        // Expects the two-letter country prefix first, e.g. "PL1234567890" gives "PL" and the path
        // "PL/vat/1234567890". Input shorter than two characters throws here, and getStatusVat
        // turns that into its connection-failure text.
        String countryCode = nip.substring(0, 2);
        String nipNumber = nip.substring(2);
        String endpoint = String.format("%s/vat/%s", countryCode, nipNumber);

        Request request = new Request.Builder()
                .url(VIES_URL + endpoint)
                .build();

        return executeRequest(request, ViesVatStatus.class);
    }

    private @NotNull <T> T executeRequest(Request request, Class<T> classOfResponse) throws IOException {

        log.info(gson.toJson(request));
        try(Response response = client.newCall(request).execute()) {
            // Non-2xx responses become an IOException, which reaches getStatusVat wrapped in an
            // ExecutionException.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            String responseStr = response.body().string();
            log.info(responseStr);
            log.debug("ClassName: " + classOfResponse.getName());
            return gson.fromJson(responseStr, classOfResponse);
        }

    }

    @Override
    public String getStatusVat(String nip) {

        nip = nip.toUpperCase();
        // Removes every non-word character, so "pl 123-456" becomes the cache key "PL123456";
        // underscores are kept.
        nip = nip.replaceAll("\\W", "");

        String status = "";
        try {
            status = statusCache.get(nip);
        }
        catch (ExecutionException | UncheckedExecutionException ex) {
            final Throwable cause = ex.getCause();
            if (cause instanceof UnknownStatusException) {
                UnknownStatusException unknownStatusException = (UnknownStatusException) cause;
                log.trace("Don 't save to cache");
                status = unknownStatusException.getStatus();
                log.trace(UnknownStatusException.class.getSimpleName() + ":" + status);
            }
            else {
                status = "Brak połączenia z Internetem – kontrahent europejski  nie został zweryfikowany w systemie VIES";
                log.trace(status, ex);
            }
        }
        // Semicolons in any returned text, including error texts, are replaced by commas.
        return status.replace(";", ",");
    }
}
