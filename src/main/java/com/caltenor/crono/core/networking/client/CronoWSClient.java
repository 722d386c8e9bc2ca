/*
 * Base for the HTTP clients. The constructor fixes baseUrl and an OkHttpClient with the given
 * timeouts; subclasses build Requests against baseUrl and pass them to send, which enqueues them
 * and calls the block once: a CronoResponse on a 2xx status, otherwise a CronoError from
 * errorForStatus or errorForFailure.
 */
package com.caltenor.crono.core.networking.client;

import com.caltenor.common.utils.SharedPreferencesRepository;
import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.core.networking.responses.CronoResponse;
import com.caltenor.crono.core.utils.CompletionBlock;
import com.caltenor.crono.entities.CronoError;
import com.caltenor.crono.synchronization.CronoReachability;

import org.koin.java.KoinJavaComponent;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/* Base comun de los clientes: URL base, cliente OkHttp y traduccion de errores */
public class CronoWSClient {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One root client; clients derived from it with newBuilder share its connection pool and
     * dispatcher, so timeouts can differ per client without separate pools.
     */
    private static final OkHttpClient SHARED = new OkHttpClient();

    protected final String baseUrl;
    protected final OkHttpClient http;

    /* Con servidor se usa su URL; sin el, la central (ajuste crono_central_url) sustituye a la direccion por defecto */
    public CronoWSClient(URL baseUrl, Server server, Long timeoutSeconds) {
        // A server argument always wins over baseUrl. Without one, a missing URL as well as one
        // under DEFAULT_CENTRAL_URL is replaced by the URL of CronoReachability's external server.
        URL base = server != null ? server.getBaseUrl() : baseUrl;
        if (server == null && (base == null || base.toString().startsWith(CronoReachability.DEFAULT_CENTRAL_URL))) {
            base = CronoReachability.sharedInstance().getExternalServer().getBaseUrl();
        }
        // Trailing slash stripped so subclasses can append paths that start with a slash.
        this.baseUrl = noSlash(base.toString());
        this.http = http(timeoutSeconds != null ? timeoutSeconds : 60L);
    }

    /* Cliente compartido con los timeouts indicados (segundos) */
    public static OkHttpClient http(long seconds) {
        return SHARED.newBuilder().connectTimeout(seconds, TimeUnit.SECONDS).readTimeout(seconds, TimeUnit.SECONDS)
                .writeTimeout(seconds, TimeUnit.SECONDS).build();
    }

    /* Valor de un ajuste (SharedPreferences) */
    public static String setting(String key) {
        SharedPreferencesRepository prefs = KoinJavaComponent.get(SharedPreferencesRepository.class);
        String value = prefs.getStringFromSharedPreferences(key);
        // Surrounding blanks are trimmed; an absent, empty or whitespace-only value all return
        // null. Needs Koin started, since the repository comes from its container.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public static String noSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /* 423 ocupado, 404 no encontrado, otro codigo HTTP: error generico 100001 */
    public static CronoError errorForStatus(int httpCode) {
        if (httpCode == 423) return new CronoError(100003);
        if (httpCode == 404) return new CronoError(100005);
        // Any other code, e.g. 500, gives CronoError(100001, "HTTP 500").
        return new CronoError(100001, "HTTP " + httpCode);
    }

    /* Cancelada 100002, timeout 100004, otro fallo de red 100001 */
    public static CronoError errorForFailure(Call call, IOException e) {
        // Cancellation is checked first because a cancelled call also fails with an IOException;
        // SocketTimeoutException is an InterruptedIOException, so timeouts land on the second
        // branch.
        if (call.isCanceled()) return new CronoError(100002);
        if (e instanceof InterruptedIOException) return new CronoError(100004);
        return new CronoError(100001, String.valueOf(e.getMessage()));
    }

    /* Lanza la peticion; en exito data es el cuerpo tal cual (keepBody) o su texto */
    protected Call send(Request request, boolean keepBody, CompletionBlock block) {
        Call call = http.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // OkHttp runs these callbacks on its own worker threads, not the main thread.
                block.onCompletion(null, errorForFailure(c, e));
            }

            @Override
            public void onResponse(Call c, Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    block.onCompletion(null, errorForStatus(response.code()));
                } else if (keepBody) {
                    // The ResponseBody is handed over open; whoever handles data must read or
                    // close it, or the connection stays held.
                    block.onCompletion(new CronoResponse(response.body()), null);
                } else {
                    String text;
                    try (Response r = response) {
                        text = r.body().string();
                    } catch (IOException e) {
                        block.onCompletion(null, errorForFailure(c, e));
                        return;
                    }
                    block.onCompletion(new CronoResponse(text), null);
                }
            }
        });
        return call;
    }
}
